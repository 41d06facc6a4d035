package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An identity or military card as the OCR reads it. id_probs holds the confidence of each character
 * of the number as a JSON array; the *_prob fields the confidence of a whole field. Dates are
 * dd/MM/yyyy.
 */
public class IdentityCard {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("id_probs")
    @Expose
    public String id_probs;
    @SerializedName("name")
    @Expose
    public String name;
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
    @SerializedName("issue_date")
    @Expose
    public String issue_date;
    @SerializedName("issue_place")
    @Expose
    public String issue_place;
    @SerializedName("valid_date")
    @Expose
    public String valid_date;
    @SerializedName("type_id")
    @Expose
    public int type_id;
    @SerializedName("expire_warning")
    @Expose
    public String expire_warning;
    @SerializedName("back_expire_warning")
    @Expose
    public String back_expire_warning;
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

    public String getExpire_warning() {
        return this.expire_warning;
    }

    public String getBack_expire_warning() {
        return this.back_expire_warning;
    }

    public List<String> getWarning_msg() {
        return this.warning_msg;
    }
}
