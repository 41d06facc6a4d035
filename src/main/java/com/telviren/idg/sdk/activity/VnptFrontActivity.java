/*
 * Captures the front of an identity document, uploads it, and returns the server's answers to the
 * caller as Intent extras. onSetupFragments checks the camera permission, puts a camera fragment
 * in cameraContainer and, in uiContainer, document selection, a guide or the capture screen, then
 * starts one background HandlerThread. When a capture arrives, onCardFrontCaptured queues four
 * tasks in order on that thread: upload, card liveness, document parsing and location translation;
 * the last one switches to the UI thread to call returnResult. The tasks pass data through the
 * activity's public fields, and once any step sets networkTimeout, later network calls are
 * skipped.
 */
package com.telviren.idg.sdk.activity;

import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import com.google.gson.reflect.TypeToken;
import ekyc.sdk.internal.core.activity.PermissionRationaleListener;
import ekyc.sdk.internal.core.network.ApiClient;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.DialogHelper;
import ekyc.sdk.internal.core.util.SdkConfig;
import app.ekyc.capture.BaseFragment;
import app.ekyc.capture.Camera1Fragment;
import app.ekyc.capture.Camera2Fragment;
import app.ekyc.capture.CaptureController;
import app.ekyc.capture.DocumentSelectFragment;
import app.ekyc.capture.GuideFragment;
import ekyc.face.core.detector.FaceDetector;

import android.Manifest;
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

/**
 * Acts as the listener for all three UI steps: document selection leads to the guide, the guide
 * leads to capture, and capture leads to the upload pipeline.
 */
public class VnptFrontActivity extends BaseSdkActivity implements CaptureController.CaptureListener, DocumentSelectFragment.SelectionListener, GuideFragment.GuideListener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * request.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 20190;

    /**
     * Holds one entry; onSetupFragments checks only permissions[0].
     */
    public String[] permissions = {Manifest.permission.CAMERA};

    /**
     * Raw JSON text from requestDocumentInfo, or the document_illegal string; returnResult sends
     * it unparsed as INFO_RESULT. It stays "" when no request was made.
     */
    public String documentResult = "";
    /**
     * Value returned by postFrontCard; checkLiveness sends it and returnResult returns it as
     * HASH_FRONT. It stays "" if the upload throws.
     */
    public String frontHash = "";
    /**
     * Raw liveness JSON, returned as LIVENESS_CARD_FRONT_RESULT whether or not it parses.
     */
    public String livenessResult = "";

    /**
     * Location text taken from the parsed document response: identity and military cards fill the
     * first three, a passport fills birthPlace and a driver license fills recentLocation.
     */
    public String issuePlace = "";
    public String originLocation = "";
    public String recentLocation = "";
    public String birthPlace = "";

    /**
     * Translated values; each stays "" unless a matching post code is configured and the lookup
     * succeeds.
     */
    public String issuePlaceResult = "";
    public String originLocationResult = "";
    public String recentLocationResult = "";
    public String birthPlaceResult = "";

    /**
     * The activity's own copy of the chosen capture; returnResult adds the image path and hash
     * only when it is not empty.
     */
    public Bitmap frontBitmap;
    /**
     * Bound to backgroundThread's looper; both are set to null in onDestroy once the thread has
     * ended.
     */
    public Handler backgroundHandler;
    public HandlerThread backgroundThread;

    public boolean frontLivenessOk;
    /**
     * Set by any step that catches InterruptedIOException; later steps check it and skip their
     * network call, and returnResult reports "timeout" and clears it.
     */
    public boolean networkTimeout = false;

    /**
     * Type code passed to requestDocumentInfo; parseDocumentResult sets it from
     * SdkConfig.documentType: -1 for identity card, 5 passport, 7 military card, 6 driver license.
     */
    public int expectedDocumentType = -1;

    /**
     * Kept so showFragment can reuse the same manager when it swaps screens.
     */
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;

    /**
     * The layout must contain cameraContainer and uiContainer, which the transactions below fill.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    /**
     * The permission check does not stop setup: the fragments are built whether or not the camera
     * is granted, and the user's answer arrives later in onRequestPermissionsResult.
     */
    @Override
    public void onSetupFragments() {
        // A rationale dialog is shown when the system asks for one; otherwise the permission is
        // requested directly.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new PermissionRationaleListener(this));
            } else {
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CAMERA);
            }
        }

        // One transaction adds the camera fragment and the first UI fragment together and is
        // committed once below.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        documentSelectFragment = DocumentSelectFragment.newInstance();
        documentSelectFragment.selectionListener = this;

        captureController = CaptureController.newInstance();
        captureController.listener = this;

        // guide_cmt is the default: an empty language, or one that is neither Vietnamese nor
        // English, keeps it for every type. Example: documentType 2 with the English language
        // value gives guide_hochieu_en.
        int guideId = R.drawable.guide_cmt;
        // With selection enabled the guide is chosen later in onDocumentSelected, so this switch
        // only applies to a fixed configured type.
        if (!SdkConfig.documentSelectionEnabled) {
            switch (SdkConfig.documentType) {
                case 1:
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                        guideId = R.drawable.guide_cmt;
                    else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                        guideId = R.drawable.guide_cmt_en;
                    break;
                case 2:
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                        guideId = R.drawable.guide_hochieu;
                    else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                        guideId = R.drawable.guide_hochieu_en;
                    break;
                case 3:
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                        guideId = R.drawable.guide_military;
                    else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                        guideId = R.drawable.guide_military_en;
                    break;
                case 4:
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                        guideId = R.drawable.guide_bang_lai_xe;
                    else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                        guideId = R.drawable.guide_bang_lai_xe_en;
                    break;
                // Any other documentType keeps guide_cmt.
                default:
                    break;
            }
        }

        guideFragment = GuideFragment.newInstance(guideId);
        guideFragment.listener = this;

        // Picks the Camera2 fragment when CheckUtil.isLollipop is true, else Camera1; either stays
        // in cameraContainer while uiContainer is swapped.
        if (CheckUtil.isLollipop()) {
            camera2Fragment = new Camera2Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera2Fragment);
        } else {
            camera1Fragment = new Camera1Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera1Fragment);
        }
        // documentSelectionEnabled takes precedence over guideEnabled; with neither set, capture starts directly.
        if (SdkConfig.documentSelectionEnabled) {
            fragmentTransaction.add(R.id.uiContainer, documentSelectFragment);
        } else if (SdkConfig.guideEnabled) {
            fragmentTransaction.add(R.id.uiContainer, guideFragment);
        } else {
            fragmentTransaction.add(R.id.uiContainer, captureController);
        }
        fragmentTransaction.commit();

        // Initialises ApiClient before any background task calls it.
        ApiClient.init();

        // A single HandlerThread runs posted tasks one at a time in posting order, which
        // onCardFrontCaptured relies on.
        backgroundThread = new HandlerThread("OkHttpBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

    }

    /**
     * Stops the background thread before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (backgroundThread != null) {
            // quit drops the tasks still queued; join then waits only for the one running.
            backgroundThread.quit();
            try {
                // After join returns the thread has ended, so the fields can be cleared; if the
                // wait is interrupted, both fields keep their values.
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // super is called last, after the background thread has been stopped.
        super.onDestroy();
    }

    /**
     * Stores the chosen type in the global SdkConfig.documentType, which parseDocumentResult and
     * returnResult read later, then swaps in a new guide. An unmatched type leaves SdkConfig
     * unchanged and shows guide_cmt.
     */
    @Override
    public void onDocumentSelected(int documentType) {
        int guideId = R.drawable.guide_cmt;
        if (documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                guideId = R.drawable.guide_cmt;
            else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                guideId = R.drawable.guide_cmt_en;
        } else if (documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                guideId = R.drawable.guide_hochieu;
            else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                guideId = R.drawable.guide_hochieu_en;
        } else if (documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                guideId = R.drawable.guide_military;
            else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                guideId = R.drawable.guide_military_en;
        } else if (documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))
                guideId = R.drawable.guide_bang_lai_xe;
            else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue()))
                guideId = R.drawable.guide_bang_lai_xe_en;
        }

        guideFragment = GuideFragment.newInstance(guideId);
        guideFragment.listener = this;
        // The guide is shown here whatever SdkConfig.guideEnabled holds.
        showFragment(guideFragment);
    }

    /**
     * Called by GuideFragment when the user leaves the guide; it replaces the guide with the
     * capture screen.
     */
    @Override
    public void onShowGuide() {
        showFragment(captureController);
    }

    /**
     * Runs on the capture callback and queues the whole pipeline; because the tasks run one at a
     * time on a single thread, each can read the fields the one before it wrote.
     */
    @Override
    public void onCardFrontCaptured(Bitmap original, Bitmap cropped) {

        // Returns before any loading UI if either bitmap is empty, so no task is queued.
        if (CheckUtil.isAnyBitmapEmpty(original, cropped)) return;

        // useFirstBitmap picks the original frame over the cropped one; the copy is a new
        // immutable ARGB_8888 bitmap held by this activity.
        if (SdkConfig.useFirstBitmap) frontBitmap = original.copy(Bitmap.Config.ARGB_8888, false);
        else frontBitmap = cropped.copy(Bitmap.Config.ARGB_8888, false);

        // The loading view shown here is hidden only by the last queued task.
        showLoading();

        // Task 1 uploads the image and stores the returned hash; a timeout sets networkTimeout so
        // the later tasks skip their calls, and any other exception leaves frontHash "".
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    frontHash = ApiClient.postFrontCard(getApplicationContext(), frontBitmap);
                } catch (InterruptedIOException e) {
                    networkTimeout = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Task 2 requests card liveness when it is enabled, using the hash from task 1.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.cardLivenessEnabled) checkLiveness(VnptFrontActivity.this);
                else frontLivenessOk = true;
            }
        });

        // Task 3 requests and parses the document data, filling the location fields that task 4
        // reads.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                parseDocumentResult(VnptFrontActivity.this);
            }
        });

        // Task 4 translates the locations, then returns the result from the UI thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                translateAllLocations(VnptFrontActivity.this);
                // hideLoading and returnResult touch the activity, so they are moved back to the main
                // thread after all earlier tasks have run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        finishActivity(VnptFrontActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Static and passed the activity so it can run from the background task; it is skipped once a
     * timeout has been flagged, leaving livenessResult "".
     */
    public static void checkLiveness(VnptFrontActivity activity) {
        try {
            if (!activity.networkTimeout) {
                // frontHash may still be "" here if task 1 failed without a timeout.
                activity.livenessResult = ApiClient.requestLivenessCard(activity.frontHash);
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                // The finally block parses whatever livenessResult holds, so it also runs after a
                // caught I/O or JSON error; malformed JSON only logs a JsonSyntaxException.
                if (!CheckUtil.isEmpty(activity.livenessResult)) {
                    BaseResultResponse<LivenessResult> livenessResultResponse = new Gson().fromJson(activity.livenessResult, new TypeToken<BaseResultResponse<LivenessResult>>() {}.getType());
                    // Only a response whose message is exactly "IDG-00000000" and that has an object
                    // with a liveness value is read further.
                    if (livenessResultResponse != null && livenessResultResponse.getMessage() != null && livenessResultResponse.getMessage().equals("IDG-00000000") && livenessResultResponse.getObject() != null && livenessResultResponse.getObject().getLiveness() != null) {
                        boolean realImage = livenessResultResponse.getObject().getLiveness().equals("success");
                    }

                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the type code, checks it against the configured type, then requests and parses the
     * document data into the location fields. Static so the background task can call it with the
     * activity.
     */
    public static void parseDocumentResult(VnptFrontActivity activity) {
        try {

            // Example: documentType PASSPORT sets 5; IDENTITY_CARD sets -1. Any other type leaves
            // the field at its current value.
            if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                activity.expectedDocumentType = -1;
            }
            if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                activity.expectedDocumentType = 5;
            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                activity.expectedDocumentType = 7;
            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                activity.expectedDocumentType = 6;
            }

            // Each branch compares the code with the one just assigned; on a mismatch
            // documentResult gets the document_illegal text, returnResult is called and no request
            // is sent.
            if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                if (activity.expectedDocumentType != -1) {
                    activity.documentResult = activity.getResources().getString(R.string.document_illegal);
                    activity.returnResult();
                    return;
                }
            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                if (activity.expectedDocumentType != 5) {
                    activity.documentResult = activity.getResources().getString(R.string.document_illegal);
                    activity.returnResult();
                    return;
                }
            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                if (activity.expectedDocumentType != 7) {
                    activity.documentResult = activity.getResources().getString(R.string.document_illegal);
                    activity.returnResult();
                    return;
                }
            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                if (activity.expectedDocumentType != 6) {
                    activity.documentResult = activity.getResources().getString(R.string.document_illegal);
                    activity.returnResult();
                    return;
                }
            }
            // After a timeout no request is made and documentResult keeps its value.
            if (!activity.networkTimeout) {
                activity.documentResult = ApiClient.requestDocumentInfo(activity.expectedDocumentType);
                Gson gson = new Gson();
                // Identity and military cards are both read with the IdentityCard model.
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    BaseResultResponse<IdentityCard> resultResponse = gson.fromJson(activity.documentResult, new TypeToken<BaseResultResponse<IdentityCard>>() {}.getType());
                    // Fields are read only when the message equals the fixed string "IDG-00000000"
                    // and an object is present.
                    if (resultResponse != null && resultResponse.getMessage() != null && resultResponse.getObject() != null && resultResponse.getMessage().equals("IDG-00000000")) {
                        String warning = null;
                        // Only the first entry of the warning list is taken.
                        if (resultResponse.getObject().getWarning_msg() != null && !resultResponse.getObject().getWarning_msg().isEmpty())
                            warning = resultResponse.getObject().getWarning_msg().get(0);

                        if (warning != null && !warning.isEmpty()) {
                            // the warning is read but not acted on
                        }

                        activity.issuePlace = resultResponse.getObject().getIssuePlace();
                        activity.originLocation = resultResponse.getObject().getOriginLocation();
                        activity.recentLocation = resultResponse.getObject().getRecentLocation();
                    }
                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                    // Passport parsing has its own catch-all, so Gson errors here are logged and
                    // never reach the outer catches.
                    try {
                        BaseResultResponse<Passport> resultResponse = gson.fromJson(activity.documentResult, new TypeToken<BaseResultResponse<Passport>>() {}.getType());
                        if (resultResponse != null && resultResponse.getMessage() != null && resultResponse.getObject() != null && resultResponse.getMessage().equals("IDG-00000000")) {
                            String warning = null;
                            if (resultResponse.getObject().getWarning_msg() != null && !resultResponse.getObject().getWarning_msg().isEmpty())
                                warning = resultResponse.getObject().getWarning_msg().get(0);

                            if (warning != null && !warning.isEmpty()) {
                                // the warning is read but not acted on
                            }
                            // A passport fills only birthPlace.
                            activity.birthPlace = resultResponse.getObject().getBirth_place();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                    // Driver-license parse errors are logged through CheckUtil.logError instead of
                    // printed.
                    try {
                        BaseResultResponse<DriverLicense> resultResponse = gson.fromJson(activity.documentResult, new TypeToken<BaseResultResponse<DriverLicense>>() {}.getType());
                        if (resultResponse != null && resultResponse.getMessage() != null && resultResponse.getObject() != null && resultResponse.getMessage().equals("IDG-00000000")) {
                            String warning = null;
                            if (resultResponse.getObject().getWarning_msg() != null && !resultResponse.getObject().getWarning_msg().isEmpty())
                                warning = resultResponse.getObject().getWarning_msg().get(0);

                            if (warning != null && !warning.isEmpty()) {
                                // the warning is read but not acted on
                            }
                            // A driver license fills only recentLocation.
                            activity.recentLocation = resultResponse.getObject().getRecentLocation();
                        }
                    } catch (Exception e) {
                        CheckUtil.logError(e);
                    }

                }
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Translates a field only when its code is listed in postCodes and the field is non-empty;
     * a null list leaves every result "". A code listed twice repeats the call and keeps the last
     * answer.
     */
    public static void translateAllLocations(VnptFrontActivity activity) {
        // Runs as task 4, after parseDocumentResult, so it reads the location fields that method
        // stored.
        if (SdkConfig.postCodes != null) {
            for (int i = 0; i < SdkConfig.postCodes.size(); i++) {
                String code = SdkConfig.postCodes.get(i);
                if (!CheckUtil.isEmpty(code)) {
                    if (code.equals(SDKEnum.PostCodeEnum.ISSUE_PLACE.getValue()) && !CheckUtil.isEmpty(activity.issuePlace))
                        activity.issuePlaceResult = activity.translateLocation(activity.issuePlace);
                    if (code.equals(SDKEnum.PostCodeEnum.ORIGIN_LOCATION.getValue()) && !CheckUtil.isEmpty(activity.originLocation))
                        activity.originLocationResult = activity.translateLocation(activity.originLocation);
                    if (code.equals(SDKEnum.PostCodeEnum.RECENT_LOCATION.getValue()) && !CheckUtil.isEmpty(activity.recentLocation))
                        activity.recentLocationResult = activity.translateLocation(activity.recentLocation);
                    if (code.equals(SDKEnum.PostCodeEnum.BIRTH_PLACE.getValue()) && !CheckUtil.isEmpty(activity.birthPlace))
                        activity.birthPlaceResult = activity.translateLocation(activity.birthPlace);
                }
            }
        }
    }

    /**
     * Returns the post-code lookup's answer, or "" when a timeout was already flagged or the call
     * throws an I/O or JSON error; a timeout here also makes the remaining lookups in the loop
     * return "".
     */
    public final String translateLocation(String location) {
        try {
            if (!networkTimeout) {
                return ApiClient.requestPostCode(location);
            }
        } catch (InterruptedIOException e) {
            networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Static wrapper that lets the UI-thread runnable call returnResult through the activity
     * passed in.
     */
    public static void finishActivity(VnptFrontActivity activity) {
        activity.returnResult();
    }

    /**
     * Replaces whatever is in uiContainer and commits synchronously, so the fragment is attached
     * when this returns; the manager is fetched again if onSetupFragments has not set it.
     */
    public final void showFragment(BaseFragment fragment) {
        if (fragmentManager == null) fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.uiContainer, fragment);
        fragmentTransaction.commitNow();
    }

    /**
     * Packs every result field into an Intent, sets it as the result and finishes.
     */
    public final void returnResult() {
        Intent result = new Intent();
        result.putExtra("INFO_RESULT", documentResult);
        // A missing connection takes precedence over a timeout; networkTimeout is cleared only in
        // the timeout branch, so with no connection it stays set.
        if (!CheckUtil.isNetworkConnected(this))
            result.putExtra("NETWORK_PROBLEM", "no_connected");
        else if (networkTimeout) {
            result.putExtra("NETWORK_PROBLEM", "timeout");
            networkTimeout = false;
        }
        result.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessResult);

        // The image path and hash are added only when a capture was kept; the path comes from
        // FaceDetector.getPreviewPath with the key "front_preview".
        if (!CheckUtil.isBitmapEmpty(frontBitmap)) {
            result.putExtra("FRONT_IMAGE", FaceDetector.getPreviewPath(getApplicationContext(), "front_preview"));
            result.putExtra("HASH_FRONT", frontHash);
        }
        // DOCUMENT_TYPE is the global SdkConfig value, possibly changed earlier by
        // onDocumentSelected.
        result.putExtra("DOCUMENT_TYPE", SdkConfig.documentType);
        result.putExtra("ISSUE_PLACE_RESULT", issuePlaceResult);
        result.putExtra("ORIGIN_LOCATION_RESULT", originLocationResult);
        result.putExtra("RECENT_LOCATION_RESULT", recentLocationResult);
        result.putExtra("BIRTH_PLACE_RESULT", birthPlaceResult);

        // RESULT_OK is set even for an illegal document or a network problem; the caller tells
        // these apart by the extras.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Asks for confirmation before leaving; the yes button finishes without setResult, so the
     * caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        // Uses the Material alert theme when CheckUtil.isLollipop is true, the default dialog
        // theme otherwise.
        AlertDialog.Builder alert = CheckUtil.isLollipop() ? new AlertDialog.Builder(VnptFrontActivity.this, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(VnptFrontActivity.this);
        alert.setTitle(R.string.str_thongBao)
                .setMessage(R.string.back_pressed_guide_msg)
                .setPositiveButton(R.string.back_pressed_guide_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.back_pressed_guide_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Handles only the camera request code; other codes are passed to super and ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // Collects the denied permissions with their grant codes and counts them.
            Map<String, Integer> perms = new HashMap<>();
            int deniedPermission = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms.put(permissions[i], grantResults[i]);
                    deniedPermission++;
                }
            }
            // The break below means only the first denied entry gets a dialog; with the single
            // camera permission requested, at most one is shown.
            if (deniedPermission != 0) {
                for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                    // When a rationale is allowed, confirm asks again and cancel finishes the
                    // activity.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onConfirm() {
                                ActivityCompat.requestPermissions(VnptFrontActivity.this, permissions, PERMISSIONS_REQUEST_CAMERA);
                            }
                        });

                    } else {
                        // Without a rationale the user is sent to settings instead, since asking
                        // again would not show the system prompt.
                        DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission_denied), new DialogHelper.DialogCallback() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onConfirm() {
                                // Opens this app's details screen in system settings and finishes,
                                // so the flow must be started again after granting.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                    break;
                }
            }
        }
    }
}
