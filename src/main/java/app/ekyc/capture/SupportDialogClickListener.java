package app.ekyc.capture;

import android.view.View;

/**
 * The advanced portrait's help text: asks the flow to show the face guide again.
 */
public class SupportDialogClickListener implements View.OnClickListener {

    public final PortraitFragment fragment;

    public SupportDialogClickListener(PortraitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.completeListener != null) {
            fragment.completeListener.onShowFaceGuide();
        }
    }
}
