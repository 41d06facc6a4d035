/*
 * Runs a guided head-turn portrait capture. A background task reads camera frames, crops each one
 * to the shared crop region and detects a face, then checks that the face box is stable and that
 * the pose matches the current guide direction. A match starts a ring animation on the UI thread,
 * and when that animation ends its listener moves the task on to the next direction or marks it
 * finished: right, then left, then straight in three-angle mode, or right then straight in
 * two-angle mode. In the straight stage, once the ring reaches 85 the task asks the host's camera
 * for a picture, and setCapturedBitmap then switches the screen to the result state, where the
 * user can continue or repeat. setState(PORTRAIT) needs a looper thread and starts the task one
 * second later, and a resume after a pause restarts it.
 */
package app.ekyc.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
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

import com.airbnb.lottie.LottieAnimationView;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import ekyc.face.core.detector.FaceDetector;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import app.ekyc.model.face.FaceResult;
import app.ekyc.model.face.TurnDirection;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * A fragment that shows the guides and the progress ring, runs the scanning task for the
 * configured face mode and passes the captured bitmap to captureListener. Its widget fields are
 * bound in onCreateView, so setState, showGuide and the tasks can only run after the view has been
 * created.
 */
@SuppressLint("NewApi")
public class PortraitFragment extends BaseFragment {
    /**
     * Scanning task used when multiFaceMode is not TWO_ANGLES. cancelTask and startTask touch only
     * the task that matches the current mode.
     */
    public LeftRightTurnTask turnTask;
    /**
     * Scanning task used in TWO_ANGLES mode.
     */
    public StraightTurnTask straightTask;
    /**
     * PORTRAIT while scanning and PORTRAIT_STOP while the captured result is shown. onResume
     * restarts scanning only in PORTRAIT.
     */
    public PortraitState state = PortraitState.PORTRAIT;

    public CircleProgressBar progressBar;
    /**
     * The latest camera frame. In the camera2 path a UI-thread runnable writes it while the
     * background task polls it, and volatile makes that write visible to the polling loop. The
     * task sets it to null before asking for each frame.
     */
    public volatile Bitmap liveBitmap = null;
    /**
     * The bitmap passed to captureListener on Next. It is recycled on Repeat and in onDestroy.
     */
    public Bitmap portraitBitmap;
    /**
     * An ARGB_8888 copy of the captured frame. It is shown in the circle, saved on Next, and
     * recycled on Repeat and in onDestroy.
     */
    public Bitmap previewBitmap;
    public boolean busy = false;
    /**
     * These three flags record which arrow guide showGuide last set up. While a flag is set,
     * another showGuide call for the same direction only updates the text and images and leaves
     * the running arrow animation alone. A left or right guide clears straightShown, and the
     * straight guide clears both turn flags.
     */
    public boolean turnedRight = false;
    public boolean turnedLeft = false;
    public boolean straightShown = false;

    public ImageView faceImage, faceSupportImage, supportDot;
    public TextView topGuideText, bottomGuideText, supportText, descriptionText, nextText, repeatText;
    public LinearLayout guideLayout, nextLayout, repeatLayout, listLayout, tradeMarkLayout, blendLayout, tradeMarkStopLayout;
    public Button exitButton;
    public LottieAnimationView supportAnim, faceLeftAnim, faceRightAnim, scanAnim;
    public ImageView faceStraightImage;
    public ImageView bottomBackgroundImage;
    public ImageButton switchCameraButton;
    public RelativeLayout bottomBackgroundLayout, cameraResultLayout;
    public CircleImageView capturedCircleImage;

    public StandardPortraitFragment.CaptureCallback captureListener;
    public StandardPortraitFragment.CompleteCallback completeListener;
    /**
     * Cleared in onPause and set again in onDestroy. onResume reads it to tell a resume after a
     * pause apart from the first resume.
     */
    public boolean resumeEnabled = true;


    /**
     * Handles Next and Repeat. Next disables itself so further taps are ignored, saves the preview
     * copy and passes portraitBitmap to captureListener. Repeat zeroes the ring, recycles both
     * bitmaps, puts up the turn-right guide and returns to PORTRAIT, which restarts scanning after
     * its one-second delay.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are dropped while isBusy() returns true.
            if (isBusy()) return;
            int id = v.getId();
            if (id == R.id.btnNext) {
                supportAnim.cancelAnimation();
                nextLayout.setEnabled(false);
                FaceDetector.saveImage(getContext(), previewBitmap, "portrait_preview");
                if (captureListener != null) {
                    captureListener.onCaptured(portraitBitmap, null, null);
                }

            } else if (id == R.id.btnRepeat) {
                if (progressBar != null) progressBar.setProgress(0);
                recycleBitmaps();
                showGuide(PortraitFragment.this, 2);
                setState(PortraitState.PORTRAIT);
            }
        }
    };


    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static PortraitFragment newInstance() {
        Bundle args = new Bundle();
        PortraitFragment fragment = new PortraitFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Inflates the layout, binds every widget field, applies the optional custom colors, sizes and
     * trademark, enters PORTRAIT and wires the click listeners. All binding must come before
     * setState, because setState writes to most of these views.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_portrait_advan, container, false);
        fragmentType = SDKEnum.UIFragmentEnum.PORTRAIT.getValue();
        blendLayout = (LinearLayout) view.findViewById(R.id.blendedLayoutForPortrait);
        progressBar = (CircleProgressBar) view.findViewById(R.id.mLineProgressBar);
        // The ring starts at -90 degrees (the top) in two-angle mode and at -30 degrees otherwise.
        if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue())
            progressBar.setStartDegree(-90);
        else progressBar.setStartDegree(-30);

        faceImage = (ImageView) view.findViewById(R.id.imgFace);
        guideLayout = (LinearLayout) view.findViewById(R.id.guideLayout);
        topGuideText = (TextView) view.findViewById(R.id.tvGuideTop);
        exitButton = (Button) view.findViewById(R.id.btnForceExit);

        faceSupportImage = (ImageView) view.findViewById(R.id.imgFaceSupport);
        // The scan animation, the support animation and the Next button are brought to the front
        // so they draw over their sibling views.
        supportAnim = (LottieAnimationView) view.findViewById(R.id.animationSupportFace);
        supportAnim.bringToFront();
        scanAnim = (LottieAnimationView) view.findViewById(R.id.animationScanPortrait);
        scanAnim.bringToFront();
        faceLeftAnim = (LottieAnimationView) view.findViewById(R.id.imgFaceLeft);
        faceRightAnim = (LottieAnimationView) view.findViewById(R.id.imgFaceRight);
        faceStraightImage = (ImageView) view.findViewById(R.id.imgFaceStraight);

        supportDot = (ImageView) view.findViewById(R.id.imgSupportDot);
        bottomGuideText = (TextView) view.findViewById(R.id.tvGuideBottom);
        switchCameraButton = (ImageButton) view.findViewById(R.id.btnSwitchCamera);
        listLayout = (LinearLayout) view.findViewById(R.id.btnList);
        tradeMarkLayout = (LinearLayout) view.findViewById(R.id.llTradeMark);
        supportText = (TextView) view.findViewById(R.id.tvShowDialogSupport);
        bottomBackgroundImage = (ImageView) view.findViewById(R.id.imgBottomBackground);
        bottomBackgroundLayout = (RelativeLayout) view.findViewById(R.id.rlBottomBackground);

        // Below Android N the bottom background image is hidden and its layout is made
        // transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            bottomBackgroundImage.setVisibility(View.GONE);
            bottomBackgroundLayout.setBackgroundResource(R.color.transparent);
        }

        cameraResultLayout = (RelativeLayout) view.findViewById(R.id.viewCameraResult);
        repeatLayout = (LinearLayout) view.findViewById(R.id.btnRepeat);
        capturedCircleImage = (CircleImageView) view.findViewById(R.id.imgCapturedCircle);
        descriptionText = (TextView) view.findViewById(R.id.tv_description);
        nextLayout = (LinearLayout) view.findViewById(R.id.btnNext);
        nextLayout.bringToFront();
        nextText = (TextView) view.findViewById(R.id.text);
        repeatText = (TextView) view.findViewById(R.id.textRepeat);
        tradeMarkStopLayout = (LinearLayout) view.findViewById(R.id.llTradeMarkStop);
        // Custom colors are applied only when both values are negative ints. As packed ARGB ints
        // this holds for any color whose alpha is 0x80 or more, for example 0xFF2196F3. The cast
        // needs the Next button's background to be a GradientDrawable. The trademark layouts'
        // sizes are converted from dp to pixels.
        if (SdkConfig.customLayout) {
            if ((SdkConfig.buttonColor < 0) && (SdkConfig.textColor < 0)) {
                GradientDrawable shape = (GradientDrawable) nextLayout.getBackground();
                shape.setColor(SdkConfig.buttonColor);
                nextText.setTextColor(SdkConfig.textColor);
                repeatText.setTextColor(SdkConfig.textColor);
                tradeMarkLayout.getLayoutParams().width = CheckUtil.dpToPx(SdkConfig.layoutWidth);
                tradeMarkLayout.getLayoutParams().height = CheckUtil.dpToPx(SdkConfig.layoutHeight);
                tradeMarkStopLayout.getLayoutParams().width = CheckUtil.dpToPx(SdkConfig.layoutWidth);
                tradeMarkStopLayout.getLayoutParams().height = CheckUtil.dpToPx(SdkConfig.layoutHeight);
            }
        }
        // Both trademark layouts start visible unless the config hides them, and setState then
        // shows only the one for the current state. A trademark image is loaded from a URL only in
        // custom layout mode with a non-empty URL.
        if (!SdkConfig.hideTradeMark) {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            tradeMarkStopLayout.setVisibility(View.VISIBLE);

            if (SdkConfig.customLayout) {
                if (!CheckUtil.isEmpty(SdkConfig.tradeMarkUrl)) {
                    CheckUtil.loadTradeMark(tradeMarkLayout, getActivity(), SdkConfig.tradeMarkUrl);
                    CheckUtil.loadTradeMark(tradeMarkStopLayout, getActivity(), SdkConfig.tradeMarkUrl);
                }
            }
        } else {
            tradeMarkLayout.setVisibility(View.INVISIBLE);
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        }

        // Entering PORTRAIT here schedules the first scanning task one second later.
        setState(PortraitState.PORTRAIT);
        exitButton.setOnClickListener(new ForceExitClickListener(this));
        supportText.setOnClickListener(new SupportDialogClickListener(this));
        switchCameraButton.setOnClickListener(new SwitchCameraClickListener(this));

        nextLayout.setOnClickListener(clickListener);
        repeatLayout.setOnClickListener(clickListener);
        return view;
    }

    /**
     * Sets the bottom guide text and the face images for a direction: 1 for left, 2 for right, and
     * any other value for straight. The arrow animation is restarted only when the matching flag
     * shows it is not already up. Any exception is printed and swallowed. Because turnDir is
     * unboxed, a null argument throws inside the try and is swallowed too.
     */
    public static void showGuide(PortraitFragment fragment, Integer turnDir) {
        try {
            if (turnDir == 1) {
                // Html.fromHtml with a mode flag exists from Android N, and older versions use the
                // one-argument form. The same split recurs for every HTML string in this class.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fragment.bottomGuideText.setText(
                            Html.fromHtml(
                                    fragment.getString(R.string.guide_for_capturing_portrain, fragment.getString(R.string.turn_left)),
                                    Html.FROM_HTML_MODE_COMPACT
                            )
                    );
                } else {
                    fragment.bottomGuideText.setText(
                            Html.fromHtml(fragment.getString(R.string.guide_for_capturing_portrain, fragment.getString(R.string.turn_left)))
                    );
                }

                // Only the left face animation stays visible, and the arrow animation is swapped
                // to the left arrow.
                if (!fragment.turnedLeft) {
                    fragment.faceLeftAnim.setVisibility(View.VISIBLE);
                    fragment.faceRightAnim.setVisibility(View.INVISIBLE);
                    fragment.faceStraightImage.setVisibility(View.GONE);
                    fragment.supportAnim.cancelAnimation();
                    fragment.supportAnim.setAnimation(R.raw.ekyc_arrow_left);
                    fragment.supportAnim.playAnimation();
                }
                // The left support image is the same in both modes, unlike the right and straight
                // ones.
                fragment.faceSupportImage.setImageResource(R.drawable.img_face_support_left_v3);
                fragment.faceImage.setImageResource(R.drawable.ic_trai);
                fragment.turnedLeft = true;
                fragment.turnedRight = false;
            } else if (turnDir == 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fragment.bottomGuideText.setText(
                            Html.fromHtml(
                                    fragment.getString(R.string.guide_for_capturing_portrain, fragment.getString(R.string.turn_right)),
                                    Html.FROM_HTML_MODE_COMPACT
                            )
                    );
                } else {
                    fragment.bottomGuideText.setText(
                            Html.fromHtml(fragment.getString(R.string.guide_for_capturing_portrain, fragment.getString(R.string.turn_right)))
                    );
                }

                if (!fragment.turnedRight) {
                    fragment.faceLeftAnim.setVisibility(View.INVISIBLE);
                    fragment.faceRightAnim.setVisibility(View.VISIBLE);
                    fragment.faceStraightImage.setVisibility(View.GONE);
                    fragment.supportAnim.cancelAnimation();
                    fragment.supportAnim.setAnimation(R.raw.ekyc_arrow_right);
                    fragment.supportAnim.playAnimation();
                }

                // Two-angle mode uses the v2 support images and the other mode uses v3.
                if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue())
                    fragment.faceSupportImage.setImageResource(R.drawable.img_face_support_right_v2);
                else
                    fragment.faceSupportImage.setImageResource(R.drawable.img_face_support_right_v3);
                fragment.faceImage.setImageResource(R.drawable.ic_phai);
                fragment.turnedLeft = false;
                fragment.turnedRight = true;

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fragment.bottomGuideText.setText(
                            Html.fromHtml(
                                    fragment.getString(R.string.guide_for_capturing_portrain, fragment.getString(R.string.show_central)),
                                    Html.FROM_HTML_MODE_COMPACT
                            )
                    );
                } else {
                    fragment.bottomGuideText.setText(
                            Html.fromHtml(fragment.getString(R.string.guide_for_capturing_portrain, fragment.getString(R.string.show_central)))
                    );
                }

                if (!fragment.straightShown) {
                    fragment.faceLeftAnim.setVisibility(View.GONE);
                    fragment.faceRightAnim.setVisibility(View.GONE);
                    fragment.faceStraightImage.setVisibility(View.VISIBLE);
                    fragment.supportAnim.cancelAnimation();
                    fragment.supportAnim.setAnimation(R.raw.ekyc_arrow_straight);
                    fragment.supportAnim.playAnimation();
                }
                if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue())
                    fragment.faceSupportImage.setImageResource(R.drawable.img_face_support_straight_v2);
                else
                    fragment.faceSupportImage.setImageResource(R.drawable.img_face_support_straight_v3);

                fragment.faceImage.setImageResource(R.drawable.ic_giua);
                fragment.turnedLeft = false;
                fragment.turnedRight = false;
                // The straight branch returns here, so straightShown stays true. Both turn
                // branches fall through and clear it below, so the next straight guide restarts
                // its animation.
                fragment.straightShown = true;
                return;
            }
            fragment.straightShown = false;


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Switches the screen between scanning and the result. PORTRAIT resets the widgets to the
     * guide layout, cancels the current task and schedules a new one. PORTRAIT_STOP stops the
     * capture, hides the guides and shows the captured circle with Next and Repeat. Next is
     * disabled while scanning and enabled on the result screen.
     */
    public final void setState(PortraitState state) {
        this.state = state;
        switch (this.state) {
            case PORTRAIT:
                nextLayout.setEnabled(false);
                faceSupportImage.setVisibility(View.VISIBLE);
                if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue())
                    faceSupportImage.setImageResource(R.drawable.img_face_support_right_v2);
                else
                    faceSupportImage.setImageResource(R.drawable.img_face_support_right_v3);

                startCapture();
                exitButton.setVisibility(View.VISIBLE);
                topGuideText.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    topGuideText.setText(Html.fromHtml(getString(R.string.str_anh_chan_dung), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    topGuideText.setText(Html.fromHtml(getString(R.string.str_anh_chan_dung)));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    supportText.setText(Html.fromHtml(getString(R.string.ekyc_support), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    supportText.setText(Html.fromHtml(getString(R.string.ekyc_support)));
                }
                // With the trademark enabled, the scanning screen shows tradeMarkLayout and the
                // result screen shows tradeMarkStopLayout.
                if (!SdkConfig.hideTradeMark) {
                    tradeMarkLayout.setVisibility(View.VISIBLE);
                    tradeMarkStopLayout.setVisibility(View.INVISIBLE);
                }

                blendLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);

                if (!SdkConfig.switchCameraEnabled) {
                    switchCameraButton.setVisibility(View.GONE);
                } else {
                    switchCameraButton.setVisibility(View.VISIBLE);
                }
                supportAnim.setVisibility(View.VISIBLE);
                supportDot.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                cameraResultLayout.setVisibility(View.GONE);
                if (!SdkConfig.supportEnabled) {
                    supportText.setVisibility(View.GONE);
                } else {
                    supportText.setVisibility(View.VISIBLE);
                }
                // Cancelling here makes a task left over from an earlier scan stop before the
                // delayed start below.
                cancelTask();

                // Detection restarts one second after any running task has been canceled, and a
                // task that a resume started in that second is canceled too. new Handler() binds
                // to the looper of the calling thread, so setState needs a thread with a looper.
                // Every call shown here runs on the UI thread.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                startTask();
                            }
                        },
                        1000
                );
                break;

            // Reached from setCapturedBitmap once a picture has been handed in.
            case PORTRAIT_STOP:
                nextLayout.setEnabled(true);
                faceSupportImage.setVisibility(View.GONE);
                stopCapture();
                bottomGuideText.setText("");
                supportText.setVisibility(View.GONE);
                switchCameraButton.setVisibility(View.GONE);
                supportAnim.setVisibility(View.GONE);
                exitButton.setVisibility(View.GONE);
                topGuideText.setVisibility(View.GONE);
                supportDot.setVisibility(View.GONE);
                scanAnim.playAnimation();
                ((TextView) nextLayout.findViewById(R.id.text)).setText(R.string.ekyc_complete);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    descriptionText.setText(Html.fromHtml(getString(R.string.portrait_description), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    descriptionText.setText(Html.fromHtml(getString(R.string.portrait_description)));
                }
                listLayout.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
                }

                if (!SdkConfig.hideTradeMark) {
                    tradeMarkLayout.setVisibility(View.INVISIBLE);
                    tradeMarkStopLayout.setVisibility(View.VISIBLE);
                }
                capturedCircleImage.setVisibility(View.VISIBLE);
                cameraResultLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Receives the captured picture. It keeps an immutable ARGB_8888 copy as previewBitmap, posts
     * the switch to PORTRAIT_STOP to the UI thread and then recycles the input at once. The copy
     * is what lets the posted runnable still show the image after that recycle. An empty bitmap is
     * ignored. With no activity the copy is kept but the screen does not change.
     */
    public void setCapturedBitmap(final Bitmap bitmap) {
        if (CheckUtil.isBitmapEmpty(bitmap)) return;
        previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nextLayout.setEnabled(true);
                    setState(PortraitState.PORTRAIT_STOP);
                    capturedCircleImage.setImageBitmap(previewBitmap);
                }
            });
        }
        bitmap.recycle();
    }

    /**
     * Cancels the current mode's task if it has not finished. cancel(true) also interrupts its
     * thread, and the scanning loops end at their next isCancelled check. A task of the other mode
     * is left alone.
     */
    public final void cancelTask() {
        if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue()) {
            if (this.straightTask != null) {
                if (this.straightTask.getStatus() != AsyncTask.Status.FINISHED)
                    this.straightTask.cancel(true);
            }
        } else {
            if (this.turnTask != null) {
                if (this.turnTask.getStatus() != AsyncTask.Status.FINISHED)
                    this.turnTask.cancel(true);
            }
        }

    }

    /** Cancels any task still scanning first, so only one task scans at a time. */
    public final void startTask() {
        cancelTask();
        // The two-angle task runs right then straight, and the other task runs right, left, then
        // straight. execute() runs onPreExecute, which resets the task's guide state, on this
        // thread before scanning starts.
        if (SdkConfig.multiFaceMode == SDKEnum.MultiFaceAuthenEnum.TWO_ANGLES.getValue()) {
            this.straightTask = new StraightTurnTask();
            this.straightTask.execute();
        } else {
            this.turnTask = new LeftRightTurnTask();
            this.turnTask.execute();
        }

    }

    /**
     * Recycles portraitBitmap and previewBitmap if they hold pixels. The fields keep their
     * references, so a recycled bitmap stays in them until it is replaced.
     */
    public final void recycleBitmaps() {
        if (!CheckUtil.isBitmapEmpty(portraitBitmap)) {
            portraitBitmap.recycle();
        }
        if (!CheckUtil.isBitmapEmpty(previewBitmap)) {
            previewBitmap.recycle();
        }
    }

    /**
     * Two-angle scan. The user turns right, which fills the ring from 0 to 50, then faces
     * straight, which fills it from 50 to 100. The picture is requested once the ring reaches 85
     * while the straight pose matches. Progress messages carry each step to the UI thread.
     */
    public class StraightTurnTask extends AsyncTask<Void, String, Void> {

        /**
         * Set by the straight stage's animator listener when the ring reaches 100. The scan loop
         * ends once this flag and captured are both true.
         */
        public boolean finished = false;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Log.d("IDG_PortraitAdvan", "onPreExecute");
            // reset runs on the thread that called execute, before doInBackground, so guideMode is
            // already TURN_RIGHT when the first frame arrives.
            reset();
        }

        @SuppressLint("WrongThread")
        @Override
        public Void doInBackground(Void... arg0) {
            Log.d("IDG_PortraitAdvan", "live face start");
            // The loop ends when finished and captured are both true, or on cancel. While busy is set,
            // frames are skipped.
            while (!isCancelled()) {
                if (finished && captured)
                    break;
                if (!captured) {
                    if (busy) continue;
                    // Cleared so that the wait below ends only on a frame read during this pass.
                    liveBitmap = null;
                    if (getHostActivity() != null) {
                        // In direct mode the camera1 preview frame is read on this thread.
                        // Otherwise the frame is read on the UI thread and this thread waits for
                        // it.
                        if (CheckUtil.isDirectMode()) {
                            if ((getHostActivity() != null) && (getHostActivity().camera1Fragment != null))
                                liveBitmap = getHostActivity().camera1Fragment.getPreviewBitmap();
                        } else {
                            getHostActivity().runOnUiThread(new StraightFrameRunnable(this));
                        }
                    } else {
                        // Without a host activity there is no camera, so the task cancels itself.
                        cancel(true);
                    }

                    if (CheckUtil.isDirectMode()) {
                        if (liveBitmap == null) {
                            // If direct mode yields no preview frame, the task is cancelled. The
                            // crop check below then skips to the loop test, which ends the loop.
                            cancel(true);
                        }
                    } else {
                        // Busy-waits until the UI-thread runnable stores a frame or the task is
                        // cancelled.
                        while (liveBitmap == null && !isCancelled()) {
                        }
                    }

                    // A crop width of zero means no crop region is set yet, so the frame is
                    // skipped without detection. A cancelled task has no frame to crop, and ends.
                    if (BaseSdkActivity.cropRegion[0] == 0 || isCancelled()) continue;
                    // Clamps the crop to the frame and writes the result back to the shared
                    // region. A width wider than the frame becomes the frame width, and a bottom
                    // edge below the frame, or not below the top edge, becomes the frame height.
                    // For a 720x1280 frame and a region of width 800, top 200 and bottom 1400, the
                    // crop becomes 720 wide and 1080 tall, starting at y=200.
                    if ((liveBitmap != null) && ((liveBitmap.getWidth() < BaseSdkActivity.cropRegion[0]) || (BaseSdkActivity.cropRegion[0] <= 0))) {
                        BaseSdkActivity.cropRegion[0] = liveBitmap.getWidth();
                    }
                    if ((liveBitmap != null) && ((liveBitmap.getHeight() < BaseSdkActivity.cropRegion[3]) || (BaseSdkActivity.cropRegion[3] <= BaseSdkActivity.cropRegion[2]))) {
                        BaseSdkActivity.cropRegion[3] = liveBitmap.getHeight();
                    }
                    Bitmap faceCrop = Bitmap.createBitmap(liveBitmap, 0, BaseSdkActivity.cropRegion[2], BaseSdkActivity.cropRegion[0],
                            BaseSdkActivity.cropRegion[3] - BaseSdkActivity.cropRegion[2]);
                    FaceResult faceResult = FaceDetector.detect(faceCrop);
                    // The crop is recycled right after detection, since only the returned result
                    // is used.
                    faceCrop.recycle();

                    boolean unstable = false;

                    // the face box must stay stable (IoU > 0.5) against the last three boxes
                    if (faceResult != null) {
                        int[] currentRect = faceResult.getBox();
                        // The code treats boxes as inclusive corners {x1, y1, x2, y2}, hence the
                        // +1 in each size. For a last box {0,0,99,99} and a current box
                        // {10,0,109,99}, the intersection is 90x100=9000, each area is 10000, the
                        // union is 11000 and the IoU is about 0.82, so the box counts as stable.
                        // With an empty list minIoU stays 1 and the box is accepted.
                        float minIoU = 1;
                        for (int i = 0; i < faceRects.size(); i++) {
                            int[] lastRect = faceRects.get(i);
                            //intersection
                            int ix1 = Math.max(lastRect[0], currentRect[0]);
                            int ix2 = Math.min(lastRect[2], currentRect[2]);
                            int iy1 = Math.max(lastRect[1], currentRect[1]);
                            int iy2 = Math.min(lastRect[3], currentRect[3]);
                            int width = Math.max(0, ix2 - ix1 + 1);
                            int height = Math.max(0, iy2 - iy1 + 1);
                            int intersection = width * height;
                            //union
                            int area1 = (lastRect[2] - lastRect[0] + 1) * (lastRect[3] - lastRect[1] + 1);
                            int area2 = (currentRect[2] - currentRect[0] + 1) * (currentRect[3] - currentRect[1] + 1);
                            int union = area1 + area2 - intersection;
                            //iou
                            float iou = (float) intersection / union;
                            if (iou < minIoU) minIoU = iou;
                        }
                        // A stable box joins the list, and the oldest box is dropped so at most
                        // three are kept. An unstable box clears the list, so the next detected
                        // box starts a fresh history.
                        if (minIoU > 0.5) {
                            if (faceRects.size() == 3) faceRects.remove(0);
                            faceRects.add(currentRect);
                        } else {
                            unstable = true;
                            faceRects.clear();
                        }
                    }

                    // An unstable box, no face, or a finished ring without a capture all send
                    // "reset". Once captured is set, frames are no longer processed here, so
                    // finished alone reaches this line only when the ring ended without a capture.
                    if (unstable || faceResult == null || finished) {
                        publishProgress("reset");
                        continue;
                    }
                    // FaceDetector.matches compares the detected face with the current guide
                    // direction.
                    matched = FaceDetector.matches(faceResult, guideMode);

                    if (matched) {
                        // The capture is requested once, on the first match in the straight stage
                        // whose ring value is at least 85. In two-angle mode the straight ring
                        // runs from 50 to 100 in 2000 ms, so it reaches 85 after about 1400 ms.
                        if (!captured && guideMode == TurnDirection.STRAIGHT) {
                            if (progressBar.getProgress() >= 85) {
                                captured = true;
                                publishProgress("capture");
                            }
                        }
                        // Each stage starts its ring animation on its first match only.
                        // turnPrompted is cleared again when that animation ends and moves
                        // guideMode on.
                        if (!turnPrompted) {
                            if (guideMode == TurnDirection.TURN_RIGHT)
                                publishProgress("right");
                            else
                                publishProgress("straight");
                            turnPrompted = true;
                        }
                    }
                }
            }
            Log.d("IDG_PortraitAdvan", "live face end");
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        public void onProgressUpdate(String... msg) {
            super.onProgressUpdate(msg);
            if (msg[0].equals("reset")) {
                // With restartOnReset the whole scan goes back to the turn-right start. Otherwise
                // only the straight stage restarts, from 50 with the straight guide. A reset
                // during the right turn changes nothing, so the right ring keeps running.
                if (SdkConfig.restartOnReset) {
                    reset();
                } else {
                    if (guideMode == TurnDirection.STRAIGHT) {
                        faceRects = new ArrayList<>();
                        // Cancelling fires the stage listener's onAnimationCancel, so its end
                        // callback does not advance the stage.
                        if (animator != null) animator.cancel();
                        finished = false;
                        progressBar.setProgress(50);
                        showGuide(PortraitFragment.this, 0);
                        guideMode = TurnDirection.STRAIGHT;
                        captured = false;
                        turnPrompted = false;
                        matched = false;
                    }
                }
            } else if (msg[0].equals("right") || msg[0].equals("straight")) {
                // Two-angle stages: "right" fills 0 to 50 in 1000 ms and "straight" fills 50 to
                // 100 in 2000 ms. Both listeners get stage 0 and next mode STRAIGHT, so the end of
                // the right stage shows the straight guide and the end of the straight stage marks
                // the task finished.
                long duration = 2000;
                int start = 50, end = 100;
                if (msg[0].equals("right")) {
                    duration = 1000;
                    start = 0;
                    end = 50;
                }
                animator = ValueAnimator.ofInt(start, end);
                animator.addUpdateListener(new StraightProgressListener(this));
                animator.addListener(new StraightAnimatorListener(this, msg, 0, TurnDirection.STRAIGHT));
                animator.setDuration(duration);

                animator.start();

            } else if (msg[0].equals("capture")) {
                if (getHostActivity() != null) {
                    if (CheckUtil.isDirectMode()) {
                        getHostActivity().camera1Fragment.takePicture(true);
                    } else {
                        getHostActivity().camera2Fragment.capture(true);
                    }
                }
            }
        }

        /**
         * Returns the task to its start: an empty box history, the ring at 0, the turn-right guide
         * and all stage flags cleared. The running ring animator is cancelled first so its end
         * listener cannot move the stage on.
         */
        public final void reset() {
            faceRects = new ArrayList<>();
            if (animator != null) animator.cancel();
            finished = false;
            progressBar.setProgress(0);
            showGuide(PortraitFragment.this, 2);
            guideMode = TurnDirection.TURN_RIGHT;
            captured = false;
            turnPrompted = false;
            matched = false;
        }

        /**
         * The last stable face boxes, at most three.
         */
        public ArrayList<int[]> faceRects;
        /**
         * The running stage animation. It is replaced for each stage and cancelled on reset.
         */
        public ValueAnimator animator;
        /**
         * The direction the current frame must match.
         */
        public TurnDirection guideMode;
        /**
         * Set once the picture has been requested. The loop then stops reading frames and only
         * waits for finished.
         */
        public boolean captured = false;
        public boolean matched = false;
        /**
         * Set after a stage's animation has started, so later matches in the same stage do not
         * start it again.
         */
        public boolean turnPrompted = false;

    }

    /**
     * Three-angle scan: turn right (ring 0 to 34), turn left (34 to 67), then face straight (67 to
     * 100). The picture is requested once the ring reaches 85 in the straight stage. The scanning
     * loop follows StraightTurnTask step for step, apart from the left stage and the ring values.
     */
    public class LeftRightTurnTask extends AsyncTask<Void, String, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Log.d("IDG_PortraitAdvan", "onPreExecute");
            reset();
        }

        @SuppressLint("WrongThread")
        @Override
        public Void doInBackground(Void... arg0) {
            Log.d("IDG_PortraitAdvan", "live face start");
            while (!isCancelled()) {
                if (finished && captured)
                    break;
                if (!captured) {
                    if (busy) continue;
                    liveBitmap = null;
                    if (getHostActivity() != null) {
                        if (CheckUtil.isDirectMode()) {
                            if ((getHostActivity() != null) && (getHostActivity().camera1Fragment != null))
                                liveBitmap = getHostActivity().camera1Fragment.getPreviewBitmap();
                        } else {
                            getHostActivity().runOnUiThread(new TurnFrameRunnable(this));
                        }
                    } else {
                        cancel(true);
                    }

                    if (CheckUtil.isDirectMode()) {
                        if (liveBitmap == null) {
                            cancel(true);
                        }
                    } else {
                        // Busy-waits for the UI-thread frame, as in StraightTurnTask.
                        while (liveBitmap == null && !isCancelled()) {
                        }
                    }

                    // Same crop handling as in StraightTurnTask: skip while the width is 0 or once
                    // cancelled, then clamp to the frame and write the result back.
                    if (BaseSdkActivity.cropRegion[0] == 0 || isCancelled()) continue;
                    if ((liveBitmap != null) && ((liveBitmap.getWidth() < BaseSdkActivity.cropRegion[0]) || (BaseSdkActivity.cropRegion[0] <= 0))) {
                        BaseSdkActivity.cropRegion[0] = liveBitmap.getWidth();
                    }
                    if ((liveBitmap != null) && ((liveBitmap.getHeight() < BaseSdkActivity.cropRegion[3]) || (BaseSdkActivity.cropRegion[3] <= BaseSdkActivity.cropRegion[2]))) {
                        BaseSdkActivity.cropRegion[3] = liveBitmap.getHeight();
                    }
                    Bitmap faceCrop = Bitmap.createBitmap(liveBitmap, 0, BaseSdkActivity.cropRegion[2], BaseSdkActivity.cropRegion[0],
                            BaseSdkActivity.cropRegion[3] - BaseSdkActivity.cropRegion[2]);
                    FaceResult faceResult = FaceDetector.detect(faceCrop);
                    faceCrop.recycle();

                    boolean unstable = false;

                    // the face box must stay stable (IoU > 0.5) against the last three boxes
                    if (faceResult != null) {
                        int[] currentRect = faceResult.getBox();
                        float minIoU = 1;
                        for (int i = 0; i < faceRects.size(); i++) {
                            int[] lastRect = faceRects.get(i);
                            //intersection
                            int ix1 = Math.max(lastRect[0], currentRect[0]);
                            int ix2 = Math.min(lastRect[2], currentRect[2]);
                            int iy1 = Math.max(lastRect[1], currentRect[1]);
                            int iy2 = Math.min(lastRect[3], currentRect[3]);
                            int width = Math.max(0, ix2 - ix1 + 1);
                            int height = Math.max(0, iy2 - iy1 + 1);
                            int intersection = width * height;
                            //union
                            int area1 = (lastRect[2] - lastRect[0] + 1) * (lastRect[3] - lastRect[1] + 1);
                            int area2 = (currentRect[2] - currentRect[0] + 1) * (currentRect[3] - currentRect[1] + 1);
                            int union = area1 + area2 - intersection;
                            //iou
                            float iou = (float) intersection / union;
                            if (iou < minIoU) minIoU = iou;
                        }
                        if (minIoU > 0.5) {
                            if (faceRects.size() == 3) faceRects.remove(0);
                            faceRects.add(currentRect);
                        } else {
                            unstable = true;
                            faceRects.clear();
                        }
                    }

                    if (unstable || faceResult == null || finished) {
                        publishProgress("reset");
                        continue;
                    }
                    matched = FaceDetector.matches(faceResult, guideMode);

                    if (matched) {
                        if (!captured && guideMode == TurnDirection.STRAIGHT) {
                            // In this task the straight ring runs from 67 to 100 over 3000 ms, so
                            // it reaches 85 after about (85-67)/33 x 3000 ≈ 1636 ms, and the
                            // capture is requested on the first matching frame after that.
                            if (progressBar.getProgress() >= 85) {
                                captured = true;
                                publishProgress("capture");
                            }
                        }
                        // The first match in each stage publishes the message that starts its
                        // animation: TURN_RIGHT sends "right", TURN_LEFT sends "left" and STRAIGHT
                        // sends "straight".
                        if (!turnPrompted) {
                            if (guideMode == TurnDirection.TURN_RIGHT)
                                publishProgress("right");
                            else if (guideMode == TurnDirection.TURN_LEFT)
                                publishProgress("left");
                            else publishProgress("straight");
                            turnPrompted = true;
                        }
                    }
                }
            }
            Log.d("IDG_PortraitAdvan", "live face end");
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        public void onProgressUpdate(String... msg) {
            super.onProgressUpdate(msg);
            if (msg[0].equals("reset")) {
                // Same as in StraightTurnTask, except that the straight stage restarts from 67.
                if (SdkConfig.restartOnReset) {
                    reset();
                } else {
                    if (guideMode == TurnDirection.STRAIGHT) {
                        faceRects = new ArrayList<>();
                        if (animator != null) animator.cancel();
                        finished = false;
                        progressBar.setProgress(67);
                        showGuide(PortraitFragment.this, 0);
                        guideMode = TurnDirection.STRAIGHT;
                        captured = false;
                        turnPrompted = false;
                        matched = false;
                    }
                }
            } else if (msg[0].equals("right") || msg[0].equals("left") || msg[0].equals("straight")) {
                // Stage table. "right" runs 0 to 34 in 1000 ms and, with stage 1, ends by showing
                // the left guide and setting TURN_LEFT. "left" runs 34 to 67 in 1000 ms and ends
                // on the straight guide with STRAIGHT. "straight" runs 67 to 100 in 3000 ms and
                // marks the task finished.
                TurnDirection nextMode = TurnDirection.STRAIGHT;
                int stage = 0;
                long duration = 3000;
                int start = 67, end = 100;
                if (msg[0].equals("right")) {
                    nextMode = TurnDirection.TURN_LEFT;
                    stage = 1;
                    duration = 1000;
                    start = 0;
                    end = 34;
                } else if (msg[0].equals("left")) {
                    duration = 1000;
                    start = 34;
                    end = 67;
                }
                animator = ValueAnimator.ofInt(start, end);
                animator.addUpdateListener(new TurnProgressListener(this));
                animator.addListener(new TurnAnimatorListener(this, msg, stage, nextMode));
                animator.setDuration(duration);

                animator.start();

            } else if (msg[0].equals("capture")) {
                if (getHostActivity() != null) {
                    if (CheckUtil.isDirectMode()) {
                        getHostActivity().camera1Fragment.takePicture(true);
                    } else {
                        getHostActivity().camera2Fragment.capture(true);
                    }
                }
            }
        }

        /**
         * Same reset as in StraightTurnTask: the box history, ring, guide and flags all go back to
         * the turn-right start.
         */
        public final void reset() {
            faceRects = new ArrayList<>();
            if (animator != null) animator.cancel();
            finished = false;
            progressBar.setProgress(0);
            showGuide(PortraitFragment.this, 2);
            guideMode = TurnDirection.TURN_RIGHT;
            captured = false;
            turnPrompted = false;
            matched = false;
        }

        public ArrayList<int[]> faceRects;
        public ValueAnimator animator;
        public TurnDirection guideMode;
        /**
         * Set when the straight stage's ring reaches 100. The loop ends once this flag and
         * captured are both true.
         */
        public boolean finished = false;
        public boolean captured = false;
        public boolean matched = false;
        public boolean turnPrompted = false;

    }

    /**
     * Scanning (PORTRAIT) or showing the captured result (PORTRAIT_STOP).
     */
    public enum PortraitState {
        PORTRAIT,
        PORTRAIT_STOP
    }

    @Override
    public void onDestroy() {
        cancelTask();
        recycleBitmaps();
        resumeEnabled = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Marks the pause so that the next onResume restarts scanning.
        resumeEnabled = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // resumeEnabled is false only between onPause and the next onResume. So the first resume
        // starts nothing, because the delayed start in setState does that. A resume after a pause
        // stops the task that was scanning and restarts scanning, but only while no capture
        // result is shown.
        if (!resumeEnabled) {
            if (state == PortraitState.PORTRAIT)
                startTask();
        }
        super.onResume();
    }

    /**
     * Reads the camera's current frame into liveBitmap for the three-angle task; the frame can
     * only be read on the UI thread.
     */
    public class TurnFrameRunnable implements Runnable {
        public final LeftRightTurnTask task;

        public TurnFrameRunnable(LeftRightTurnTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            readFrame();
        }
    }

    /** As TurnFrameRunnable, for the two-angle task. */
    public class StraightFrameRunnable implements Runnable {
        public final StraightTurnTask task;

        public StraightFrameRunnable(StraightTurnTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            readFrame();
        }
    }

    /**
     * Runs on the UI thread from the frame runnables and stores the camera2 frame in liveBitmap.
     * Without a host activity or a camera2 fragment nothing is stored, and the waiting task keeps
     * waiting until it is cancelled.
     */
    public final void readFrame() {
        if (getHostActivity() != null && getHostActivity().camera2Fragment != null) {
            liveBitmap = getHostActivity().camera2Fragment.getFrame();
        }
    }

    /** Moves the ring with a stage's animator. */
    public class RingProgressListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The animators are built with ofInt, so the animated value is an Integer.
            progressBar.setProgress((Integer) animation.getAnimatedValue());
        }
    }

    /** Moves the ring with the three-angle task's animator. */
    public class TurnProgressListener extends RingProgressListener {
        public final LeftRightTurnTask task;

        public TurnProgressListener(LeftRightTurnTask task) {
            this.task = task;
        }
    }

    /** Moves the ring with the two-angle task's animator. */
    public class StraightProgressListener extends RingProgressListener {
        public final StraightTurnTask task;

        public StraightProgressListener(StraightTurnTask task) {
            this.task = task;
        }
    }

    /**
     * The end of a stage: the guide for the stage that follows, and the task waits for the next
     * pose; the end of the straight stage finishes the task. A cancelled stage does neither.
     */
    public abstract class StageListener extends AnimatorListenerAdapter {
        public final String[] msg;
        public final int stage;
        public final TurnDirection nextMode;
        /**
         * Set by onAnimationCancel. Animator.cancel also calls onAnimationEnd afterwards, and this
         * flag turns that end into a no-op.
         */
        public boolean cancelled = false;

        public StageListener(String[] msg, int stage, TurnDirection nextMode) {
            this.msg = msg;
            this.stage = stage;
            this.nextMode = nextMode;
        }

        /** The task's next step: finished, or waiting for nextMode with its prompt cleared. */
        public abstract void next(boolean finished);

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // For a completed stage, the guide for stage is shown (1 for left, anything else for
            // straight), then next learns whether this was the straight stage.
            if (cancelled) return;
            showGuide(PortraitFragment.this, stage);
            next(msg[0].equals("straight"));
        }
    }

    /** The end of a three-angle stage. */
    public class TurnAnimatorListener extends StageListener {
        public final LeftRightTurnTask task;

        public TurnAnimatorListener(LeftRightTurnTask task, String[] msg, int stage, TurnDirection nextMode) {
            super(msg, stage, nextMode);
            this.task = task;
        }

        @Override
        public void next(boolean finished) {
            if (finished) {
                // Finishing the straight stage lets the loop end once captured is also set. If no
                // capture was made, the loop's next frame sends "reset" instead.
                task.finished = true;
            } else {
                task.guideMode = nextMode;
                task.turnPrompted = false;
            }
        }
    }

    /** The end of a two-angle stage. */
    public class StraightAnimatorListener extends StageListener {
        public final StraightTurnTask task;

        public StraightAnimatorListener(StraightTurnTask task, String[] msg, int stage, TurnDirection nextMode) {
            super(msg, stage, nextMode);
            this.task = task;
        }

        @Override
        public void next(boolean finished) {
            // Same as TurnAnimatorListener, applied to the two-angle task's fields.
            if (finished) {
                task.finished = true;
            } else {
                task.guideMode = nextMode;
                task.turnPrompted = false;
            }
        }
    }
}
