package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A face compare answer: msg is "MATCH" or "NOMATCH", result the text shown for it and prob
 * the similarity.
 */
public class CompareFaceObject {

    @SerializedName("result")
    @Expose
    public String result;
    @SerializedName("msg")
    @Expose
    public String msg;
    @SerializedName("prob")
    @Expose
    public float prob;

    public String getResult() {
        return this.result;
    }

    public String getMsg() {
        return this.msg;
    }
}
