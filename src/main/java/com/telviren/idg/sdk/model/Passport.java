/*
 * Adds the passport number and birth place to the common document fields.
 */
package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A passport as the OCR reads it.
 */
public class Passport extends BaseDocument {

    @SerializedName("passport_no")
    @Expose
    public String passport_no;
    @SerializedName("birth_place")
    @Expose
    public String birth_place;

    public String getPassport_no() {
        return this.passport_no;
    }

    /**
     * Returns the inherited birth_day, the same value as getBirthDay.
     */
    public String getBirth_day() {
        return this.birth_day;
    }

    public String getBirth_place() {
        return this.birth_place;
    }
}
