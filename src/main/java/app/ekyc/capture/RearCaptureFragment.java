/*
 * Shows the rear-side document capture screen in two states: REAR, with guide texts and the
 * capture button, and REAR_STOP, with the captured card, a result animation and repeat and next
 * buttons. setCapturedImages stores copies of the incoming bitmaps and switches to REAR_STOP on
 * the UI thread. Next saves the cropped copy as rear_preview and hands both copies to
 * captureCallback, while repeat recycles them and returns to REAR. The fragment owns the copies
 * and recycles them on repeat and in onDestroy, and captureCallback must be set before next is
 * tapped.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;
import ekyc.face.core.detector.FaceDetector;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

public class RearCaptureFragment extends BaseFragment {

    /**
     * Follows the last showState call; it starts at REAR to match the initial layout.
     */
    public CaptureState displayState = CaptureState.REAR;
    public RelativeLayout cameraResultLayout;
    public ImageView capturedImage;
    public LinearLayout guideLayout;
    public TextView descriptionText;
    public LinearLayout tradeMarkLayout;
    public TextView guideImageText;
    public TextView topResultText;
    public LinearLayout repeatLayout;
    public LinearLayout cameraFocusLayout;
    public TextView guideTopText;
    public LinearLayout blendedLayout;
    public ImageButton captureButton;
    public LinearLayout listLayout;
    public LinearLayout nextLayout;
    public TextView repeatText;
    public TextView nextText;
    public LottieAnimationView documentResultAnimation;
    /**
     * The fragment's own copy of the detected card image, shown in capturedImage and passed to the
     * callback as the cropped bitmap.
     */
    public Bitmap resultBitmap;
    public TextView guideBottomText;
    /**
     * The fragment's own copy of the full camera picture, passed to the callback as the original.
     */
    public Bitmap originalBitmap;
    /**
     * Dereferenced on next without a null check, so it must be set before next is tapped.
     */
    public CaptureCallback captureCallback;
    public Button forceExitButton;
    public LinearLayout tradeMarkStopLayout;
    public ImageButton switchCameraButton;

    public static RearCaptureFragment newInstance() {
        Bundle args = new Bundle();
        RearCaptureFragment fragment = new RearCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_rear, container, false);
        fragmentType = SDKEnum.UIFragmentEnum.REAR.getValue();
        blendedLayout = view.findViewById(R.id.blendedLayout);
        cameraFocusLayout = view.findViewById(R.id.viewCameraFocus);
        guideImageText = view.findViewById(R.id.tvGuildImage);
        guideLayout = view.findViewById(R.id.guideLayout);
        guideTopText = view.findViewById(R.id.tvGuideTop);
        forceExitButton = view.findViewById(R.id.btnForceExit);
        guideBottomText = view.findViewById(R.id.tvGuideBottom);
        captureButton = view.findViewById(R.id.btnCapture);
        switchCameraButton = view.findViewById(R.id.btnSwitchCamera);
        tradeMarkLayout = view.findViewById(R.id.llTradeMark);
        listLayout = view.findViewById(R.id.btnList);
        documentResultAnimation = view.findViewById(R.id.animationDocumentResult);
        // bringToFront draws the animation above its siblings in the same parent.
        documentResultAnimation.bringToFront();
        cameraResultLayout = view.findViewById(R.id.viewCameraResult);
        topResultText = view.findViewById(R.id.tvTopResult);
        // The top result text stays hidden until REAR_STOP shows it.
        topResultText.setVisibility(View.GONE);
        repeatLayout = view.findViewById(R.id.btnRepeat);
        capturedImage = view.findViewById(R.id.imgCaptured);
        descriptionText = view.findViewById(R.id.tv_description);
        nextLayout = view.findViewById(R.id.btnNext);
        repeatText = view.findViewById(R.id.textRepeat);
        nextText = view.findViewById(R.id.text);
        tradeMarkStopLayout = view.findViewById(R.id.llTradeMarkStop);
        // Custom colours and trademark sizes apply only when both buttonColor and textColor are
        // negative, as every ARGB int with alpha 0x80 or more is; if either is 0 or above, nothing
        // here changes, the trademark sizes included.
        if (SdkConfig.customLayout) {
            if(SdkConfig.buttonColor >= 0 || SdkConfig.textColor >= 0){
            }else{
                // The cast needs the next button background to be a GradientDrawable, or it throws
                // ClassCastException.
                GradientDrawable drawableLeft = (GradientDrawable) nextLayout.getBackground();
                drawableLeft.setColor(SdkConfig.buttonColor);

                nextText.setTextColor(SdkConfig.textColor);
                repeatText.setTextColor(SdkConfig.textColor);

                tradeMarkLayout.getLayoutParams().width = (CheckUtil.dpToPx(SdkConfig.layoutWidth));
                tradeMarkLayout.getLayoutParams().height = (CheckUtil.dpToPx(SdkConfig.layoutHeight));

                tradeMarkStopLayout.getLayoutParams().width = (CheckUtil.dpToPx(SdkConfig.layoutWidth));
                tradeMarkStopLayout.getLayoutParams().height = (CheckUtil.dpToPx(SdkConfig.layoutHeight));
            }
        }

        // Both trademark areas follow the same setting; INVISIBLE keeps their space in the layout.
        if (!SdkConfig.hideTradeMark) {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            tradeMarkStopLayout.setVisibility(View.VISIBLE);
            if (SdkConfig.customLayout && !CheckUtil.isEmpty(SdkConfig.tradeMarkUrl)) {
                CheckUtil.loadTradeMark(tradeMarkLayout, getActivity(), SdkConfig.tradeMarkUrl);
                CheckUtil.loadTradeMark(tradeMarkStopLayout, getActivity(), SdkConfig.tradeMarkUrl);
            }
        } else {
            tradeMarkLayout.setVisibility(View.INVISIBLE);
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        }

        // Sets the starting state before any listener is attached.
        showState(CaptureState.REAR);
        // The focus, capture and exit handlers each receive this fragment.
        cameraFocusLayout.setOnTouchListener(new FocusTouchListener(this));
        captureButton.setOnClickListener(new CaptureClickListener(this));
        forceExitButton.setOnClickListener(new ExitClickListener(this));
        nextLayout.setOnClickListener(clickListener);
        repeatLayout.setOnClickListener(clickListener);
        return view;
    }

    /**
     * Next and repeat share this handler; taps are dropped while isBusy() returns true.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isBusy()) {
                return;
            }
            int id = v.getId();
            if (id == R.id.btnNext) {
                // Disabling next before the save and the callback stops a second tap from sending
                // the same capture twice; only showState(REAR_STOP) enables it again.
                nextLayout.setEnabled(false);
                FaceDetector.saveImage(RearCaptureFragment.this.getContext(), resultBitmap, "rear_preview");
                // The same bitmap objects stay in the fields, so a later repeat or onDestroy
                // recycles what the callback received.
                captureCallback.onCapture(originalBitmap, resultBitmap);
            } else if (id == R.id.btnRepeat) {
                // Recycles the copies first so REAR starts with no stored capture.
                recycleBitmaps();
                showState(CaptureState.REAR);
            }
        }
    };

    /**
     * Records the state, then applies its views: REAR shows live-capture guidance and keeps next
     * disabled, and REAR_STOP shows the result and enables next.
     */
    public final void showState(CaptureState newState) {
        displayState = newState;
        switch (displayState) {
            case REAR:
                nextLayout.setEnabled(false);
                guideImageText.setText(getString(R.string.str_mat_sau));
                guideTopText.setText("");
                forceExitButton.setVisibility(View.VISIBLE);
                // Document types other than identity card and military card leave the bottom guide
                // as it was and the top guide empty.
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {//id card
                    // FROM_HTML_MODE_COMPACT needs API 24, so older devices use the one-argument
                    // fromHtml.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt)));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt), Html.FROM_HTML_MODE_COMPACT));
                    }

                } else {
                    if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {//military card
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                            guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt_quandoi)));
                        } else {
                            guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                            guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt_quandoi), Html.FROM_HTML_MODE_COMPACT));
                        }
                    }
                }
                captureButton.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
                cameraResultLayout.setVisibility(View.GONE);
                break;
            case REAR_STOP:
                nextLayout.setEnabled(true);
                // The result animation plays again on each entry into REAR_STOP.
                documentResultAnimation.playAnimation();
                blendedLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.GONE);
                guideTopText.setText("");
                guideBottomText.setText("");
                forceExitButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {//id card
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // The description string is formatted with the rear-side label as its
                        // argument.
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_id_card, getString(R.string.ekyc_rear))));
                    } else {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_id_card, getString(R.string.ekyc_rear)), Html.FROM_HTML_MODE_COMPACT));
                    }
                } else {
                    if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {//military card
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_military_card, getString(R.string.ekyc_rear))));
                        } else {
                            descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_military_card, getString(R.string.ekyc_rear)), Html.FROM_HTML_MODE_COMPACT));
                        }
                    }
                }
                // The same API 24 split as above, here for the repeat label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
                }
                topResultText.setVisibility(View.VISIBLE);
                capturedImage.setVisibility(View.VISIBLE);
                cameraResultLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Does nothing unless CheckUtil.isAnyBitmapEmpty accepts both bitmaps. The inputs are recycled
     * before returning, so callers must not use them afterwards.
     */
    public void setCapturedImages(Bitmap bitmapOrg, Bitmap bitmapDetect) {
        if(CheckUtil.isAnyBitmapEmpty(bitmapOrg,bitmapDetect)){
            return;
        }
        // Copies into immutable ARGB_8888 bitmaps so the fragment keeps its own images after the
        // inputs are recycled below.
        resultBitmap = bitmapDetect.copy(Bitmap.Config.ARGB_8888, false);
        originalBitmap = bitmapOrg.copy(Bitmap.Config.ARGB_8888, false);
        // Without an activity the copies are kept, but the screen stays in its current state.
        if (getActivity() != null) {
            // View changes go through runOnUiThread, so callers may be on another thread; the
            // runnable reads only the copies, never the recycled inputs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showState(CaptureState.REAR_STOP);
                    capturedImage.setImageBitmap(resultBitmap);
                }
            });
        }
        bitmapOrg.recycle();
        bitmapDetect.recycle();
    }

    /**
     * Recycles only bitmaps that CheckUtil.isBitmapEmpty does not reject, and clears each field after
     * recycling.
     */
    public final void recycleBitmaps() {
        if (!CheckUtil.isBitmapEmpty(originalBitmap)) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (!CheckUtil.isBitmapEmpty(resultBitmap)) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // Recycles the copies before the fragment is torn down.
        recycleBitmaps();
        super.onDestroy();
    }

    public enum CaptureState {REAR, REAR_STOP}

    public interface CaptureCallback {
        /**
         * As called from the next button: original is the camera's picture, cropped the card
         * detected in it.
         */
        void onCapture(Bitmap original, Bitmap cropped);
    }

}
