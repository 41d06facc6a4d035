package app.ekyc.capture;

import android.view.View;

/**
 * The exit control of DocumentSelectFragment: leaves as the back key does.
 */
public class ExitSelectListener implements View.OnClickListener {

    public final DocumentSelectFragment fragment;

    public ExitSelectListener(DocumentSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().onBackPressed();
        }
    }
}
