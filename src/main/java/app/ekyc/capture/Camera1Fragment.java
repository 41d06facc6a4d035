package app.ekyc.capture;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

/**
 * SKELETON (issue 6): the android.hardware.Camera preview in cameraContainer.
 */
public class Camera1Fragment extends Fragment {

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

    public void takePicture(boolean portrait) {
    }

    /** The last preview frame; from any thread. */
    public Bitmap getPreviewBitmap() {
        return null;
    }
}
