/*
 * Drives the front-side capture screen between two states. In FRONT the guide texts, capture and
 * exit buttons show, and the capture button takes a picture through the host camera;
 * CameraPictures passes the frame and its card crop to setCapturedImages, which keeps copies and
 * switches to FRONT_STOP. In FRONT_STOP the captured card, its description and the next and repeat
 * buttons show; next hands the kept copies to listener once, repeat frees them and returns to
 * FRONT. Custom colours and the trademark views are applied from SdkConfig when the view is built.
 */
package app.ekyc.capture;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import ekyc.face.core.detector.FaceDetector;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * The document's front-side screen, built as RearCaptureFragment: FRONT shows the camera guide of
 * the document type and the capture button, FRONT_STOP the captured card with next and repeat.
 */
public class CaptureController extends BaseFragment {

    /**
     * Changed only by showState.
     */
    public CaptureState displayState = CaptureState.FRONT;
    /**
     * Must be set before next is pressed; it gets this screen's own copies, which repeat and
     * onDestroy recycle.
     */
    public CaptureListener listener;
    /** The camera frame and its card-frame crop, this screen's own copies. */
    public Bitmap originalBitmap;
    public Bitmap resultBitmap;
    public View cameraResultLayout;
    public ImageView capturedImage;
    public TextView guideTopText;
    public TextView guideBottomText;
    public TextView descriptionText;
    public View forceExitButton;
    public View captureButton;
    public View listLayout;
    public View nextLayout;
    public View repeatLayout;
    public LottieAnimationView documentResultAnimation;

    /**
     * The arguments are an empty Bundle; no state is passed in.
     */
    public static CaptureController newInstance() {
        CaptureController fragment = new CaptureController();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_front, container, false);
        // Set here, before onResume copies it into currentFragmentType for the back key.
        fragmentType = SDKEnum.UIFragmentEnum.FRONT.getValue();
        cameraResultLayout = view.findViewById(R.id.viewCameraResult);
        capturedImage = view.findViewById(R.id.imgCaptured);
        guideTopText = view.findViewById(R.id.tvGuideTop);
        guideBottomText = view.findViewById(R.id.tvGuideBottom);
        descriptionText = view.findViewById(R.id.tv_description);
        forceExitButton = view.findViewById(R.id.btnForceExit);
        captureButton = view.findViewById(R.id.btnCapture);
        listLayout = view.findViewById(R.id.btnList);
        nextLayout = view.findViewById(R.id.btnNext);
        repeatLayout = view.findViewById(R.id.btnRepeat);
        documentResultAnimation = view.findViewById(R.id.animationDocumentResult);
        View[] tradeMarks = {view.findViewById(R.id.llTradeMark), view.findViewById(R.id.llTradeMarkStop)};
        // As on the rear screen: custom colours only when both are negative (opaque ARGB), and the
        // trademark sizes with them.
        boolean customColours = SdkConfig.customLayout && SdkConfig.buttonColor < 0 && SdkConfig.textColor < 0;
        // For example 0xFF2196F3 is negative as an int; a colour whose top alpha bit is clear is
        // not, and leaves the default colours.
        if (customColours) {
            ((GradientDrawable) nextLayout.getBackground()).setColor(SdkConfig.buttonColor);
            ((TextView) view.findViewById(R.id.text)).setTextColor(SdkConfig.textColor);
            ((TextView) view.findViewById(R.id.textRepeat)).setTextColor(SdkConfig.textColor);
        }
        for (View tradeMark : tradeMarks) {
            if (customColours) {
                tradeMark.getLayoutParams().width = CheckUtil.dpToPx(SdkConfig.layoutWidth);
                tradeMark.getLayoutParams().height = CheckUtil.dpToPx(SdkConfig.layoutHeight);
            }
            // Both trademark views, one per state, are hidden or shown together; the image loads
            // only when shown, a custom layout is on and a URL is set.
            tradeMark.setVisibility(SdkConfig.hideTradeMark ? View.INVISIBLE : View.VISIBLE);
            if (!SdkConfig.hideTradeMark && SdkConfig.customLayout && !CheckUtil.isEmpty(SdkConfig.tradeMarkUrl)) {
                CheckUtil.loadTradeMark(tradeMark, getActivity(), SdkConfig.tradeMarkUrl);
            }
        }

        // All views must be bound before this, since showState touches each of them.
        showState(CaptureState.FRONT);
        view.findViewById(R.id.viewCameraFocus).setOnTouchListener(new FocusTouchListener(this));
        captureButton.setOnClickListener(new CaptureClickListener(this));
        forceExitButton.setOnClickListener(new ExitClickListener(this));
        nextLayout.setOnClickListener(v -> {
            // Presses while a picture is being handed on are ignored, as on repeat.
            if (!isBusy()) {
                // Disabled until the next picture, so one picture is handed on once.
                nextLayout.setEnabled(false);
                // The crop is saved under a fixed name, then both copies go to listener.
                FaceDetector.saveImage(getContext(), resultBitmap, "front_preview");
                listener.onCardFrontCaptured(originalBitmap, resultBitmap);
            }
        });
        repeatLayout.setOnClickListener(v -> {
            if (!isBusy()) {
                // Frees the kept copies before showing the camera guide again; next stays disabled
                // until a new picture arrives.
                recycleBitmaps();
                showState(CaptureState.FRONT);
            }
        });
        return view;
    }

    public final void showState(CaptureState newState) {
        displayState = newState;
        // Every control's visibility follows this one flag; next is enabled only in FRONT_STOP.
        boolean stopped = newState == CaptureState.FRONT_STOP;
        boolean military = SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue();
        nextLayout.setEnabled(stopped);
        forceExitButton.setVisibility(stopped ? View.GONE : View.VISIBLE);
        captureButton.setVisibility(stopped ? View.GONE : View.VISIBLE);
        listLayout.setVisibility(stopped ? View.VISIBLE : View.GONE);
        cameraResultLayout.setVisibility(stopped ? View.VISIBLE : View.GONE);
        // The guide texts are cleared in FRONT_STOP and filled again on return to FRONT.
        guideTopText.setText(stopped ? "" : html(getString(guideText())));
        guideBottomText.setText(stopped ? "" : html(getString(R.string.guide_for_capturing_id_card)));
        if (stopped) {
            // Only on entering FRONT_STOP does the animation play and the description change, with
            // the military text for a military card and the ID text for any other type.
            documentResultAnimation.playAnimation();
            descriptionText.setText(html(getString(military ? R.string.description_capturing_military_card
                    : R.string.description_capturing_id_card, getString(R.string.ekyc_front))));
        }
    }

    private static int guideText() {
        // documentType values other than 2, 3 and 4 get the default guide.
        switch (SdkConfig.documentType) {
            case 2:
                return R.string.str_trang_ho_chieu;
            case 3:
                return R.string.str_mat_truoc_cmt_quandoi;
            case 4:
                return R.string.str_mat_truoc_bang_lai_xe;
            default:
                return R.string.str_mat_truoc_cmt;
        }
    }

    private static CharSequence html(String text) {
        // From API 24 the overload with flags is used; older versions use the one-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(text);
    }

    /**
     * Keeps copies of the frame and its crop and shows them; the inputs are recycled. Does nothing
     * unless both are usable.
     */
    public void setCapturedImages(Bitmap original, Bitmap cropped) {
        // When CheckUtil finds either bitmap empty, nothing is kept and the inputs are not
        // recycled.
        if (CheckUtil.isAnyBitmapEmpty(original, cropped)) {
            return;
        }
        // The copies are taken before the inputs are recycled below.
        resultBitmap = cropped.copy(Bitmap.Config.ARGB_8888, false);
        originalBitmap = original.copy(Bitmap.Config.ARGB_8888, false);
        if (getActivity() != null) {
            // Runs at once when already on the UI thread, as from handOn; the runnable reads the
            // field, so it shows the copy.
            getActivity().runOnUiThread(() -> {
                showState(CaptureState.FRONT_STOP);
                capturedImage.setImageBitmap(resultBitmap);
            });
        }
        // The caller's bitmaps are recycled even when the activity is gone; the copies stay until
        // recycleBitmaps.
        original.recycle();
        cropped.recycle();
    }

    public final void recycleBitmaps() {
        // Recycles each kept copy that CheckUtil does not find empty, then clears both fields so a
        // second call does nothing.
        for (Bitmap bitmap : new Bitmap[]{originalBitmap, resultBitmap}) {
            if (!CheckUtil.isBitmapEmpty(bitmap)) {
                bitmap.recycle();
            }
        }
        originalBitmap = null;
        resultBitmap = null;
    }

    @Override
    public void onDestroy() {
        // The copies are freed when the screen goes, so listener must not go on using them.
        recycleBitmaps();
        super.onDestroy();
    }

    public enum CaptureState {FRONT, FRONT_STOP}

    public interface CaptureListener {
        void onCardFrontCaptured(Bitmap original, Bitmap cropped);
    }
}
