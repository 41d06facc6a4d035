package ekyc.sdk.internal.core.activity;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import ekyc.sdk.internal.core.util.DialogHelper;

/**
 * The answer to the camera-permission rationale: confirming asks for the camera again with the
 * request code the activities check (20190), cancelling closes the activity.
 */
public class PermissionRationaleListener implements DialogHelper.DialogCallback {

    public final Activity activity;

    public PermissionRationaleListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 20190);
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
