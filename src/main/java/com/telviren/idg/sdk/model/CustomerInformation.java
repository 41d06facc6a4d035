/*
 * Holds a customer's identity record: document numbers, personal details and a nested
 * ExtraInfoObject, which Gson maps by the snake_case keys on the annotations. It also carries
 * in-memory flags for the OCR, liveness and compare steps, which callers set and read through the
 * boolean accessors. toJSON builds an org.json object with every identity key present and recurses
 * into extra_info, and toStringJson turns that object into text. The step flags are left out of
 * toJSON, and the three transient ones are also skipped by Gson's default handling.
 */
package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CustomerInformation {

    @SerializedName("address")
    @Expose
    public String address;
    @SerializedName("card_id")
    @Expose
    public String card_id;
    /**
     * transient makes Gson leave this out of serialized and parsed JSON by default, so after
     * parsing it keeps its initial false; toJSON omits it as well.
     */
    public transient boolean isCompareSuccess= false;
    @SerializedName("customer_id")
    @Expose
    public String customer_id;
    @SerializedName("dob")
    @Expose
    public String dob;
    @SerializedName("driver_license_id")
    @Expose
    public String driver_license_id;
    @SerializedName("extra_info")
    @Expose
    public ExtraInfoObject extra_info;
    @SerializedName("fullname")
    @Expose
    public String fullname;
    @SerializedName("gender")
    @Expose
    public String gender;
    @SerializedName("hometown")
    @Expose
    public String hometown;
    @SerializedName("ipfs")
    @Expose
    public String ipfs;
    public transient boolean isLivenessSuccess= false;
    public boolean isMarkedSucess= false;
    @SerializedName("military_id")
    @Expose
    public String military_id;
    @SerializedName("nationality")
    @Expose
    public String nationality;

    public transient boolean isOcrSuccess= false;

    @SerializedName("other_id")
    @Expose
    public String other_id;
    @SerializedName("other_type")
    @Expose
    public String other_type;
    @SerializedName("passport_id")
    @Expose
    public String passport_id;
    @SerializedName("police_id")
    @Expose
    public String police_id;
    @SerializedName("title")
    @Expose
    public String title;

    /**
     * Gson can use this no-argument constructor when parsing, so the field initializers set every
     * flag to false before the parsed values are filled in.
     */
    public CustomerInformation() {
    }

    /**
     * Delegates to toJSON, which already catches its own put errors, so in practice this returns
     * the object with all seventeen keys; an empty string comes back only if building or printing
     * the object throws.
     */
    public String toStringJson() {
        try {
            JSONObject jsonObject = toJSON();
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getAddress() {
        return this.address;
    }

    public String getCard_id() {
        return this.card_id;
    }

    public boolean isCompareSuccess() {
        return this.isCompareSuccess;
    }

    public String getCustomer_id() {
        return this.customer_id;
    }

    public String getDob() {
        return this.dob;
    }

    public String getDriver_license_id() {
        return this.driver_license_id;
    }

    public ExtraInfoObject getExtra_info() {
        return this.extra_info;
    }

    public String getFullname() {
        return this.fullname;
    }

    public String getGender() {
        return this.gender;
    }

    public String getHometown() {
        return this.hometown;
    }

    public String getIpfs() {
        return this.ipfs;
    }

    public boolean isLivenessSuccess() {
        return this.isLivenessSuccess;
    }

    public boolean isMarkedSucess() {
        return this.isMarkedSucess;
    }

    public String getMilitary_id() {
        return this.military_id;
    }

    public String getNationality() {
        return this.nationality;
    }

    public boolean isOcrSuccess() {
        return this.isOcrSuccess;
    }

    public String getOther_id() {
        return this.other_id;
    }

    public String getOther_type() {
        return this.other_type;
    }

    public String getPassport_id() {
        return this.passport_id;
    }

    public String getPolice_id() {
        return this.police_id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public void setCompareSuccess(boolean compareSuccess) {
        this.isCompareSuccess = compareSuccess;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setDriver_license_id(String driver_license_id) {
        this.driver_license_id = driver_license_id;
    }

    public void setExtra_info(ExtraInfoObject extra_info) {
        this.extra_info = extra_info;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public void setIpfs(String ipfs) {
        this.ipfs = ipfs;
    }

    public void setLivenessSuccess(boolean livenessSuccess) {
        this.isLivenessSuccess = livenessSuccess;
    }

    public void setMarkedSucess(boolean markedSucess) {
        this.isMarkedSucess = markedSucess;
    }

    public void setMilitary_id(String military_id) {
        this.military_id = military_id;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setOcrSuccess(boolean ocrSuccess) {
        this.isOcrSuccess = ocrSuccess;
    }

    public void setOther_id(String other_id) {
        this.other_id = other_id;
    }

    public void setOther_type(String other_type) {
        this.other_type = other_type;
    }

    public void setPassport_id(String passport_id) {
        this.passport_id = passport_id;
    }

    public void setPolice_id(String police_id) {
        this.police_id = police_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("customer_id", this.customer_id == null ? JSONObject.NULL : this.customer_id);
            json.put("card_id", this.card_id == null ? JSONObject.NULL : this.card_id);
            json.put("passport_id", this.passport_id == null ? JSONObject.NULL : this.passport_id);
            json.put("driver_license_id", this.driver_license_id == null ? JSONObject.NULL : this.driver_license_id);
            json.put("military_id", this.military_id == null ? JSONObject.NULL : this.military_id);
            json.put("police_id", this.police_id == null ? JSONObject.NULL : this.police_id);
            json.put("other_id", this.other_id == null ? JSONObject.NULL : this.other_id);
            json.put("fullname", this.fullname == null ? JSONObject.NULL : this.fullname);
            json.put("dob", this.dob == null ? JSONObject.NULL : this.dob);
            json.put("gender", this.gender == null ? JSONObject.NULL : this.gender);
            json.put("address", this.address == null ? JSONObject.NULL : this.address);
            json.put("hometown", this.hometown == null ? JSONObject.NULL : this.hometown);
            json.put("nationality", this.nationality == null ? JSONObject.NULL : this.nationality);
            json.put("ipfs", this.ipfs == null ? JSONObject.NULL : this.ipfs);
            json.put("title", this.title == null ? JSONObject.NULL : this.title);
            json.put("other_type", this.other_type == null ? JSONObject.NULL : this.other_type);
            // The nested object is built by ExtraInfoObject.toJSON, so its date and hash keys
            // appear as a sub-object.
            json.put("extra_info", this.extra_info == null ? JSONObject.NULL : this.extra_info.toJSON());
        } catch (Exception e) {
            // A failure part-way is only printed, so the caller gets back the keys written before
            // it rather than an exception.
            e.printStackTrace();
        }
        return json;
    }
}
