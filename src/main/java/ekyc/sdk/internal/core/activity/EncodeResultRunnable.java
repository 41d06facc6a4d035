package ekyc.sdk.internal.core.activity;

import com.telviren.idg.sdk.activity.VnptPortraitActivity;

/**
 * Posted once the face encoding has answered: hides the loading and returns the result.
 */
public class EncodeResultRunnable implements Runnable {

    public final VnptPortraitActivity activity;

    public EncodeResultRunnable(VnptPortraitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideLoading();
        VnptPortraitActivity.finishWithResult(activity);
    }
}
