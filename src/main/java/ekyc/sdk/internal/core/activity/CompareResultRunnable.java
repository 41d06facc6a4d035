/*
 * Parses the activity's stored compare answer into a BaseResultResponse of CompareFaceObject and
 * picks a single text to toast. It shows the object's own result, or a server-code message from
 * ApiClient.getErrorMessage, or the cannot-connect text when the answer is null or fails to parse.
 */
package ekyc.sdk.internal.core.activity;

import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.VnptPortraitActivity;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.CompareFaceObject;

import ekyc.sdk.internal.core.network.ApiClient;

/**
 * Shows the face compare's outcome to the person as a short message. The background task that
 * posts it returns the result right after, so this returns nothing itself.
 */
public class CompareResultRunnable implements Runnable {

    public final VnptPortraitActivity activity;

    public CompareResultRunnable(VnptPortraitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String text;
        try {
            // The anonymous TypeToken keeps the generic argument, so the object comes back as
            // CompareFaceObject rather than a plain map.
            BaseResultResponse<CompareFaceObject> result = new Gson().fromJson(activity.compareResult,
                    new TypeToken<BaseResultResponse<CompareFaceObject>>() {
                    }.getType());
            if (result == null) {
                text = activity.getString(R.string.cannot_connect_server);
            } else if ("IDG-00000000".equals(result.getMessage()) && result.getObject() != null) {
                text = result.getObject().getResult();
            } else {
                // Any other code, and the success code with no object, goes here; unknown codes
                // become the generic error text with the code in it.
                text = ApiClient.getErrorMessage(activity, result.getMessage());
            }
        } catch (Exception e) {
            text = activity.getString(R.string.cannot_connect_server);
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
