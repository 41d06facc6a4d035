package app.ekyc.capture;

import android.view.View;

/**
 * A document screen's capture button: takes the picture unless one is already under way.
 */
public class CaptureClickListener implements View.OnClickListener {

    public final BaseFragment fragment;

    public CaptureClickListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.isBusy()) {
            fragment.takePicture(false);
        }
    }
}
