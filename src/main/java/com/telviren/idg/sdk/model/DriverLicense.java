/*
 * Adds the holder's recent location and its confidence to the common document fields, both read
 * from the JSON under their snake_case names.
 */
package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A driving licence as the OCR reads it.
 */
public class DriverLicense extends BaseDocument {

    @SerializedName("recent_location")
    @Expose
    public String recent_location;
    @SerializedName("recent_location_prob")
    @Expose
    public float recent_location_prob;

    public String getRecentLocation() {
        return this.recent_location;
    }

    public float getRecentLocationProb() {
        return this.recent_location_prob;
    }
}
