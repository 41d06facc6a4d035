package app.ekyc.capture;

import android.os.Bundle;
import android.widget.TextView;

/**
 * SKELETON (issue 9): the result's validation tab.
 */
public class DocumentFragment extends BaseFragment {

    public TextView expiryStatusText;

    public static DocumentFragment newInstance() {
        DocumentFragment fragment = new DocumentFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setLivenessResult(String livenessResult, boolean faceSwapping) {
    }

    public void setMaskedFace(boolean passed) {
    }
}
