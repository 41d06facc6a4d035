/*
 * Runs a document capture flow. It sets up the camera and UI fragments, captures the front and,
 * for two-sided types, the rear image, uploads them, checks card liveness, reads the document by
 * OCR, looks up codes for the places it read, and returns everything to the caller in a result
 * Intent. Capture callbacks arrive here and post work onto one background HandlerThread, whose
 * looper runs tasks one at a time in posting order. That order makes each upload finish before the
 * check that reads its hash, and OCR finish before the place lookup. The background tasks write
 * shared state into public fields, which finishWithResult and the result screen later read.
 * onSetupFragments must run before any capture, because it creates the handler and the fragments.
 */
package com.telviren.idg.sdk.activity;

import ekyc.face.core.detector.FaceDetector;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import com.google.gson.reflect.TypeToken;
import ekyc.sdk.internal.core.activity.PermissionRationaleListener;
import ekyc.sdk.internal.core.network.ApiClient;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.DialogHelper;
import ekyc.sdk.internal.core.util.SdkConfig;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ekyc.capture.BaseFragment;
import app.ekyc.capture.Camera1Fragment;
import app.ekyc.capture.Camera2Fragment;
import app.ekyc.capture.CaptureController;
import app.ekyc.capture.DocumentSelectFragment;
import app.ekyc.capture.FaceAddFragment;
import app.ekyc.capture.GuideFragment;
import app.ekyc.capture.RearCaptureFragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.DriverLicense;
import com.telviren.idg.sdk.model.IdentityCard;
import com.telviren.idg.sdk.model.LivenessResult;
import com.telviren.idg.sdk.model.Passport;
import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VnptOcrActivity extends BaseSdkActivity implements
        DocumentSelectFragment.SelectionListener,
        CaptureController.CaptureListener,
        RearCaptureFragment.CaptureCallback,
        FaceAddFragment.ResultListener,
        GuideFragment.GuideListener {

    /**
     * Only the camera permission is requested. Index 0 is what onSetupFragments checks and asks
     * for.
     */
    public String[] permissions = {Manifest.permission.CAMERA};
    /**
     * Matched in onRequestPermissionsResult so that results of any other permission request are
     * ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 20190;

    /**
     * Created and started at the end of onSetupFragments and stopped in onDestroy. Every upload,
     * liveness check, OCR request and place lookup runs on this single thread, in the order it was
     * posted.
     */
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public FragmentManager fragmentManager;
    /**
     * Reassigned by setFragment each time the UI screen changes. A transaction can only be
     * committed once, so the field holds only the latest one.
     */
    public FragmentTransaction fragmentTransaction;

    // booleans
    public boolean timedOut = false;
    /**
     * Set by parseDocumentInfo once it has tried the OCR request. The result screen opens only
     * when this is true, so a background task that ends without setting it leaves the loading step
     * with no screen to follow.
     */
    public boolean ocrDone = false;
    /**
     * Both liveness flags start false. Each becomes true only when its check returns a success
     * response or card liveness is disabled. The result screen marks the OCR invalid unless both
     * are true.
     */
    public boolean frontLivenessOk = false;
    public boolean rearLivenessOk = false;

    // JSON, hashes and bitmaps
    public Bitmap frontBitmap;
    /**
     * Holds a copy of the captured image, because the bitmaps passed to the callbacks are
     * recycled. finishWithResult adds an image path only when the copy is non-empty.
     */
    public Bitmap rearBitmap;
    /**
     * Raw OCR response, returned as INFO_RESULT. It stays "" when a timeout happened before the
     * OCR request could run.
     */
    public String resultJson = "";
    /**
     * Hashes returned by the uploads. The liveness checks pass them on, and they are returned to
     * the caller as HASH_FRONT and HASH_REAR.
     */
    public String frontHash = "";
    public String rearHash = "";
    /**
     * Raw liveness responses, parsed by the parse*Liveness methods and returned unchanged to the
     * caller.
     */
    public String frontLivenessResult = "";
    public String rearLivenessResult = "";

    // Places read from the document and the values looked up for them
    public String issuePlace = "";
    /**
     * parseDocumentInfo fills these place names by document type. Identity and military cards set
     * issue, origin and recent locations, a passport sets the birth place, and a driver licence
     * sets the recent location.
     */
    public String originLocation = "";
    public String recentLocation = "";
    public String birthPlace = "";
    /**
     * Filled by translateLocations only for codes listed in SdkConfig.postCodes whose source place
     * is non-empty. Otherwise they stay "" and are returned that way.
     */
    public String issuePlaceResult = "";
    public String originLocationResult = "";
    public String recentLocationResult = "";
    public String birthPlaceResult = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void onSetupFragments() {
        // The permission check does not stop setup. The fragments are built and added either way,
        // and the outcome of the request is handled later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // If the user has already refused once, an explanation dialog is shown first.
            // Otherwise the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                DialogHelper.showDialog(this,
                        getResources().getString(R.string.title_request_permission),
                        getResources().getString(R.string.request_permission),
                        new PermissionRationaleListener(this));
            } else {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Each fragment gets this activity as its listener, so the selection, capture, rear
        // capture, result and guide callbacks all come back to the methods below.
        documentSelectFragment = DocumentSelectFragment.newInstance();
        documentSelectFragment.selectionListener = this;
        captureController = CaptureController.newInstance();
        captureController.listener = this;
        rearCaptureFragment = RearCaptureFragment.newInstance();
        rearCaptureFragment.captureCallback = this;
        faceAddFragment = FaceAddFragment.newInstance();
        faceAddFragment.listener = this;

        // This default stays when document selection is enabled, when the type is none of the four
        // cases, or when the language is empty or matches neither language value.
        int guideDrawable = R.drawable.guide_cmt;
        if (!SdkConfig.documentSelectionEnabled) {
            switch (SdkConfig.documentType) {
                // Each numeric type has its own pair of guide images, one per language. For
                // example, type 2 with the English value picks guide_hochieu_en, while type 2 with
                // an empty language keeps guide_cmt.
                case 1:
                    if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        guideDrawable = R.drawable.guide_cmt;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        guideDrawable = R.drawable.guide_cmt_en;
                    }
                    break;
                case 2:
                    if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        guideDrawable = R.drawable.guide_hochieu;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        guideDrawable = R.drawable.guide_hochieu_en;
                    }
                    break;
                case 3:
                    if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        guideDrawable = R.drawable.guide_military;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        guideDrawable = R.drawable.guide_military_en;
                    }
                    break;
                case 4:
                    if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        guideDrawable = R.drawable.guide_bang_lai_xe;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language)
                            && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        guideDrawable = R.drawable.guide_bang_lai_xe_en;
                    }
                    break;
            }
        }

        // Built even when it is not shown first, so onShowGuide and later screens have a fragment
        // to work with.
        guideFragment = GuideFragment.newInstance(guideDrawable);

        guideFragment.listener = this;

        // CheckUtil.isLollipop picks Camera2Fragment when true and Camera1Fragment otherwise. The
        // camera goes into cameraContainer, which setFragment never replaces, so only the overlay
        // in uiContainer changes between screens.
        if (CheckUtil.isLollipop()) {
            camera2Fragment = new Camera2Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera2Fragment);
        } else {
            camera1Fragment = new Camera1Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera1Fragment);
        }

        // Picks the first overlay. With selection enabled it is the document picker. Otherwise it
        // is the guide, or the capture controller directly when the guide is disabled.
        if (!SdkConfig.documentSelectionEnabled) {
            if (SdkConfig.guideEnabled) {
                fragmentTransaction.add(R.id.uiContainer, guideFragment);
            } else {
                fragmentTransaction.add(R.id.uiContainer, captureController);
            }
        } else {
            fragmentTransaction.add(R.id.uiContainer, documentSelectFragment);
        }

        fragmentTransaction.commit();

        ApiClient.init();

        SdkConfig.captureLocked = false;

        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            // Passport and driver licence never reach the second capture screen, because
            // onCardFrontCaptured goes straight to parsing for them. The rear liveness check therefore
            // never runs, so the flag is preset and the combined liveness result depends only on
            // the front check.
            rearLivenessOk = true;
        }

        // Started here so that backgroundHandler is ready before the first capture callback posts
        // to it. A capture arriving before this line would find the handler null.
        backgroundThread = new HandlerThread("OkHttpBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    @Override
    public void onDestroy() {
        if (backgroundThread != null) {
            // quit drops the tasks still posted. join then waits for the one running to end, so
            // no task touches the activity's fields after it has been destroyed.
            backgroundThread.quit();
            try {
                backgroundThread.join();
                // The fields are cleared only when join returns normally. If the wait is
                // interrupted, they keep their old values.
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        super.onDestroy();

    }

    @Override
    public void onDocumentSelected(int documentType) {

        // The guide is chosen by the same language rule as in onSetupFragments; an unmatched type leaves
        // SdkConfig.documentType unchanged and shows the default guide.
        int guideDrawable = R.drawable.guide_cmt;

        if (documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                guideDrawable = R.drawable.guide_cmt;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                guideDrawable = R.drawable.guide_cmt_en;
            }
        } else if (documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                guideDrawable = R.drawable.guide_hochieu;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                guideDrawable = R.drawable.guide_hochieu_en;
            }
        } else if (documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                guideDrawable = R.drawable.guide_military;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                guideDrawable = R.drawable.guide_military_en;
            }
        } else if (documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                guideDrawable = R.drawable.guide_bang_lai_xe;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) &&
                    SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                guideDrawable = R.drawable.guide_bang_lai_xe_en;
            }
        }

        // A new guide fragment replaces the picker each time, so choosing again shows the guide
        // for the latest choice.
        guideFragment = GuideFragment.newInstance(guideDrawable);
        guideFragment.listener = this;
        setFragment(guideFragment);

        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            // Set again here because the document type is only known after the user picks it, when
            // the default selection screen is shown instead of a configured type. A type with a
            // rear side needs its own rear check, whatever type the setup preset.
            rearLivenessOk = true;
        } else {
            rearLivenessOk = false;
        }
    }

    @Override
    public void onCapture(Bitmap original, Bitmap cropped) {
        // On an empty input nothing is copied or posted, and the loading indicator is not shown.
        if (CheckUtil.isAnyBitmapEmpty(original, cropped)) return;

        // SdkConfig.useFirstBitmap chooses between the full and the cropped image. A copy is taken
        // because both inputs are recycled on the next lines.
        rearBitmap = SdkConfig.useFirstBitmap ?
                original.copy(Bitmap.Config.ARGB_8888, false) :
                cropped.copy(Bitmap.Config.ARGB_8888, false);

        original.recycle();
        cropped.recycle();

        showLoading();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // After an earlier timeout the upload is skipped, so rearHash keeps its
                    // previous value, "" on a fresh activity.
                    if (!timedOut) {
                        rearHash = ApiClient.postRearCard(getApplicationContext(), rearBitmap);
                    }
                } catch (InterruptedIOException e) {
                    // Marking the timeout makes every later request skip the network, and
                    // finishWithResult reports "timeout".
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // With card liveness disabled, the rear side counts as passed without any request.
                if (SdkConfig.cardLivenessEnabled) {
                    parseRearLiveness(VnptOcrActivity.this);
                } else {
                    rearLivenessOk = true;
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                parseDocumentInfo(VnptOcrActivity.this);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after OCR has filled the place fields. Loading is hidden before either
                // finishing or showing the result screen.
                translateLocations(VnptOcrActivity.this);
                hideLoading();
                if (!SdkConfig.resultScreenEnabled) {
                    finishWithResult();
                } else {
                    // The result screen is shown only when parseDocumentInfo has set
                    // ocrDone. UI changes are pushed to the main thread because this runs
                    // on the background looper.
                    if (ocrDone) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setFragment(faceAddFragment);
                                faceAddFragment.reset();
                                faceAddFragment.showOcrResult(resultJson);

                                // For example, a front check that passed with a rear check that
                                // failed gives false, so the OCR is shown as invalid. For a
                                // passport the rear flag was preset true, so only the front check
                                // counts.
                                boolean bothLiveOk = frontLivenessOk && rearLivenessOk;

                                if (!bothLiveOk) {
                                    faceAddFragment.setOcrValid(false);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onShowGuide() {
        setFragment(captureController);
    }

    @Override
    public void onCardFrontCaptured(Bitmap original, Bitmap cropped) {
        // On an empty input nothing is copied or posted, and the screen stays where it is.
        if (CheckUtil.isAnyBitmapEmpty(original, cropped)) {
            return;
        }

        // Same choice and copy as in onCapture, for the same reason: both inputs are recycled
        // right after.
        frontBitmap = SdkConfig.useFirstBitmap ?
                original.copy(Bitmap.Config.ARGB_8888, false) :
                cropped.copy(Bitmap.Config.ARGB_8888, false);

        original.recycle();
        cropped.recycle();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    frontHash = ApiClient.postFrontCard(getApplicationContext(), frontBitmap);
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Queued after the front upload on the same looper, so frontHash is set before the
                // liveness request reads it.
                if (SdkConfig.cardLivenessEnabled) {
                    parseFrontLiveness(VnptOcrActivity.this);
                } else {
                    frontLivenessOk = true;
                }
            }
        });

        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            // Only the screen changes here. The front upload and liveness tasks keep running in
            // the background while the user captures the rear side.
            setFragment(rearCaptureFragment);

        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            // These types have no rear side, so OCR starts as soon as the front tasks ahead of it
            // in the queue are done.
            showLoading();
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    parseDocumentInfo(VnptOcrActivity.this);
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    translateLocations(VnptOcrActivity.this);
                    hideLoading();
                    if (!SdkConfig.resultScreenEnabled) {
                        finishWithResult();
                    } else {
                        if (ocrDone) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setFragment(faceAddFragment);
                                    faceAddFragment.reset();
                                    faceAddFragment.showOcrResult(resultJson);

                                    boolean bothLiveOk = frontLivenessOk && rearLivenessOk;

                                    if (!bothLiveOk) {
                                        faceAddFragment.setOcrValid(false);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResultExit() {
        finishWithResult();
    }

    /**
     * Returns the looked-up code, or "" when the request is skipped after a timeout or fails. For
     * example, once a timeout is marked, every remaining place in translateLocations gets ""
     * without a request. Any exception type not caught here reaches the caller.
     */
    public final String translatePlace(String place) {
        String translated = "";
        try {
            if (!timedOut) {
                translated = ApiClient.requestPostCode(place);
            }
        } catch (InterruptedIOException e) {
            timedOut = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return translated;
    }

    /**
     * The request result is parsed in the finally block. If the request is skipped or throws, the
     * field keeps its earlier value, which is "" on a fresh activity, so nothing is parsed. This
     * method only ever sets rearLivenessOk to true, never back to false.
     */
    public static void parseRearLiveness(VnptOcrActivity reference) {
        try {
            if (!reference.timedOut) {
                reference.rearLivenessResult = ApiClient.requestLivenessCard(reference.rearHash);
            }
        } catch (InterruptedIOException e) {
            reference.timedOut = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (!CheckUtil.isEmpty(reference.rearLivenessResult)) {
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic type so that Gson builds LivenessResult
                    // inside the response wrapper.
                    BaseResultResponse<LivenessResult> liveness = gson.fromJson(reference.rearLivenessResult, new TypeToken<BaseResultResponse<LivenessResult>>() {}.getType());
                    // The check passes only when the message equals the fixed code string and the
                    // object's liveness field is exactly "success". Any other value, or a null at
                    // any level, leaves the flag unchanged.
                    if (liveness != null &&
                            liveness.getMessage() != null &&
                            liveness.getMessage().equals("IDG-00000000") &&
                            liveness.getObject() != null &&
                            liveness.getObject().getLiveness() != null &&
                            liveness.getObject().getLiveness().equals("success")) {
                        reference.rearLivenessOk = true;
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as parseRearLiveness, using frontHash and setting frontLivenessOk and
     * frontLivenessResult.
     */
    public static void parseFrontLiveness(VnptOcrActivity reference) {
        try {
            if (!reference.timedOut) {
                reference.frontLivenessResult = ApiClient.requestLivenessCard(reference.frontHash);
            }
        } catch (InterruptedIOException e) {
            reference.timedOut = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (!CheckUtil.isEmpty(reference.frontLivenessResult)) {
                    Gson gson = new Gson();
                    BaseResultResponse<LivenessResult> liveness = gson.fromJson(reference.frontLivenessResult, new TypeToken<BaseResultResponse<LivenessResult>>() {}.getType());
                    if (liveness != null &&
                            liveness.getMessage() != null &&
                            liveness.getMessage().equals("IDG-00000000") &&
                            liveness.getObject() != null &&
                            liveness.getObject().getLiveness() != null &&
                            liveness.getObject().getLiveness().equals("success")) {
                        reference.frontLivenessOk = true;
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ocrDone is set on every path that returns normally and on each caught I/O or JSON
     * failure.
     */
    public static void parseDocumentInfo(VnptOcrActivity reference) {
        try {
            // After a timeout the request is skipped, and parsing runs on whatever resultJson
            // already holds. A parse that gives null or fails the checks leaves the place fields
            // unchanged.
            if (!reference.timedOut) {
                reference.resultJson = ApiClient.requestOcr();
            }

            Gson gson = new Gson();

            // Identity and military cards share the IdentityCard model, so they read the same
            // three place fields.
            if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() ||
                    SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                // A JsonSyntaxException from this parse has no inner try, so it goes to the outer
                // catch, which still sets ocrDone.
                BaseResultResponse<IdentityCard> baseResultResponse = gson.fromJson(
                        reference.resultJson, new TypeToken<BaseResultResponse<IdentityCard>>() {}.getType());

                if (baseResultResponse != null &&
                        baseResultResponse.getMessage() != null &&
                        baseResultResponse.getObject() != null &&
                        baseResultResponse.getMessage().equals("IDG-00000000")) {

                    String warning = null;

                    if (baseResultResponse.getObject().getWarning_msg() != null && !baseResultResponse.getObject().getWarning_msg().isEmpty()) {
                        warning = baseResultResponse.getObject().getWarning_msg().get(0);
                    }

                    if (warning != null && !warning.isEmpty()) {
                    }

                    // These fields are copied only when the message equals the fixed code string
                    // and the object is present. translateLocations then reads them.
                    reference.issuePlace = baseResultResponse.getObject().getIssuePlace();
                    reference.originLocation = baseResultResponse.getObject().getOriginLocation();
                    reference.recentLocation = baseResultResponse.getObject().getRecentLocation();
                }
            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                // For passports and driver licences, any exception from the parse is caught here.
                // Control therefore still reaches the line below that sets ocrDone.
                try {
                    BaseResultResponse<Passport> passportResponse = gson.fromJson(
                            reference.resultJson, new TypeToken<BaseResultResponse<Passport>>() {}.getType());

                    if (passportResponse != null &&
                            passportResponse.getMessage() != null &&
                            passportResponse.getObject() != null &&
                            passportResponse.getMessage().equals("IDG-00000000")) {

                        String warning = null;

                        if (passportResponse.getObject().getWarning_msg() != null && !passportResponse.getObject().getWarning_msg().isEmpty()) {
                            warning = passportResponse.getObject().getWarning_msg().get(0);
                        }

                        if (warning != null && !warning.isEmpty()) {
                        }

                        reference.birthPlace = passportResponse.getObject().getBirth_place();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                try {
                    BaseResultResponse<DriverLicense> driverLicenseResponse = gson.fromJson(
                            reference.resultJson, new TypeToken<BaseResultResponse<DriverLicense>>() {}.getType());

                    if (driverLicenseResponse != null &&
                            driverLicenseResponse.getMessage() != null &&
                            driverLicenseResponse.getObject() != null &&
                            driverLicenseResponse.getMessage().equals("IDG-00000000")) {

                        String warning = null;

                        if (driverLicenseResponse.getObject().getWarning_msg() != null && !driverLicenseResponse.getObject().getWarning_msg().isEmpty()) {
                            warning = driverLicenseResponse.getObject().getWarning_msg().get(0);
                        }

                        if (warning != null && !warning.isEmpty()) {
                        }

                        reference.recentLocation = driverLicenseResponse.getObject().getRecentLocation();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Also set when the request ended normally
            reference.ocrDone = true;
        } catch (InterruptedIOException e) {
            reference.timedOut = true;
            reference.ocrDone = true;
            e.printStackTrace();
        } catch (IOException e) {
            reference.ocrDone = true;
            e.printStackTrace();
        } catch (JSONException e) {
            reference.ocrDone = true;
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            reference.ocrDone = true;
            e.printStackTrace();
        }
    }

    /**
     * Runs one lookup for each configured code that matches a place kind whose place text is
     * non-empty. For example, with the ISSUE_PLACE and RECENT_LOCATION values configured and both
     * places read from an identity card, two requests run and birthPlaceResult stays "". A
     * repeated code repeats the request and overwrites the earlier result.
     */
    public static void translateLocations(VnptOcrActivity reference) {
        // With no code list configured, no lookups run and all four results stay "".
        if (SdkConfig.postCodes != null) {
            for (int i = 0; i < SdkConfig.postCodes.size(); i++) {
                String code = SdkConfig.postCodes.get(i);
                if (!CheckUtil.isEmpty(code)) {
                    if (code.equals(SDKEnum.PostCodeEnum.ISSUE_PLACE.getValue()) &&
                            !CheckUtil.isEmpty(reference.issuePlace)) {
                        reference.issuePlaceResult = reference.translatePlace(reference.issuePlace);
                    }
                    if (code.equals(SDKEnum.PostCodeEnum.ORIGIN_LOCATION.getValue()) &&
                            !CheckUtil.isEmpty(reference.originLocation)) {
                        reference.originLocationResult = reference.translatePlace(reference.originLocation);
                    }

                    if (code.equals(SDKEnum.PostCodeEnum.RECENT_LOCATION.getValue()) &&
                            !CheckUtil.isEmpty(reference.recentLocation)) {
                        reference.recentLocationResult = reference.translatePlace(reference.recentLocation);
                    }

                    if (code.equals(SDKEnum.PostCodeEnum.BIRTH_PLACE.getValue()) &&
                            !CheckUtil.isEmpty(reference.birthPlace)) {
                        reference.birthPlaceResult = reference.translatePlace(reference.birthPlace);
                    }
                }
            }
        }
    }

    /**
     * Swaps only the overlay in uiContainer and leaves the camera fragment untouched. The manager
     * is fetched here if onSetupFragments has not set it.
     */
    public final void setFragment(BaseFragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.uiContainer, fragment);
        // The replacement is applied before returning, so calls made right after it, such as
        // reset and showResult, act on the fragment already in the container. Callers on the
        // background thread reach this through runOnUiThread, also after the activity has saved
        // its state because the user left the app.
        fragmentTransaction.commitNowAllowingStateLoss();
    }

    /**
     * Packs every collected value into the result Intent, returns RESULT_OK and closes the
     * activity. The place results and liveness responses are always added, even when they are "".
     */
    public final void finishWithResult() {
        Intent intent = new Intent();

        intent.putExtra("INFO_RESULT", resultJson);

        // A missing connection takes priority. In that case the timeout flag is neither reported
        // nor cleared.
        if (!CheckUtil.isNetworkConnected(this)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (timedOut) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            // Cleared after it is reported, so the flag does not stay set after this result.
            timedOut = false;
        }

        intent.putExtra("LIVENESS_CARD_FRONT_RESULT", frontLivenessResult);

        intent.putExtra("LIVENESS_CARD_REAR_RESULT", rearLivenessResult);

        // The preview path is added with the name "front_preview", and the front hash is added
        // only together with it.
        if (!CheckUtil.isBitmapEmpty(frontBitmap)) {
            intent.putExtra("FRONT_IMAGE",
                    FaceDetector.getPreviewPath(getApplicationContext(), "front_preview"));
            intent.putExtra("HASH_FRONT", frontHash);
        }

        // Rear values are added only for the two-sided types, so a rear capture left over from an
        // earlier selection is not reported for a passport or driver licence.
        if ((SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) &&
                !CheckUtil.isBitmapEmpty(rearBitmap)) {
            intent.putExtra("REAR_IMAGE",
                    FaceDetector.getPreviewPath(getApplicationContext(), "rear_preview"));
        }

        if ((SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) &&
                !CheckUtil.isEmpty(rearHash)) {
            intent.putExtra("HASH_REAR", rearHash);
        }

        intent.putExtra("ISSUE_PLACE_RESULT", issuePlaceResult);

        intent.putExtra("ORIGIN_LOCATION_RESULT", originLocationResult);

        intent.putExtra("RECENT_LOCATION_RESULT", recentLocationResult);

        intent.putExtra("BIRTH_PLACE_RESULT", birthPlaceResult);

        // Carries the type finally used, including one the user picked in onDocumentSelected.
        intent.putExtra("DOCUMENT_TYPE", SdkConfig.documentType);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // On the result screen, back returns the collected result just as closing the screen does.
        if (BaseFragment.currentFragmentType == SDKEnum.UIFragmentEnum.RESULT.getValue()) {
            finishWithResult();
        } else {
            // On any other screen a confirmation dialog is shown. Choosing yes finishes without
            // setResult, so the caller receives the activity's default result with no data.
            AlertDialog.Builder builder;
            // When CheckUtil.isLollipop is true, the dialog uses the framework Material alert
            // theme. Otherwise it uses the default dialog theme.
            if (CheckUtil.isLollipop()) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(R.string.str_thongBao)
                    .setMessage(R.string.back_pressed_guide_msg)
                    .setPositiveButton(R.string.back_pressed_guide_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.back_pressed_guide_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only denied entries are collected, keyed by permission name. An empty grantResults
            // array gives zero denials, and nothing happens.
            int nPermissionDenied = 0;
            Map<String, Integer> perms = new HashMap<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms.put(permissions[i], grantResults[i]);
                    nPermissionDenied++;
                }
            }

            if (nPermissionDenied != 0) {
                // Only the first denied permission decides which dialog is shown
                for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                    // If a rationale can still be shown, the dialog offers to ask again. Otherwise
                    // the system will no longer prompt, so the dialog sends the user to the app's
                    // settings page instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        DialogHelper.showDialog(this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission),
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Asks again for the permission array passed into this
                                        // method, and the result returns here under the same
                                        // request code.
                                        ActivityCompat.requestPermissions(VnptOcrActivity.this,
                                                permissions, PERMISSION_REQUEST_CODE);
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                    } else {
                        DialogHelper.showDialog(this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission_denied),
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Builds a package URI for this app, so the settings
                                        // screen opens on this app's own details page.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                    }
                    // Leaves the loop after the first entry, so only one dialog is shown even if
                    // several permissions were denied.
                    break;
                }
            }
        }
    }
}
