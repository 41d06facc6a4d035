package app.ekyc.capture;

import android.os.Bundle;

/**
 * SKELETON (issue 7): a document's guide image with a button to go on.
 */
public class GuideFragment extends BaseFragment {

    public GuideListener listener;

    public static GuideFragment newInstance(int drawable) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("drawable", drawable);
        fragment.setArguments(args);
        return fragment;
    }

    public interface GuideListener {
        void onShowGuide();
    }
}
