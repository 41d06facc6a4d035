package ekyc.sdk.internal.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks and helpers shared by the screens, and the rules a document read by the OCR must meet.
 */
public class CheckUtil {

    private static final String TAG = "IDG_CheckUtil";

    /** An OCR confidence under this makes the reading unreliable. */
    public static final float MIN_PROB = 0.8f;

    /**
     * The province codes that start a 12-digit chip card number.
     */
    public static final Set<String> PROVINCE_CODES = new HashSet<>(Arrays.asList(
            "001", "002", "004", "006", "008", "010", "011", "012", "014", "015", "017", "019", "020",
            "022", "024", "025", "026", "027", "030", "031", "033", "034", "035", "036", "037", "038",
            "040", "042", "044", "045", "046", "048", "049", "051", "052", "054", "056", "058", "060",
            "062", "064", "066", "067", "068", "070", "072", "074", "075", "077", "079", "080", "082",
            "083", "084", "086", "087", "089", "091", "092", "093", "094", "095", "096"));

    /** Words in a warning or error that mark a sample or photocopied card. */
    public static final List<String> SAMPLE_WARNINGS = Arrays.asList("sample", "photocopy", "photo copy");

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isBitmapEmpty(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    public static boolean isAnyBitmapEmpty(Bitmap first, Bitmap second) {
        return isBitmapEmpty(first) || isBitmapEmpty(second);
    }

    /** Camera2 is used from Lollipop on. */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** True when the Camera1 fragment is the camera: its preview frame is read directly. */
    public static boolean isDirectMode() {
        return SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA1.getValue();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void logError(Exception e) {
        Log.e(TAG, "error", e);
    }

    /** Shows the logo (a file path, content URI or base64 image) as the view's background. */
    public static void loadTradeMark(View view, Activity activity, String logo) {
        Bitmap bitmap = decodeImage(activity, logo);
        if (bitmap != null) {
            view.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
        }
    }

    /** Shows the logo (a file path, content URI or base64 image) in the image view. */
    public static void loadImage(ImageView view, Activity activity, String logo) {
        Bitmap bitmap = decodeImage(activity, logo);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    private static Bitmap decodeImage(Context context, String image) {
        try {
            if (image.startsWith("content:") || image.startsWith("file:")) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(image))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            if (image.startsWith("/")) {
                return BitmapFactory.decodeFile(image);
            }
            String data = image.startsWith("data:") ? image.substring(image.indexOf(',') + 1) : image;
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    /** The confidences of the number's characters, from the JSON array the OCR gives. */
    public static List<Float> toProbList(String probs) {
        List<Float> list = new ArrayList<>();
        if (isEmpty(probs)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(probs);
            for (int i = 0; i < array.length(); i++) {
                list.add((float) array.getDouble(i));
            }
        } catch (Exception e) {
            logError(e);
        }
        return list;
    }

    /** Valid when the list holds confidences and none is missing or under MIN_PROB. */
    public static boolean isProbsValid(List<Float> probs) {
        if (probs == null || probs.isEmpty()) {
            return false;
        }
        for (Float prob : probs) {
            if (prob == null || prob < MIN_PROB) {
                return false;
            }
        }
        return true;
    }

    /** All the number rules at once. */
    public static boolean isNumberCardValid(String ocrResult) {
        return checkIdLength(ocrResult) && checkProvinceCode(ocrResult) && checkGenderCode(ocrResult)
                && checkBirthYear(ocrResult) && checkIssueDate(ocrResult) && checkExpireDate(ocrResult);
    }

    /** The number is 9 digits (old card) or 12 digits (chip card). */
    public static boolean checkIdLength(String ocrResult) {
        String id = field(ocrResult, "id");
        return id.matches("\\d{9}|\\d{12}");
    }

    /** A 12-digit number starts with a known province code; a 9-digit one has none to check. */
    public static boolean checkProvinceCode(String ocrResult) {
        String id = field(ocrResult, "id");
        if (id.matches("\\d{9}")) {
            return true;
        }
        return id.matches("\\d{12}") && PROVINCE_CODES.contains(id.substring(0, 3));
    }

    /**
     * The fourth digit of a 12-digit number gives century and gender: 0 and 1 for the 1900s, 2 and
     * 3 for the 2000s, and so on; even for men, odd for women. It must agree with the card's gender.
     */
    public static boolean checkGenderCode(String ocrResult) {
        String id = field(ocrResult, "id");
        if (id.matches("\\d{9}")) {
            return true;
        }
        if (!id.matches("\\d{12}")) {
            return false;
        }
        boolean female = (id.charAt(3) - '0') % 2 == 1;
        String gender = field(ocrResult, "gender").trim().toLowerCase(Locale.ROOT);
        if (gender.equals("nam") || gender.equals("male")) {
            return !female;
        }
        if (gender.equals("nữ") || gender.equals("nu") || gender.equals("female")) {
            return female;
        }
        return false;
    }

    /**
     * The century digit and the fifth and sixth digits of a 12-digit number give the birth year,
     * which must be the card's.
     */
    public static boolean checkBirthYear(String ocrResult) {
        String id = field(ocrResult, "id");
        if (id.matches("\\d{9}")) {
            return true;
        }
        Date birth = parseDate(field(ocrResult, "birth_day"));
        if (!id.matches("\\d{12}") || birth == null) {
            return false;
        }
        int century = 1900 + ((id.charAt(3) - '0') / 2) * 100;
        int year = century + Integer.parseInt(id.substring(4, 6));
        return year == yearOf(birth);
    }

    /** Issued after birth and not in the future. */
    public static boolean checkIssueDate(String ocrResult) {
        Date birth = parseDate(field(ocrResult, "birth_day"));
        Date issue = parseDate(field(ocrResult, "issue_date"));
        return birth != null && issue != null && issue.after(birth) && !issue.after(new Date());
    }

    /** Expires after it was issued; a card with no expiry date passes. */
    public static boolean checkExpireDate(String ocrResult) {
        Date expire = parseDate(field(ocrResult, "valid_date"));
        if (expire == null) {
            return true;
        }
        Date issue = parseDate(field(ocrResult, "issue_date"));
        return issue != null && expire.after(issue);
    }

    /** Whether the response's errors or warnings tell of a sample or photocopied card. */
    public static boolean checkSampleWarning(String ocrResult) {
        try {
            JSONObject response = new JSONObject(ocrResult);
            List<String> warnings = new ArrayList<>();
            collect(response.optJSONArray("errors"), warnings);
            JSONObject object = response.optJSONObject("object");
            if (object != null) {
                collect(object.optJSONArray("warning_msg"), warnings);
            }
            for (String warning : warnings) {
                for (String word : SAMPLE_WARNINGS) {
                    if (warning.toLowerCase(Locale.ROOT).contains(word)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        return false;
    }

    private static void collect(JSONArray array, List<String> into) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                into.add(array.optString(i));
            }
        }
    }

    /** A field of the response's object, "" when missing or unreadable. */
    private static String field(String ocrResult, String name) {
        try {
            JSONObject object = new JSONObject(ocrResult).optJSONObject("object");
            return object == null || object.isNull(name) ? "" : object.optString(name).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static Date parseDate(String value) {
        if (isEmpty(value)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
