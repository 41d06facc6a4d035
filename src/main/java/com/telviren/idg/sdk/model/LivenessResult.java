package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A liveness answer, for a card side or for a face: liveness is "success" or "failure";
 * is_eye_open and blur_face are "yes" or "no".
 */
public class LivenessResult {

    @SerializedName("liveness")
    @Expose
    public String liveness;
    @SerializedName("fake_liveness")
    @Expose
    public boolean fake_liveness;
    @SerializedName("face_swapping")
    @Expose
    public boolean face_swapping;
    @SerializedName("is_eye_open")
    @Expose
    public String is_eye_open;
    @SerializedName("blur_face")
    @Expose
    public String blur_face;

    public String getLiveness() {
        return this.liveness;
    }

    public boolean isFake_liveness() {
        return this.fake_liveness;
    }

    public boolean isFace_swapping() {
        return this.face_swapping;
    }

    public String getIs_eye_open() {
        return this.is_eye_open;
    }

    public String getBlur_face() {
        return this.blur_face;
    }
}
