package app.ekyc.capture;

import android.view.View;

/**
 * The advanced portrait's switch button: asks the flow to switch the camera.
 */
public class SwitchCameraClickListener implements View.OnClickListener {

    public final PortraitFragment fragment;

    public SwitchCameraClickListener(PortraitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.completeListener != null) {
            fragment.completeListener.onSwitchCamera();
        }
    }
}
