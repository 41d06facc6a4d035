package ekyc.sdk.internal.core.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.telviren.idg.sdk.model.CustomerInformation;

import java.io.IOException;

import org.json.JSONException;

/**
 * SKELETON (issue 5): every request the flows make to the check server.
 */
public class ApiClient {

    public static void init() {
    }

    public static String postFrontCard(Context context, Bitmap bitmap) throws IOException, JSONException {
        return "";
    }

    public static String postRearCard(Context context, Bitmap bitmap) throws IOException, JSONException {
        return "";
    }

    public static String postPortrait(Context context, Bitmap bitmap) throws IOException, JSONException {
        return "";
    }

    public static String requestLivenessCard(String hash) throws IOException, JSONException {
        return "";
    }

    public static String requestOcr() throws IOException, JSONException {
        return "";
    }

    public static String requestDocumentInfo(int type) throws IOException, JSONException {
        return "";
    }

    public static String requestPostCode(String location) throws IOException, JSONException {
        return "";
    }

    public static String requestCompareFace() throws IOException, JSONException {
        return "";
    }

    public static String requestLivenessFace() throws IOException, JSONException {
        return "";
    }

    public static String requestMaskedFace(String hash) throws IOException, JSONException {
        return "";
    }

    public static String requestAddFace(CustomerInformation customerInformation) throws IOException, JSONException {
        return "";
    }

    public static String encodeFace() throws IOException, JSONException {
        return "";
    }

    public static String getErrorMessage(Context context, String code) {
        return code;
    }
}
