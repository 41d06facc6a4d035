package app.ekyc.capture;

import androidx.fragment.app.Fragment;

import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * A screen of a check flow, shown in the host's uiContainer above the camera.
 */
public class BaseFragment extends Fragment {

    /** The screen on show; the back key reads it. */
    public static int currentFragmentType = -1;

    /** This screen's SDKEnum.UIFragmentEnum value. */
    public int fragmentType = -1;

    @Override
    public void onResume() {
        super.onResume();
        currentFragmentType = fragmentType;
    }

    /** True while a picture is being taken or handed on. */
    public boolean isBusy() {
        return SdkConfig.captureLocked;
    }

    /** The flow this screen belongs to, null when detached. */
    public BaseSdkActivity getHostActivity() {
        return (BaseSdkActivity) getActivity();
    }

    /** Turns the host's camera on for this screen. */
    public void startCapture() {
        setCameraEnabled(true);
    }

    /** Turns the host's camera off for this screen. */
    public void stopCapture() {
        setCameraEnabled(false);
    }

    /** Takes a picture with the host's camera; portrait marks a face picture. */
    public void takePicture(boolean portrait) {
        BaseSdkActivity host = getHostActivity();
        if (host == null) {
            return;
        }
        if (CheckUtil.isDirectMode() && host.camera1Fragment != null) {
            host.camera1Fragment.takePicture(portrait);
        } else if (host.camera2Fragment != null) {
            host.camera2Fragment.capture(portrait);
        }
    }

    /** Asks the host's camera to focus. */
    public void focusCamera() {
        BaseSdkActivity host = getHostActivity();
        if (host == null) {
            return;
        }
        if (CheckUtil.isDirectMode() && host.camera1Fragment != null) {
            host.camera1Fragment.focus();
        } else if (host.camera2Fragment != null) {
            host.camera2Fragment.focus();
        }
    }

    private void setCameraEnabled(boolean enabled) {
        BaseSdkActivity host = getHostActivity();
        if (host == null) {
            return;
        }
        if (CheckUtil.isDirectMode() && host.camera1Fragment != null) {
            host.camera1Fragment.setCameraEnabled(enabled);
        } else if (host.camera2Fragment != null) {
            host.camera2Fragment.setCameraEnabled(enabled);
        }
    }
}
