package com.telviren.idg.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The check server's answer: message is the result code ("IDG-00000000" for success), object
 * the result itself, errors what went wrong, server_version the server's version.
 */
public class BaseResultResponse<T> {

    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("object")
    @Expose
    public T object;
    @SerializedName("errors")
    @Expose
    public List<String> errors;
    @SerializedName("server_version")
    @Expose
    public String server_version;

    public String getMessage() {
        return this.message;
    }

    public T getObject() {
        return this.object;
    }

    public List<String> getErrors() {
        return this.errors;
    }

    public String getServer_version() {
        return this.server_version;
    }
}
