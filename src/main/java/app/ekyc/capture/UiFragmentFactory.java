package app.ekyc.capture;

import android.os.Bundle;

/**
 * SKELETON (issue 8): the standard face guide.
 */
public class UiFragmentFactory extends BaseFragment {

    public FaceGuideListener listener;

    public static UiFragmentFactory newInstance(int drawable) {
        UiFragmentFactory fragment = new UiFragmentFactory();
        Bundle args = new Bundle();
        args.putInt("drawable", drawable);
        fragment.setArguments(args);
        return fragment;
    }

    public interface FaceGuideListener {
        void onShowCamera();
    }
}
