/*
 * Holds the fields common to every OCR document type. Gson fills it from the server JSON under the
 * snake_case names in @SerializedName, and subclasses add each type's own fields.
 */
package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What every document the OCR reads has: the number with the confidence of each of its characters
 * as a JSON array, the *_prob fields the confidence of a whole field, dates as dd/MM/yyyy.
 */
public class BaseDocument {

    @SerializedName("id")
    @Expose
    public String id;
    /**
     * A string, not a list: it holds the JSON array text unparsed.
     */
    @SerializedName("id_probs")
    @Expose
    public String id_probs;
    @SerializedName("name")
    @Expose
    public String name;
    /**
     * A float primitive, so a missing field leaves 0 after Gson parsing.
     */
    @SerializedName("name_prob")
    @Expose
    public float name_prob;
    @SerializedName("birth_day")
    @Expose
    public String birth_day;
    @SerializedName("birth_day_prob")
    @Expose
    public float birth_day_prob;
    @SerializedName("gender")
    @Expose
    public String gender;
    @SerializedName("nationality")
    @Expose
    public String nationality;
    /**
     * issue_date and valid_date have no getter; callers read the public fields.
     */
    @SerializedName("issue_date")
    @Expose
    public String issue_date;
    @SerializedName("valid_date")
    @Expose
    public String valid_date;
    @SerializedName("expire_warning")
    @Expose
    public String expire_warning;
    /**
     * Null when the answer carries no warning_msg.
     */
    @SerializedName("warning_msg")
    @Expose
    public List<String> warning_msg;

    public String getId() {
        return this.id;
    }

    public String getIdProbs() {
        return this.id_probs;
    }

    public String getName() {
        return this.name;
    }

    public float getNameProb() {
        return this.name_prob;
    }

    public String getBirthDay() {
        return this.birth_day;
    }

    public float getBirthDayProb() {
        return this.birth_day_prob;
    }

    public String getGender() {
        return this.gender;
    }

    public String getNationality() {
        return this.nationality;
    }

    /**
     * Some getters keep the server's underscore names.
     */
    public String getExpire_warning() {
        return this.expire_warning;
    }

    public List<String> getWarning_msg() {
        return this.warning_msg;
    }
}
