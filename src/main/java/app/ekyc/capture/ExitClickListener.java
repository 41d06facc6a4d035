package app.ekyc.capture;

import android.view.View;

/**
 * The exit control of a document screen: leaves as the back key does.
 */
public class ExitClickListener implements View.OnClickListener {

    public final BaseFragment fragment;

    public ExitClickListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().onBackPressed();
        }
    }
}
