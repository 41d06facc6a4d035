package ekyc.sdk.internal.core.activity;

import com.telviren.idg.sdk.activity.VnptPortraitActivity;

/**
 * SKELETON (issue 10).
 */
public class CompareResultRunnable implements Runnable {

    public final VnptPortraitActivity activity;

    public CompareResultRunnable(VnptPortraitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
