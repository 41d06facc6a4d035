package ekyc.sdk.internal.core.activity;

import com.telviren.idg.sdk.activity.VnptPortraitActivity;

/**
 * SKELETON (issue 10).
 */
public class EncodeResultRunnable implements Runnable {

    public final VnptPortraitActivity activity;

    public EncodeResultRunnable(VnptPortraitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
