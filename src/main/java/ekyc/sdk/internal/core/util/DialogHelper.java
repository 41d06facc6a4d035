/*
 * Shows a dialog with two buttons that the person must answer, since back presses and outside taps
 * cannot dismiss it. Each button calls the matching DialogCallback method, and nothing is returned
 * or kept.
 */
package ekyc.sdk.internal.core.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telviren.idg.sdk.R;

/**
 * A question to the person: the positive button confirms, the negative one cancels.
 */
public class DialogHelper {

    public static void showDialog(Context context, String title, String message, final DialogCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.back_pressed_guide_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(R.string.back_pressed_guide_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }

    /**
     * Implementers such as PermissionRationaleListener get exactly one of the two calls for each
     * shown dialog, because the dialog closes after either button.
     */
    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }
}
