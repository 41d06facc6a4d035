/*
 * Carries the timestamp and image hashes that travel with a customer record as extra_info. The
 * constructor stamps the creation time, setters fill in the front, rear and portrait hashes, and
 * toJSON renders them for CustomerInformation.toJSON.
 */
package com.telviren.idg.sdk.model;

import ekyc.sdk.internal.core.util.CheckUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.json.JSONObject;

public class ExtraInfoObject {
    @SerializedName("date")
    @Expose
    public String date;
    @SerializedName("hash_front")
    @Expose
    public String hash_front;
    @SerializedName("hash_portrait")
    @Expose
    public String hash_portrait;
    @SerializedName("hash_rear")
    @Expose
    public String hash_rear;

    /**
     * The date is taken once at construction, so it records when this object was made, not when it
     * is serialized. When Gson parses through this constructor, a date in the JSON overwrites it,
     * and a missing one leaves the stamp in place.
     */
    public ExtraInfoObject(){ this.date = CheckUtil.formatDate(new Date());}

    public String getHash_front() {
        return this.hash_front;
    }

    public String getHash_portrait() {
        return this.hash_portrait;
    }

    public String getHash_rear() {
        return this.hash_rear;
    }

    public void setHash_front(String hash_front) {
        this.hash_front = hash_front;
    }

    public void setHash_portrait(String hash_portrait) {
        this.hash_portrait = hash_portrait;
    }

    public void setHash_rear(String hash_rear) {
        this.hash_rear = hash_rear;
    }

    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("date", this.date == null ? JSONObject.NULL : this.date);
            json.put("hash_front", this.hash_front == null ? JSONObject.NULL : this.hash_front);
            // the rear hash is only sent when present
            if (!CheckUtil.isEmpty(this.hash_rear)) {
                json.put("hash_rear", this.hash_rear == null ? JSONObject.NULL : this.hash_rear);
            }
            // date, hash_front and hash_portrait are written unconditionally, as JSON null when
            // unset, so hash_rear is the only key that can be missing from the output.
            json.put("hash_portrait", this.hash_portrait == null ? JSONObject.NULL : this.hash_portrait);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
