package app.ekyc.capture;

import android.view.View;

/**
 * The rear screen's capture button: takes the picture unless one is already under way.
 */
public class CaptureClickListener implements View.OnClickListener {

    public final RearCaptureFragment fragment;

    public CaptureClickListener(RearCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.isBusy()) {
            fragment.takePicture(false);
        }
    }
}
