/*
 * Runs the single-portrait screen in two states switched by showCaptured. In the camera state,
 * faceCheck polls the host's current camera frame every FACE_CHECK_MS and switches between the red
 * and blue frames. In the captured state, the bitmap from setCapturedBitmap is shown with next and
 * repeat. Polling is queued only while resumed and not captured, and every state switch and
 * onPause removes it first. Next hands a copy of the portrait to captureCallback, and switch
 * camera and support go to completeCallback. The screen owns portraitBitmap and recycles it on
 * repeat, on replacement and on destroy.
 */
package app.ekyc.capture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.view.CircleBoderView;
import com.telviren.idg.sdk.view.CircleBorderBlueView;

import de.hdodenhof.circleimageview.CircleImageView;
import ekyc.face.core.detector.FaceDetector;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * The standard single portrait: the camera behind a round face frame, red while no face is in it
 * and blue while FaceDetector finds one, a capture button, then the picture with next and repeat.
 */
public class StandardPortraitFragment extends BaseFragment {

    /** How often, in ms, the camera's frame is checked for a face while the camera shows. */
    public static final long FACE_CHECK_MS = 300;

    /**
     * Either callback may be null; each call site checks before using it.
     */
    public CaptureCallback captureCallback;
    public CompleteCallback completeCallback;

    public View captureLayout, cameraResultLayout, captureButton, switchCameraButton, supportText, nextLayout, repeatLayout;
    public CircleBoderView noFaceFrame;
    public CircleBorderBlueView faceFrame;
    public CircleImageView capturedCircleImage;
    public Bitmap portraitBitmap;
    /**
     * Records the state showCaptured last set; onResume uses it to decide whether to restart
     * polling.
     */
    public boolean captured = false;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable faceCheck = new Runnable() {
        @Override
        public void run() {
            boolean found = hasFace();
            faceFrame.setVisibility(found ? View.VISIBLE : View.GONE);
            noFaceFrame.setVisibility(found ? View.GONE : View.VISIBLE);
            // Re-posts itself, so a single post starts a loop that runs until removeCallbacks
            // stops it.
            handler.postDelayed(this, FACE_CHECK_MS);
        }
    };

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While isBusy returns true, every tap on these controls is ignored.
            if (isBusy()) return;
            int id = v.getId();
            if (id == R.id.btnCapture) {
                takePicture(true);
            } else if (id == R.id.btnNext) {
                // Disabled so a second tap cannot send the portrait twice; showCaptured(true)
                // enables it again on the next capture.
                nextLayout.setEnabled(false);
                FaceDetector.saveImage(getContext(), portraitBitmap, "portrait_preview");
                if (captureCallback != null) {
                    // A copy: the flow recycles what it is handed, while this screen still shows it.
                    captureCallback.onCaptured(portraitBitmap.copy(Bitmap.Config.ARGB_8888, false), null, null);
                }
            } else if (id == R.id.btnRepeat) {
                // The picture is freed first, then the screen returns to the camera, which
                // restarts capture and, if the screen is resumed, the face polling.
                recycleBitmap();
                showCaptured(false);
            } else if (id == R.id.btnSwitchCamera) {
                if (completeCallback != null) completeCallback.onSwitchCamera();
            } else if (id == R.id.tvShowDialogSupport) {
                if (completeCallback != null) completeCallback.onShowFaceGuide();
            }
        }
    };

    public static StandardPortraitFragment newInstance() {
        StandardPortraitFragment fragment = new StandardPortraitFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_portrait, container, false);
        fragmentType = SDKEnum.UIFragmentEnum.PORTRAIT.getValue();
        captureLayout = view.findViewById(R.id.viewCapture);
        cameraResultLayout = view.findViewById(R.id.viewCameraResult);
        noFaceFrame = view.findViewById(R.id.viewNoFace);
        faceFrame = view.findViewById(R.id.viewFace);
        captureButton = view.findViewById(R.id.btnCapture);
        switchCameraButton = view.findViewById(R.id.btnSwitchCamera);
        supportText = view.findViewById(R.id.tvShowDialogSupport);
        capturedCircleImage = view.findViewById(R.id.imgCapturedCircle);
        nextLayout = view.findViewById(R.id.btnNext);
        repeatLayout = view.findViewById(R.id.btnRepeat);
        ((TextView) view.findViewById(R.id.tvGuideBottom)).setText(getString(R.string.guide_for_capturing_portrain, getString(R.string.show_central)));
        switchCameraButton.setVisibility(SdkConfig.switchCameraEnabled ? View.VISIBLE : View.GONE);
        supportText.setVisibility(SdkConfig.supportEnabled ? View.VISIBLE : View.GONE);
        for (View button : new View[]{captureButton, switchCameraButton, supportText, nextLayout, repeatLayout}) {
            button.setOnClickListener(clickListener);
        }
        showCaptured(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the camera state needs the face check, so a captured portrait does not restart
        // polling.
        if (!captured) handler.post(faceCheck);
    }

    @Override
    public void onPause() {
        // Removed before super, so no check runs on a paused screen.
        handler.removeCallbacks(faceCheck);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        recycleBitmap();
        super.onDestroy();
    }

    /** The camera's picture, on the UI thread: shown with next and repeat. */
    public void setCapturedBitmap(Bitmap bitmap) {
        // A bitmap that CheckUtil counts as empty is ignored, and the screen stays as it was.
        if (CheckUtil.isBitmapEmpty(bitmap)) return;
        // The previous portrait is freed before the field is replaced, so a retake does not keep
        // the old bitmap alive.
        recycleBitmap();
        portraitBitmap = bitmap;
        capturedCircleImage.setImageBitmap(bitmap);
        showCaptured(true);
    }

    /** The camera with the face frame (false), or the captured portrait with next and repeat. */
    public final void showCaptured(boolean captured) {
        this.captured = captured;
        captureLayout.setVisibility(captured ? View.GONE : View.VISIBLE);
        cameraResultLayout.setVisibility(captured ? View.VISIBLE : View.GONE);
        // Next is enabled only when there is a picture to send.
        nextLayout.setEnabled(captured);
        // Cleared in both states, so a switch never leaves two loops queued; the camera state
        // posts a new one below.
        handler.removeCallbacks(faceCheck);
        if (captured) {
            stopCapture();
        } else {
            startCapture();
            // When the screen is not resumed, onResume posts the check later.
            if (isResumed()) handler.post(faceCheck);
        }
    }

    /** True when FaceDetector finds a face in the face region of the camera's current frame. */
    public final boolean hasFace() {
        BaseSdkActivity host = getHostActivity();
        if (host == null) return false;
        Bitmap frame = null;
        // Takes the frame from whichever camera fragment the host uses in the current mode; no
        // frame means no face.
        if (CheckUtil.isDirectMode()) {
            if (host.camera1Fragment != null) frame = host.camera1Fragment.getPreviewBitmap();
        } else if (host.camera2Fragment != null) {
            frame = host.camera2Fragment.getFrame();
        }
        if (frame == null) return false;
        int[] region = BaseSdkActivity.cropRegion;
        // The crop starts at x 0 and is region[0] wide, from row region[2] up to row region[3].
        // Example: region[0] 720, region[2] 200 and region[3] 900 give a 720 by 700 bitmap
        // starting at y 200.
        Bitmap face = Bitmap.createBitmap(frame, 0, region[2], region[0], region[3] - region[2]);
        boolean found = FaceDetector.detect(face) != null;
        // Both bitmaps are freed as soon as the answer is known, since this check repeats every
        // FACE_CHECK_MS.
        face.recycle();
        frame.recycle();
        return found;
    }

    public final void recycleBitmap() {
        if (!CheckUtil.isBitmapEmpty(portraitBitmap)) portraitBitmap.recycle();
        // Cleared so the recycled bitmap is not shown or sent again.
        portraitBitmap = null;
    }

    /**
     * The portrait is the first argument; this screen passes null for the other two.
     */
    public interface CaptureCallback {
        void onCaptured(Bitmap portrait, Bitmap left, Bitmap right);
    }

    public interface CompleteCallback {
        /** Switch the camera. */
        void onSwitchCamera();

        /** Show the face guide again. */
        void onShowFaceGuide();
    }
}
