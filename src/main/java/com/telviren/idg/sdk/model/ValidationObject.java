/*
 * Carries the outcome flags of one identity check plus the server version. Values go in through
 * the setters and out through Gson under the snake_case names.
 */
package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The checks of an identity check as returned to the caller (VALIDATION_RESULT).
 */
public class ValidationObject {

    /**
     * Every boolean starts false, so a check that is never set reads as false.
     */
    @SerializedName("expire_card")
    @Expose
    public boolean expire_card;
    /**
     * Null until set.
     */
    @SerializedName("version_server")
    @Expose
    public String version_server;
    @SerializedName("liveness_face")
    @Expose
    public boolean liveness_face;
    @SerializedName("masked_face")
    @Expose
    public boolean masked_face;
    @SerializedName("liveness_card")
    @Expose
    public boolean liveness_card;
    @SerializedName("number_card_valid")
    @Expose
    public boolean number_card_valid;
    @SerializedName("sampe_type_card")
    @Expose
    public boolean sampe_type_card;
    @SerializedName("show_sampe_type")
    @Expose
    public boolean show_sampe_type;
    @SerializedName("show_ocr_success")
    @Expose
    public boolean show_ocr_success;

    /**
     * There are setters only; readers use the public fields or the serialized JSON.
     */
    public void setExpire_card(boolean expire_card) {
        this.expire_card = expire_card;
    }

    public void setVersion_server(String version_server) {
        this.version_server = version_server;
    }

    public void setLiveness_face(boolean liveness_face) {
        this.liveness_face = liveness_face;
    }

    public void setMasked_face(boolean masked_face) {
        this.masked_face = masked_face;
    }

    public void setLiveness_card(boolean liveness_card) {
        this.liveness_card = liveness_card;
    }

    public void setNumber_card_valid(boolean number_card_valid) {
        this.number_card_valid = number_card_valid;
    }

    public void setSampe_type_card(boolean sampe_type_card) {
        this.sampe_type_card = sampe_type_card;
    }

    public void setShow_sampe_type(boolean show_sampe_type) {
        this.show_sampe_type = show_sampe_type;
    }

    public void setShow_ocr_success(boolean show_ocr_success) {
        this.show_ocr_success = show_ocr_success;
    }
}
