package app.ekyc.capture;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

/**
 * SKELETON (issue 6): the camera2 preview in cameraContainer.
 */
public class Camera2Fragment extends Fragment {

    public CameraCallback cameraCallback;
    public int cameraFacing;

    public void setCameraEnabled(boolean enabled) {
    }

    public void switchCamera() {
    }

    public void setCameraType(int cameraType) {
    }

    public void focus() {
    }

    public void capture(boolean portrait) {
    }

    /** The preview's current frame; on the UI thread only. */
    public Bitmap getFrame() {
        return null;
    }
}
