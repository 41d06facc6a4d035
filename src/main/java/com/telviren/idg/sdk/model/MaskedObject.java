package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A masked-face answer: masked is "yes" or "no".
 */
public class MaskedObject {

    @SerializedName("masked")
    @Expose
    public String masked;

    public String getMasked() {
        return this.masked;
    }
}
