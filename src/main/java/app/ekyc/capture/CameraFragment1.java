package app.ekyc.capture;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * SKELETON (issue 8): the standard single portrait.
 */
public class CameraFragment1 extends BaseFragment {

    public CaptureCallback captureCallback;
    public CompleteCallback completeCallback;

    public static CameraFragment1 newInstance() {
        CameraFragment1 fragment = new CameraFragment1();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setCapturedBitmap(Bitmap bitmap) {
    }

    public interface CaptureCallback {
        void onCaptured(Bitmap portrait, Bitmap left, Bitmap right);
    }

    public interface CompleteCallback {
        /** Switch the camera. */
        void onStopCamera();

        /** Show the face guide again. */
        void onSelectionChanged();
    }
}
