package app.ekyc.capture;

import android.view.View;

/**
 * The exit control of RearCaptureFragment: leaves as the back key does.
 */
public class ExitClickListener implements View.OnClickListener {

    public final RearCaptureFragment fragment;

    public ExitClickListener(RearCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().onBackPressed();
        }
    }
}
