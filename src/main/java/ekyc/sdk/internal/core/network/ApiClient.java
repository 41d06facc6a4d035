package ekyc.sdk.internal.core.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.CustomerInformation;
import com.telviren.idg.sdk.utils.KeyIntentConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request the flows make to the check server. Synchronous: callers run it on their
 * background thread. Each request answers the server's JSON as a String; a timeout throws an
 * InterruptedIOException, a refused or failed request another IOException.
 * <p>
 * Where requests go comes from the starting Intent ({@link #configure(Intent)}): URL_UPLOAD_IMAGE
 * is the upload endpoint, and its server answers every other request at the standard PATH_* of
 * that request. With USE_DIFFERENT_SERVER true, a request whose own URL_* key is given goes to
 * that full URL instead (compare URL_COMPARE, card liveness URL_LIVENESS_CARD, face liveness
 * URL_LIVENESS, masked face URL_CHECK_MASKED_FACE, OCR URL_OCR, front-only OCR URL_OCR_FRONT,
 * add-face URL_ADD_FACE, encode URL_VERIFY_FACE, place codes URL_MAPPING_ADDRESS). There is no
 * default address: a request with no URL fails with an IOException. TOKEN_ID, TOKEN_KEY and
 * ACCESS_TOKEN go as the headers X-Token-Id, X-Token-Key and Authorization.
 */
public class ApiClient {

    public static final int CONNECT_TIMEOUT_SECONDS = 5;
    /** Also the longest wait for an answer, so a dead server shows within seconds. */
    public static final int READ_TIMEOUT_SECONDS = 6;
    public static final int WRITE_TIMEOUT_SECONDS = 6;
    private static final int JPEG_QUALITY = 90;

    private static final String PATH_OCR = "/ocr";
    private static final String PATH_OCR_FRONT = "/ocr/front";
    private static final String PATH_LIVENESS_CARD = "/card/liveness";
    private static final String PATH_COMPARE = "/face/compare";
    private static final String PATH_LIVENESS = "/face/liveness";
    private static final String PATH_MASKED = "/face/mask";
    private static final String PATH_ENCODE = "/face/encode";
    private static final String PATH_ADD_FACE = "/face/add";
    private static final String PATH_MAPPING_ADDRESS = "/address/code";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String[] URL_KEYS = {KeyIntentConstants.URL_UPLOAD_IMAGE, KeyIntentConstants.URL_OCR,
            KeyIntentConstants.URL_OCR_FRONT, KeyIntentConstants.URL_LIVENESS, KeyIntentConstants.URL_COMPARE,
            KeyIntentConstants.URL_LIVENESS_CARD, KeyIntentConstants.URL_VERIFY_FACE, KeyIntentConstants.URL_ADD_FACE,
            KeyIntentConstants.URL_CHECK_MASKED_FACE, KeyIntentConstants.URL_MAPPING_ADDRESS};

    private static OkHttpClient client;
    private static final Map<String, String> urls = new HashMap<>();
    private static boolean differentServer;
    private static String tokenId;
    private static String tokenKey;
    private static String accessToken;
    /** The face-only flow's compare target, HASH_IMAGE_COMPARE. */
    private static String compareHash;

    /** The hashes of the last uploads, which the requests without a hash argument send. */
    private static String frontHash = "";
    private static String rearHash = "";
    private static String portraitHash = "";

    /** Reads the server URLs, credentials and compare target of the Intent. */
    public static void configure(Intent intent) {
        urls.clear();
        for (String key : URL_KEYS) {
            urls.put(key, intent.getStringExtra(key));
        }
        differentServer = intent.getBooleanExtra(KeyIntentConstants.USE_DIFFERENT_SERVER, false);
        tokenId = intent.getStringExtra(KeyIntentConstants.TOKEN_ID);
        tokenKey = intent.getStringExtra(KeyIntentConstants.TOKEN_KEY);
        accessToken = intent.getStringExtra(KeyIntentConstants.ACCESS_TOKEN);
        compareHash = intent.getStringExtra(KeyIntentConstants.HASH_IMAGE_COMPARE);
    }

    /** Makes the HTTP client once and forgets the hashes of an earlier check. */
    public static void init() {
        client();
        frontHash = "";
        rearHash = "";
        portraitHash = "";
    }

    public static String postFrontCard(Context context, Bitmap bitmap) throws IOException, JSONException {
        frontHash = upload(bitmap, "front.jpg");
        return frontHash;
    }

    public static String postRearCard(Context context, Bitmap bitmap) throws IOException, JSONException {
        rearHash = upload(bitmap, "rear.jpg");
        return rearHash;
    }

    public static String postPortrait(Context context, Bitmap bitmap) throws IOException, JSONException {
        portraitHash = upload(bitmap, "portrait.jpg");
        return portraitHash;
    }

    public static String requestLivenessCard(String hash) throws IOException, JSONException {
        return post(KeyIntentConstants.URL_LIVENESS_CARD, PATH_LIVENESS_CARD, new JSONObject().put("image", hash));
    }

    /** Both sides and the document type of the check. */
    public static String requestOcr() throws IOException, JSONException {
        return post(KeyIntentConstants.URL_OCR, PATH_OCR, new JSONObject().put("front", frontHash)
                .put("back", rearHash).put("type", SdkConfig.documentType));
    }

    /** The front side only; type is the front flow's code: -1 identity card, 5 passport, 6 driver license, 7 military card. */
    public static String requestDocumentInfo(int type) throws IOException, JSONException {
        return post(KeyIntentConstants.URL_OCR_FRONT, PATH_OCR_FRONT, new JSONObject().put("front", frontHash).put("type", type));
    }

    public static String requestPostCode(String location) throws IOException, JSONException {
        return post(KeyIntentConstants.URL_MAPPING_ADDRESS, PATH_MAPPING_ADDRESS, new JSONObject().put("address", location));
    }

    /** The portrait against HASH_IMAGE_COMPARE when given, else against the last front card. */
    public static String requestCompareFace() throws IOException, JSONException {
        String card = CheckUtil.isEmpty(compareHash) ? frontHash : compareHash;
        return post(KeyIntentConstants.URL_COMPARE, PATH_COMPARE, new JSONObject().put("front", card).put("face", portraitHash));
    }

    public static String requestLivenessFace() throws IOException, JSONException {
        return post(KeyIntentConstants.URL_LIVENESS, PATH_LIVENESS, new JSONObject().put("image", portraitHash));
    }

    public static String requestMaskedFace(String hash) throws IOException, JSONException {
        return post(KeyIntentConstants.URL_CHECK_MASKED_FACE, PATH_MASKED, new JSONObject().put("image", hash));
    }

    public static String requestAddFace(CustomerInformation customerInformation) throws IOException, JSONException {
        return post(KeyIntentConstants.URL_ADD_FACE, PATH_ADD_FACE, customerInformation.toJSON());
    }

    public static String encodeFace() throws IOException, JSONException {
        return post(KeyIntentConstants.URL_VERIFY_FACE, PATH_ENCODE, new JSONObject().put("image", portraitHash));
    }

    /** The message for a server result code; the code itself when there is no context. */
    public static String getErrorMessage(Context context, String code) {
        if (context == null) {
            return code;
        }
        switch (String.valueOf(code)) {
            case "IDG-00010001":
                return context.getString(R.string.error_idg_00010001);
            case "IDG-00010002":
                return context.getString(R.string.error_idg_00010002);
            case "IDG-00010003":
                return context.getString(R.string.error_idg_00010003);
            case "IDG-00010004":
                return context.getString(R.string.error_idg_00010004);
            case "IDG-00010005":
                return context.getString(R.string.error_idg_00010005);
            case "IDG-00010006":
                return context.getString(R.string.error_idg_00010006);
            case "IDG-00010007":
                return context.getString(R.string.document_illegal);
            default:
                return context.getString(R.string.error_idg_other, code);
        }
    }

    /** Uploads the bitmap as JPEG and answers the stored file's hash. */
    private static String upload(Bitmap bitmap, String name) throws IOException, JSONException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                .build();
        String answer = send(url(KeyIntentConstants.URL_UPLOAD_IMAGE, null), body);
        return new JSONObject(answer).getJSONObject("object").getString("hash");
    }

    private static String post(String key, String path, JSONObject json) throws IOException {
        return send(url(key, path), RequestBody.create(JSON, json.toString()));
    }

    private static HttpUrl url(String key, String path) throws IOException {
        String own = urls.get(key);
        String upload = urls.get(KeyIntentConstants.URL_UPLOAD_IMAGE);
        HttpUrl url = null;
        if (!CheckUtil.isEmpty(own) && (differentServer || path == null)) {
            url = HttpUrl.parse(own);
        } else if (!CheckUtil.isEmpty(upload) && path != null && HttpUrl.parse(upload) != null) {
            url = HttpUrl.parse(upload).resolve(path);
        }
        if (url == null) {
            throw new IOException("No server URL for " + key);
        }
        return url;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    private static String send(HttpUrl url, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(body);
        header(request, "X-Token-Id", tokenId);
        header(request, "X-Token-Key", tokenKey);
        header(request, "Authorization", accessToken);
        try (Response response = client().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            return response.body().string();
        }
    }

    private static void header(Request.Builder request, String name, String value) {
        if (!CheckUtil.isEmpty(value)) {
            request.header(name, value);
        }
    }
}
