package app.ekyc.capture;

import android.view.View;

/**
 * The exit control of PortraitFragment: leaves as the back key does.
 */
public class ForceExitClickListener implements View.OnClickListener {

    public final PortraitFragment fragment;

    public ForceExitClickListener(PortraitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().onBackPressed();
        }
    }
}
