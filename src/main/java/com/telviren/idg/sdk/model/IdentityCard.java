/*
 * Adds to the common document fields the card's origin and recent locations with their
 * confidences, the issue place, the type id and the back side's expiry warning.
 */
package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An identity or military card as the OCR reads it.
 */
public class IdentityCard extends BaseDocument {

    /**
     * Origin location, recent location and issue place carry the same names that PostCodeEnum
     * gives for post code lookups.
     */
    @SerializedName("origin_location")
    @Expose
    public String origin_location;
    @SerializedName("origin_location_prob")
    @Expose
    public float origin_location_prob;
    @SerializedName("recent_location")
    @Expose
    public String recent_location;
    @SerializedName("recent_location_prob")
    @Expose
    public float recent_location_prob;
    @SerializedName("issue_place")
    @Expose
    public String issue_place;
    /**
     * A primitive int, so it reads 0 when the answer omits it.
     */
    @SerializedName("type_id")
    @Expose
    public int type_id;
    /**
     * Read under back_expire_warning; it is a separate field from the expire_warning in
     * BaseDocument.
     */
    @SerializedName("back_expire_warning")
    @Expose
    public String back_expire_warning;

    public String getOriginLocation() {
        return this.origin_location;
    }

    public float getOriginLocationProb() {
        return this.origin_location_prob;
    }

    public String getRecentLocation() {
        return this.recent_location;
    }

    public float getRecentLocationProb() {
        return this.recent_location_prob;
    }

    public String getIssuePlace() {
        return this.issue_place;
    }

    public int getTypeId() {
        return this.type_id;
    }

    public String getBack_expire_warning() {
        return this.back_expire_warning;
    }
}
