package app.ekyc.capture;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * SKELETON (issue 7): the document's front-side screen.
 */
public class CaptureController extends BaseFragment {

    public CaptureListener listener;

    public static CaptureController newInstance() {
        CaptureController fragment = new CaptureController();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setCapturedImages(Bitmap original, Bitmap cropped) {
    }

    public interface CaptureListener {
        void onCardFrontCaptured(Bitmap original, Bitmap cropped);
    }
}
