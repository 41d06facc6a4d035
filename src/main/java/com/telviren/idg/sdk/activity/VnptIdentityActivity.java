/*
 * Runs an identity-verification session. The user picks a document type or is given one, captures
 * the card's front, then its rear for identity and military cards, then a portrait. Each capture
 * posts upload and server-check tasks to one background HandlerThread, which runs them one at a
 * time in post order. Later tasks can therefore read the hashes, raw responses and flags that
 * earlier tasks stored in this activity's public fields. Four checks each set a done flag and test
 * isComplete, and the call that finds the gate complete runs updateValidationAndComplete. That
 * step may register the face, then either refreshes the result screen or returns the raw responses
 * in an Intent through finishWithResult.
 */
package com.telviren.idg.sdk.activity;

import ekyc.face.core.detector.FaceDetector;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import app.ekyc.capture.BaseFragment;
import app.ekyc.capture.Camera1Fragment;
import app.ekyc.capture.Camera2Fragment;
import app.ekyc.capture.StandardPortraitFragment;
import app.ekyc.capture.CaptureController;
import app.ekyc.capture.DocumentFragment;
import app.ekyc.capture.DocumentSelectFragment;
import app.ekyc.capture.FaceAddFragment;
import app.ekyc.capture.GuideFragment;
import app.ekyc.capture.HelpVideoFragment;
import app.ekyc.capture.PortraitFragment;
import app.ekyc.capture.RearCaptureFragment;
import app.ekyc.capture.ResultFragment;
import app.ekyc.capture.FaceGuideFragment;
import app.ekyc.capture.SampleCardTask;
import app.ekyc.capture.CompareResultUpdater;
import app.ekyc.capture.DocumentDetailRefreshTask;
import app.ekyc.capture.ExpiryTextUpdater;
import app.ekyc.capture.DocumentLivenessCardTask;
import app.ekyc.capture.DocumentNumberDetailTask;
import app.ekyc.capture.DocumentNumberValidTask;
import app.ekyc.capture.DocumentOcrTask;
import app.ekyc.capture.DocumentSameTypeTask;
import app.ekyc.capture.ExpireCardTask;
import app.ekyc.capture.NumberCardValidTask;
import app.ekyc.capture.FaceResultTask;
import app.ekyc.capture.VersionTextUpdater;
import ekyc.sdk.internal.core.network.ApiClient;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.DialogHelper;
import ekyc.sdk.internal.core.util.SdkConfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.CompareFaceObject;
import com.telviren.idg.sdk.model.CustomerInformation;
import com.telviren.idg.sdk.model.DriverLicense;
import com.telviren.idg.sdk.model.ExtraInfoObject;
import com.telviren.idg.sdk.model.IdentityCard;
import com.telviren.idg.sdk.model.LivenessResult;
import com.telviren.idg.sdk.model.MaskedObject;
import com.telviren.idg.sdk.model.Passport;
import com.telviren.idg.sdk.model.ValidationObject;
import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements the callbacks of the selection, guide, capture, portrait, face-add and result
 * fragments that onSetupFragments wires to it. Each fragment hands control back here, and the
 * activity decides which fragment replaces it in uiContainer.
 */
public class VnptIdentityActivity extends BaseSdkActivity implements
        CaptureController.CaptureListener,
        RearCaptureFragment.CaptureCallback,
        StandardPortraitFragment.CaptureCallback,
        DocumentSelectFragment.SelectionListener,
        FaceAddFragment.ResultListener,
        StandardPortraitFragment.CompleteCallback,
        ResultFragment.ResultCallback,
        GuideFragment.GuideListener,
        HelpVideoFragment.OnUnderstandListener,
        FaceGuideFragment.FaceGuideListener {
    private static final String TAG = "IDG_EkycIdentity";
    /**
     * Worker for every task posted through backgroundHandler. A HandlerThread runs its queue one
     * message at a time in post order, which is how uploadPortrait fills hashPortrait before
     * parseMaskedResult sends it. The card-size log and the add-face request run on threads of
     * their own instead.
     */
    public HandlerThread backgroundThread;
    /**
     * Bound to backgroundThread's looper at the end of onSetupFragments and set to null in
     * onDestroy, so tasks can be posted only between those two calls.
     */
    public Handler backgroundHandler;

    public FragmentManager fragmentManager;
    /**
     * Reassigned by replaceFragment on every call. The transaction begun in onSetupFragments is
     * committed there and not reused.
     */
    public FragmentTransaction fragmentTransaction;
    /**
     * frontBitmap and rearBitmap are immutable ARGB_8888 copies made by the capture callbacks, so
     * the activity owns them apart from the caller's bitmaps. portraitBitmap is decoded from the
     * stored portrait preview, and only finishWithResult reads it, to decide whether to return
     * PORTRAIT_IMAGE.
     */
    public Bitmap frontBitmap, rearBitmap, portraitBitmap;

    /**
     * dataReady, compareDone, livenessDone and maskedFaceDone form the gate that isComplete tests.
     * Each is set by its task (parseCardResults, compareFace, parseLivenessResult,
     * parseMaskedResult) on the success path and in its catch blocks, so a failed request still
     * lets the session reach updateValidationAndComplete.
     */
    public boolean dataReady = false;
    public boolean compareDone = false;
    public boolean livenessDone = false;
    /**
     * Set on the UI thread by onCaptured and never cleared in this activity, so once true it stays
     * true when parseCardResults reads it on the background thread.
     */
    public boolean portraitCaptured = false;
    public boolean maskedFaceDone = false;
    /**
     * onSetupFragments checks only index 0, while the whole array is what requestPermissions asks
     * for.
     */
    public String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Raw response bodies as ApiClient returns them, kept as text and handed unchanged to the
     * caller by finishWithResult. An empty string means the request was skipped after a timeout or
     * failed before returning. The parsers here treat empty and unparseable text alike, as a check
     * that did not pass.
     */
    public String ocrResult = "";
    public String compareResult = "";
    public String livenessResult = "";
    public String registerResult = "";
    /**
     * Identifiers returned by the upload calls. hashFront, hashRear and hashPortrait feed later
     * requests and customerInformation. finishWithResult returns each hash only when it is
     * non-empty, except HASH_FRONT, which follows the front image instead.
     */
    public String hashFront = "";
    public String hashRear = "";
    public String maskedFaceResult = "";
    public String hashPortrait = "";
    public String hashLeftPortrait = "";
    public String hashRightPortrait = "";
    /**
     * Raw card-liveness responses for each side. parseFrontLiveness and parseRearLiveness derive
     * livenessCardFrontOk and livenessCardRearOk from them, and both are returned as they came.
     */
    public String livenessCardFront = "";
    public String livenessCardRear = "";
    /**
     * Stays true once any request times out. Most later requests test it and are skipped, which
     * leaves their result strings unchanged. Only finishWithResult clears it, after reporting
     * timeout in NETWORK_PROBLEM.
     */
    public boolean networkTimeout = false;

    //Location
    public String issuePlaceRaw = "";
    /**
     * The Raw fields hold location text that parseCardResults copies from the OCR response.
     * Identity and military cards fill issue, origin and recent location, passports the birth
     * place, and driver licenses the recent location. resolveLocations converts the selected ones
     * into the Result fields, which finishWithResult returns unconditionally, empty when not
     * converted.
     */
    public String originLocationRaw = "";
    public String recentLocationRaw = "";
    public String birthPlaceRaw = "";
    public String issuePlaceResult = "";
    public String originLocationResult = "";
    public String recentLocationResult = "";
    public String birthPlaceResult = "";

    /**
     * Both must be true for isLivenessCardValid. The front flag starts false and is set true only
     * by a passing card-liveness response or when card liveness is off. The rear flag is also
     * preset true for one-sided documents, and onDocumentSelected resets it to false for two-sided
     * ones.
     */
    public boolean livenessCardFrontOk = false;
    public boolean livenessCardRearOk = false;
    /**
     * Raised when the front card-liveness response flags face swapping or returns IDG-00010003. An
     * IDG-00010003 OCR response raises it as well, unless it carries the type-mismatch error. Once
     * true, parseOcrResult clears OCR success and refreshUi marks the face-add screen's OCR
     * invalid.
     */
    public boolean faceSwapping = false;
    /**
     * Collects the OCR fields and the four success flags (OCR, compare, liveness, masked) that
     * decide allowAddFace. The whole object is what requestAddFace sends.
     */
    public CustomerInformation customerInformation = new CustomerInformation();
    /**
     * parseOcrResult raises expireCard when the document's expiry warning reads yes. sameType
     * starts true, only the type-mismatch OCR error lowers it, and it is reported only when
     * showSameType is set.
     */
    public boolean expireCard = false;
    public boolean sameType = true;
    /**
     * Taken from any compare response that carries a server version, whether or not the faces
     * matched. updateTexts shows it, and compareFace copies it into validationObject only on a
     * match.
     */
    public String serverVersion = "";
    /**
     * numberCardValid comes from CheckUtil.isNumberCardValid on a successful OCR response.
     * ocrSuccessFlag records that a success response with an object arrived, and it gates the
     * document-tab detail rows in refreshUi.
     */
    public boolean numberCardValid = false;
    public boolean ocrSuccessFlag = false;
    public boolean showSameType = false;

    /**
     * The per-part checks of the document number are computed only when numberCardValid is false.
     * After a valid number they keep their false defaults, and refreshUi does not show them.
     */
    public boolean provinceCodeValid = false;
    public boolean genderCodeValid = false;
    public boolean birthYearValid = false;
    public boolean issueDateValid = false;
    public boolean expireDateValid = false;
    /**
     * Set from CheckUtil.checkSampleWarning whenever the OCR response message is IDG-00010003.
     * refreshUi then shows the sample-card notice.
     */
    public boolean sampleCard = false;
    public boolean idLengthValid = false;
    /**
     * Computed in updateValidationAndComplete from the four customerInformation flags and returned
     * as CHECK_ALLOW_ADDFACE. It stays false if the session ends before that step.
     */
    public boolean allowAddFace = false;
    /** Set once refreshUi has shown (and counted) the validation rows. */
    public boolean uiRefreshed = false;

    /**
     * Summary of the checks, filled piece by piece by the parsers on the background thread and
     * serialised with Gson into VALIDATION_RESULT.
     */
    public ValidationObject validationObject = new ValidationObject();

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    /**
     * Runs once at setup. It loads the face model and asks for the camera permission without
     * waiting for the answer, which arrives later in onRequestPermissionsResult. It then builds
     * the flow's fragments with their listeners and adds the camera preview and the first screen
     * in one transaction. Last, it adjusts the static config for this session and starts the
     * background thread.
     */
    @Override
    public void onSetupFragments() {
        // onDestroy closes and clears the static FaceDetector.model, so loadModel is called again
        // each time the activity is set up.
        FaceDetector.loadModel(this);
        if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, an explanation dialog comes first. Cancelling it finishes
            // the activity, and confirming repeats the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0])) {
                DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onConfirm() {
                        // onRequestPermissionsResult filters on request code 20190, so both
                        // requests here and the retry there use it.
                        ActivityCompat.requestPermissions(VnptIdentityActivity.this, cameraPermissions, 20190);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(VnptIdentityActivity.this, cameraPermissions, 20190);
            }
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // All screens are created now, so callbacks can switch between them with replaceFragment
        // without building new instances. onDocumentSelected is the one place that swaps in a new
        // guide.
        documentSelectFragment = DocumentSelectFragment.newInstance();
        documentSelectFragment.selectionListener = this;

        captureController = CaptureController.newInstance();
        captureController.listener = this;

        rearCaptureFragment = RearCaptureFragment.newInstance();
        rearCaptureFragment.captureCallback = this;

        // Only the portrait fragment for the current version is created. showCameraFragment picks
        // by the same versionType, so that value has to stay the same during the session.
        if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            standardPortraitFragment = StandardPortraitFragment.newInstance();
            standardPortraitFragment.captureCallback = this;
            standardPortraitFragment.completeCallback = this;
        } else {
            portraitFragment = PortraitFragment.newInstance();
            portraitFragment.captureListener = this;
            portraitFragment.completeListener = this;
        }

        faceAddFragment = FaceAddFragment.newInstance();
        faceAddFragment.listener = this;

        documentFragment = DocumentFragment.newInstance();

        resultFragment = ResultFragment.newInstance();
        resultFragment.resultCallback = this;

        helpVideoFragment = HelpVideoFragment.newInstance();
        helpVideoFragment.understandListener = this;

        // default Standard - guide face
        int idRes = R.drawable.guide_face_standard;
        // Any language other than the English value, including an empty one, keeps the standard
        // guide image. Only the English value switches to the _en image.
        if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
            idRes = R.drawable.guide_face_standard;
        } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
            idRes = R.drawable.guide_face_standard_en;
        }

        faceGuideFragment = FaceGuideFragment.newInstance(idRes);
        faceGuideFragment.listener = this;

        // default CMT
        idRes = R.drawable.guide_cmt;
        // The guide image is chosen here only when the user cannot pick a document. Otherwise
        // onDocumentSelected builds the guide after selection.
        if (!SdkConfig.documentSelectionEnabled) {
            // Here the cases are the literals 1 to 4, while onDocumentSelected matches
            // DocumentTypeEnum values. Any other type keeps the guide_cmt default, and each case
            // picks its _en image only for the English language value.
            switch (SdkConfig.documentType) {
                case 1: {
                    //CMT
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        idRes = R.drawable.guide_cmt;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        idRes = R.drawable.guide_cmt_en;
                    }
                    break;
                }
                case 2: {
                    //HC
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        idRes = R.drawable.guide_hochieu;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        idRes = R.drawable.guide_hochieu_en;
                    }
                    break;
                }
                case 3: {
                    // military card
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        idRes = R.drawable.guide_military;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        idRes = R.drawable.guide_military_en;
                    }
                    break;
                }
                case 4: {
                    //GPLX
                    if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        idRes = R.drawable.guide_bang_lai_xe;
                    } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        idRes = R.drawable.guide_bang_lai_xe_en;
                    }
                    break;
                }
            }
        }

        guideFragment = GuideFragment.newInstance(idRes);
        guideFragment.listener = this;

        // The camera implementation is chosen here by platform level. onSwitchCamera and
        // showCameraFragment choose by SdkConfig.cameraApi, so that setting has to name the
        // implementation created here.
        if (CheckUtil.isLollipop()) {
            camera2Fragment = new Camera2Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera2Fragment);
        } else {
            camera1Fragment = new Camera1Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera1Fragment);
        }

        // The first screen is the selection list when the user may pick a document. Otherwise it
        // is the guide when guides are on, and otherwise the capture controller straight away.
        if (!SdkConfig.documentSelectionEnabled) {
            if (SdkConfig.guideEnabled) {
                fragmentTransaction.add(R.id.uiContainer, guideFragment);
            } else {
                fragmentTransaction.add(R.id.uiContainer, captureController);
            }
        } else {
            fragmentTransaction.add(R.id.uiContainer, documentSelectFragment);
        }

        // commit schedules the transaction to run later on the main thread. replaceFragment, by
        // contrast, uses commitNowAllowingStateLoss.
        fragmentTransaction.commit();

        if (!CheckUtil.isEmpty(SdkConfig.title)) {
            customerInformation.setTitle(SdkConfig.title);
        }

        // && binds tighter than ||, so this reads as (STANDARD without standard face liveness) or
        // (ADVANCED without advanced face liveness). SdkConfig fields are static, so add-face
        // stays disabled for later sessions in the process unless the caller sets it again.
        if (!SdkConfig.faceLivenessStandard && SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()
                || !SdkConfig.faceLivenessAdvanced && SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            SdkConfig.addFaceEnabled = false;
        }

        // Passports and driver licenses have no rear capture, so the rear card-liveness flag is
        // preset for them. onDocumentSelected repeats this after a selection.
        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            livenessCardRearOk = true;
        }

        // ApiClient is initialised before any background task can be posted.
        ApiClient.init();

        // The worker is started last. Capture callbacks post to backgroundHandler, so they rely on
        // this having run.
        backgroundThread = new HandlerThread("OkHttpBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    @Override
    public void onDocumentSelected(int type) {
        // A type that matches no branch keeps the guide_cmt image and leaves
        // SdkConfig.documentType as it was.
        int idRes = R.drawable.guide_cmt;
        if (type == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
            // documentType is static config, so the selection changes what every later step reads,
            // including card parsing and finishWithResult.
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                idRes = R.drawable.guide_cmt;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                idRes = R.drawable.guide_cmt_en;
            }
        } else if (type == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                idRes = R.drawable.guide_hochieu;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                idRes = R.drawable.guide_hochieu_en;
            }
        } else if (type == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                idRes = R.drawable.guide_military;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                idRes = R.drawable.guide_military_en;
            }
        } else if (type == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            SdkConfig.documentType = SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue();
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                idRes = R.drawable.guide_bang_lai_xe;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                idRes = R.drawable.guide_bang_lai_xe_en;
            }
        }

        // The new guide replaces the setup one in guideFragment, so later references reach the
        // guide for the selected type.
        GuideFragment fragment = GuideFragment.newInstance(idRes);
        guideFragment = fragment;
        fragment.listener = this;
        replaceFragment(fragment);

        // This mirrors the setup rule, because the selected type may have no rear side. A type
        // with a rear side needs its own rear check, whatever type the setup preset.
        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() ||
                SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            livenessCardRearOk = true;
        } else {
            livenessCardRearOk = false;
        }
    }

    @Override
    public void onUnderstand() {
        // Closing the help video goes straight to portrait capture.
        showCameraFragment();
    }

    @Override
    public void onSwitchCamera() {
        // Toggles the active camera. A cameraApi value that is neither CAMERA1 nor CAMERA2 does
        // nothing.
        if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA1.getValue()) {
            camera1Fragment.switchCamera();
        } else if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA2.getValue()) {
            camera2Fragment.switchCamera();
        }
    }

    /**
     * Puts the portrait capture screen for the current version in uiContainer. The Camera2 path
     * sets the requested lens directly. The Camera1 path has no such call here and reaches the
     * front lens with one switchCamera toggle when the front type is requested.
     */
    public final void showCameraFragment() {
        if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA2.getValue()) {
            camera2Fragment.setCameraType(SdkConfig.cameraType);

            if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                replaceFragment(standardPortraitFragment);
            } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                replaceFragment(portraitFragment);
            }
        } else if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA1.getValue()) {
            if (SdkConfig.cameraType == SDKEnum.CameraTypeEnum.FRONT.getValue()) {
                camera1Fragment.switchCamera();
            }
            if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                replaceFragment(standardPortraitFragment);
            } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                replaceFragment(portraitFragment);
            }
        }
    }

    @Override
    public void onResultExit() {
        // The result screen's exit returns the collected responses to the caller.
        finishWithResult();
    }

    @Override
    public void onShowCamera() {
        showCameraFragment();
    }

    @Override
    public void onShowFaceGuide() {
        // STANDARD versions show the still face guide and ADVANCED versions the help video.
        // showUiFragment makes the same choice.
        if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            replaceFragment(faceGuideFragment);
        } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            replaceFragment(helpVideoFragment);
        }
    }

    /*
   Action when portrait captured successful
   @param bitmap is portrait image
    */
    @Override
    public void onCaptured(Bitmap bitmap, Bitmap left, Bitmap right) {

        // An empty portrait returns before any flag is set, so no upload or check is started.
        if (CheckUtil.isBitmapEmpty(bitmap)) return;

        // The copy is immutable and owned by the activity. The caller's bitmap is recycled
        // straight after, so the caller must not draw it again.
        Bitmap localFaceBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        // Read later on the background thread by parseCardResults.
        portraitCaptured = true;

        // The loading indicator stays up until updateValidationAndComplete hides it after the gate
        // is complete.
        showLoading();

        // Also marks liveness as passing, so allowAddFace is not held back by a check that never
        // runs. Example: STANDARD with faceLivenessStandard false sets both here, and the last
        // task below then skips parseLivenessResult.
        if ((SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue() && !SdkConfig.faceLivenessStandard)
                || (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue() && !SdkConfig.faceLivenessAdvanced)
                ) {
            livenessDone = true;
            customerInformation.setLivenessSuccess(true);
        }

        // In the same way, with masked-face checking off, the masked step counts as done and
        // passed.
        if (!SdkConfig.maskedFaceEnabled) {
            maskedFaceDone = true;
            customerInformation.setMarkedSucess(true);
        }

        // Posted in this order on the single worker. The upload fills hashPortrait before
        // parseMaskedResult sends it, and parseMaskedResult settles the masked flag before
        // parseLivenessResult decides whether to show the masked failure. The card tasks posted by
        // the earlier capture callbacks sit ahead of all of these in the queue.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadPortrait(localFaceBitmap);
            }
        });
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                compareFace();
            }
        });

        // showResult only posts to the UI thread and returns, so the masked and liveness tasks are
        // not held up by the screen change.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.resultScreenEnabled) {
                    showResult();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.maskedFaceEnabled) {
                    parseMaskedResult();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue() && SdkConfig.faceLivenessStandard)
                        || (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue() && SdkConfig.faceLivenessAdvanced)
                        ) {
                    parseLivenessResult();
                }
            }
        });

        // decodeFile returns null when the preview file is missing or unreadable, and
        // finishWithResult treats that as no portrait image. This decode runs on the UI thread.
        portraitBitmap = BitmapFactory.decodeFile(FaceDetector.getPreviewPath(getApplicationContext(), "portrait_preview"));
    }

    /*
    Action when rear side captured successful
    @param original is the full image, as the camera took it
    @param cropped is the card cut from it
     */
    @Override
    public void onCapture(Bitmap original, Bitmap cropped) {

        // Either empty bitmap drops the whole rear capture: no copy, no task and no screen change.
        if (CheckUtil.isAnyBitmapEmpty(original, cropped)) return;

        // The useFirstBitmap setting decides whether the cropped or the full image is uploaded.
        rearBitmap = (SdkConfig.useFirstBitmap) ? original.copy(Bitmap.Config.ARGB_8888, false) : cropped.copy(Bitmap.Config.ARGB_8888, false);

        // Logs the JPEG size at quality 100 on a separate thread. The bytes are not used further.
        Thread sizeLogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                rearBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                Log.d(TAG, "rear bitmap size: " + byteArray.length);
            }
        });
        sizeLogThread.start();

        // This order follows the same single-thread rule. uploadCardRear fills hashRear before
        // parseRearLiveness reads it. parseCardResults then runs after both uploads, and
        // resolveLocations runs after parseCardResults has filled the raw location fields it
        // converts.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadCardRear(rearBitmap);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.cardLivenessEnabled) {
                    parseRearLiveness();
                } else {
                    livenessCardRearOk = true;
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                parseCardResults();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                resolveLocations();
            }
        });

        // After the rear side, the flow moves to the face guide when guides are on, otherwise
        // straight to portrait capture.
        if (SdkConfig.guideEnabled) {
            showUiFragment();
        } else {
            showCameraFragment();
        }
    }

    /**
     * Called after the last card side when guides are enabled.
     */
    public final void showUiFragment() {
        if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            replaceFragment(faceGuideFragment);
        } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            replaceFragment(helpVideoFragment);
        }
    }

    /*
    Action when front side captured successful
    @param original is the full image, as the camera took it
    @param cropped is the card cut from it
     */
    @Override
    public void onCardFrontCaptured(Bitmap original, Bitmap cropped) {

        // Either empty bitmap drops the front capture before anything is copied or posted.
        if (CheckUtil.isAnyBitmapEmpty(original, cropped)) return;

        frontBitmap = (SdkConfig.useFirstBitmap) ? original.copy(Bitmap.Config.ARGB_8888, false) : cropped.copy(Bitmap.Config.ARGB_8888, false);
        // original is recycled only after the copy is made, so the copy stays valid even when
        // useFirstBitmap chose it. cropped is left to the caller.
        original.recycle();

        // The front upload is posted before the card-liveness task because both share the
        // background thread. hashFront is therefore already set, or still empty after a failure,
        // when parseFrontLiveness sends it.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadCardFront(frontBitmap);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.cardLivenessEnabled) {
                    parseFrontLiveness();
                } else {
                    livenessCardFrontOk = true;
                }
            }
        });

        // Identity and military cards go on to the rear capture, which posts the OCR tasks.
        // Passports and driver licenses have one side, so the OCR and location tasks are posted
        // now, after the front liveness task. Any other documentType changes no screen and posts
        // nothing more.
        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            replaceFragment(rearCaptureFragment);
        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    parseCardResults();
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    resolveLocations();
                }
            });

            if (SdkConfig.guideEnabled) {
                showUiFragment();
            } else {
                showCameraFragment();
            }
        }
    }

    @Override
    public void onShowGuide() {
        // The guide's continue action opens the card capture controller.
        replaceFragment(captureController);
    }

    /**
     * The first task of a session, so it has no timeout check. SocketTimeoutException is a
     * subclass of InterruptedIOException, so a socket timeout also sets networkTimeout.
     */
    private void uploadCardFront(final Bitmap bitmap) {
        try {
            hashFront = ApiClient.postFrontCard(getApplicationContext(), bitmap);
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped after an earlier timeout, which leaves hashRear empty, and finishWithResult then
     * omits HASH_REAR.
     */
    private void uploadCardRear(final Bitmap bitmap) {

        try {
            if (!networkTimeout) {
                hashRear = ApiClient.postRearCard(getApplicationContext(), bitmap);
            }
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The hash is also stored as the customer's ipfs value, so it travels with
     * customerInformation. The upload is skipped after a timeout.
     */
    public void uploadPortrait(final Bitmap bitmap) {

        try {
            if (!networkTimeout) {
                hashPortrait = ApiClient.postPortrait(getApplicationContext(), bitmap);
                customerInformation.setIpfs(hashPortrait);
            }
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing sits in finally, so it also runs after a failed request on whatever
     * livenessCardFront holds, and an empty string skips it. The front passes only on IDG-00000000
     * with a liveness value and fake_liveness false. Face swapping is judged separately, so
     * IDG-00000000 with fake_liveness false and face_swapping true sets both livenessCardFrontOk
     * and faceSwapping.
     */
    public void parseFrontLiveness() {
        try {
            if (!networkTimeout) {
                livenessCardFront = ApiClient.requestLivenessCard(hashFront);
            }
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (!CheckUtil.isEmpty(livenessCardFront)) {
                    BaseResultResponse<LivenessResult> result = new Gson().fromJson(livenessCardFront, new TypeToken<BaseResultResponse<LivenessResult>>() {
                    }.getType());

                    if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                        if (result.getObject() != null && result.getObject().getLiveness() != null && !result.getObject().isFake_liveness()) {
                            livenessCardFrontOk = true;
                        }
                    }

                    if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                        if (result.getObject() != null && result.getObject().isFace_swapping()) {
                            faceSwapping = true;
                        }
                    }

                    // IDG-00010003 raises face swapping without any object check.
                    if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00010003")) {
                        faceSwapping = true;
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same pass rule as the front side, without the face-swapping checks. It can only set
     * livenessCardRearOk to true, so a failed or skipped request leaves the value that setup or
     * onDocumentSelected gave it.
     */
    public void parseRearLiveness() {

        try {
            if (!networkTimeout) {
                livenessCardRear = ApiClient.requestLivenessCard(hashRear);
            }
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (!CheckUtil.isEmpty(livenessCardRear)) {
                    BaseResultResponse<LivenessResult> result = new Gson().fromJson(livenessCardRear, new TypeToken<BaseResultResponse<LivenessResult>>() {
                    }.getType());

                    if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                        if (result.getObject() != null && result.getObject().getLiveness() != null && !result.getObject().isFake_liveness()) {
                            livenessCardRearOk = true;
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only when there is a result screen. Each text update runs on the face-add fragment's
     * host activity and is skipped when the fragment has no host.
     */
    public void updateTexts() {
        if (SdkConfig.resultScreenEnabled) {
            // show the compare result and the server version
            if (faceAddFragment.getHostActivity() != null) {
                faceAddFragment.getHostActivity().runOnUiThread(new CompareResultUpdater(faceAddFragment, compareResult));
            }
            if (faceAddFragment.getHostActivity() != null) {
                faceAddFragment.getHostActivity().runOnUiThread(new VersionTextUpdater(faceAddFragment, serverVersion));
            }
        }
    }

    /**
     * Does nothing until parseCardResults has set dataReady, and shows the rows once however many
     * times showResult runs. Fragment updates go through the host activity, and they are skipped
     * when the fragment has no host.
     */
    public void refreshUi() {
        if (dataReady && !uiRefreshed) {
            // showResult calls refreshUi on the UI thread, so each runOnUiThread below runs its
            // task at once, in the order written.
            faceAddFragment.showOcrResult(ocrResult);
            if (faceAddFragment.getHostActivity() != null) {
                faceAddFragment.getHostActivity().runOnUiThread(new ExpireCardTask(faceAddFragment, expireCard));
            }
            if (faceAddFragment.getHostActivity() != null) {
                faceAddFragment.getHostActivity().runOnUiThread(new NumberCardValidTask(faceAddFragment, numberCardValid));
            }
            // The document-tab rows exist only when validation is on.
            if (SdkConfig.validationEnabled) {
                try {
                    if (documentFragment.getHostActivity() != null) {
                        documentFragment.getHostActivity().runOnUiThread(new DocumentOcrTask(documentFragment, ocrResult));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The expiry, number and card-liveness rows need a successful OCR response.
                if (ocrSuccessFlag) {
                    if (documentFragment.getHostActivity() != null) {
                        documentFragment.getHostActivity().runOnUiThread(new ExpiryTextUpdater(documentFragment, expireCard));
                    }
                    if (documentFragment.getHostActivity() != null) {
                        documentFragment.getHostActivity().runOnUiThread(new DocumentNumberValidTask(documentFragment, numberCardValid));
                    }
                    boolean livenessCardValid = isLivenessCardValid();
                    if (documentFragment.getHostActivity() != null) {
                        documentFragment.getHostActivity().runOnUiThread(new DocumentLivenessCardTask(documentFragment, livenessCardValid));
                    }
                    // These rows show which parts of the number failed. Those checks were computed
                    // only for an invalid number.
                    if (!numberCardValid) {
                        if (documentFragment.getHostActivity() != null) {
                            documentFragment.getHostActivity().runOnUiThread(new DocumentNumberDetailTask(documentFragment,
                                    birthYearValid, issueDateValid, expireDateValid, idLengthValid, provinceCodeValid, genderCodeValid));
                        }
                        if (documentFragment.getHostActivity() != null) {
                            documentFragment.getHostActivity().runOnUiThread(new DocumentDetailRefreshTask(documentFragment));
                        }
                    }
                }
                if (showSameType) {
                    if (documentFragment.getHostActivity() != null) {
                        documentFragment.getHostActivity().runOnUiThread(new DocumentSameTypeTask(documentFragment, sameType));
                    }
                }
            }
            // This runs before the add-face decision, because the second task in
            // updateValidationAndComplete waits for uiRefreshed. A failed card liveness therefore
            // clears OCR success in time to block allowAddFace.
            if (!isLivenessCardValid()) {
                faceAddFragment.setOcrValid(false);
                customerInformation.setOcrSuccess(false);
            }
            // Face swapping marks only the screen here. parseCardResults has already cleared OCR
            // success for it.
            if (faceSwapping) faceAddFragment.setOcrValid(false);
            if (sampleCard) {
                if (faceAddFragment.getHostActivity() != null) {
                    faceAddFragment.getHostActivity().runOnUiThread(new SampleCardTask(faceAddFragment));
                }
            }
            // Set last, which releases the tasks waiting in updateValidationAndComplete.
            uiRefreshed = true;

        }
    }

    /**
     * Called once the gate is complete, from a background thread. Both runnables are queued on the
     * UI thread and run in order. The tab title runs first, unless it waits for refreshUi's rows.
     */
    public final void updateValidationAndComplete() {
        //On last data received
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rows are counted when refreshUi shows them, one second after showResult, so
                // the count waits for them, unless the screen is already gone.
                if (isDestroyed()) return;
                // postDelayed(this, 100) re-queues this same task every 100 ms. new Handler() is
                // bound to the main looper because this runs on the UI thread.
                if (SdkConfig.validationEnabled && SdkConfig.resultScreenEnabled && !uiRefreshed) {
                    new Handler().postDelayed(this, 100);
                    return;
                }
                if (SdkConfig.validationEnabled && SdkConfig.resultScreenEnabled) {
                    ResultFragment fragment = resultFragment;
                    SpannableString text;
                    int start;
                    int end;
                    ForegroundColorSpan span;
                    if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                        // The count is clamped to the total before display. Example: a count of 7
                        // with cardCheckTotal 6 shows 6/6 in green, and a count of 5 shows 5/6 in
                        // red.
                        if (SdkConfig.validationCount > fragment.cardCheckTotal) {
                            SdkConfig.validationCount = fragment.cardCheckTotal;
                        }
                        String title = String.format(fragment.getString(R.string.title_validation_count),
                                SdkConfig.validationCount + "/" + fragment.cardCheckTotal);
                        text = new SpannableString(title);
                        // The colour covers the text after the first colon. Without a colon,
                        // indexOf gives -1, so start is 0 and the whole title is coloured.
                        start = title.indexOf(":") + 1;
                        end = title.length();
                        span = SdkConfig.validationCount == fragment.cardCheckTotal
                                ? new ForegroundColorSpan(fragment.getResources().getColor(R.color.md_green_600))
                                : new ForegroundColorSpan(fragment.getResources().getColor(R.color.md_red_600));
                        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fragment.tabLayout.getTabAt(1).setText(text);
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                        if (SdkConfig.validationCount > fragment.cardCheckTotal) {
                            SdkConfig.validationCount = fragment.cardCheckTotal;
                        }
                        String title = String.format(fragment.getString(R.string.title_validation_count),
                                SdkConfig.validationCount + "/" + fragment.cardCheckTotal);
                        text = new SpannableString(title);
                        start = title.indexOf(":") + 1;
                        end = title.length();
                        span = SdkConfig.validationCount == fragment.cardCheckTotal
                                ? new ForegroundColorSpan(fragment.getResources().getColor(R.color.md_green_600))
                                : new ForegroundColorSpan(fragment.getResources().getColor(R.color.md_red_600));
                        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fragment.tabLayout.getTabAt(1).setText(text);
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()
                            || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                        if (SdkConfig.validationCount > fragment.passportCheckTotal) {
                            SdkConfig.validationCount = fragment.passportCheckTotal;
                        }
                        String title = String.format(fragment.getString(R.string.title_validation_count),
                                SdkConfig.validationCount + "/" + fragment.passportCheckTotal);
                        text = new SpannableString(title);
                        start = title.indexOf(":") + 1;
                        end = title.length();
                        span = SdkConfig.validationCount == fragment.passportCheckTotal
                                ? new ForegroundColorSpan(fragment.getResources().getColor(R.color.md_green_600))
                                : new ForegroundColorSpan(fragment.getResources().getColor(R.color.md_red_600));
                        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fragment.tabLayout.getTabAt(1).setText(text);
                    }
                    // validationCount is static, so it is reset after each display and starts the
                    // next session at zero.
                    SdkConfig.validationCount = 0;
                }
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // refreshUi rewrites the status texts, so the add-face outcome waits for it too.
                if (isDestroyed()) return;
                if (SdkConfig.resultScreenEnabled && !uiRefreshed) {
                    new Handler().postDelayed(this, 100);
                    return;
                }
                // All four flags must hold. Example: OCR passed and the faces matched, while
                // liveness and masked were preset by onCaptured because both checks are off; the
                // result is true.
                allowAddFace = (customerInformation.isOcrSuccess() && customerInformation.isCompareSuccess() && customerInformation.isLivenessSuccess() && customerInformation.isMarkedSucess());

                // The add-face request runs on its own thread rather than the background queue.
                // Its finally block returns to the UI thread to hide loading, then finishes or
                // shows the register result. That happens whether the request succeeded, failed or
                // was skipped after a timeout.
                if (SdkConfig.addFaceEnabled && allowAddFace) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!networkTimeout) {
                                    registerResult = ApiClient.requestAddFace(customerInformation);
                                }
                            } catch (InterruptedIOException ex) {
                                Log.d(TAG, "timeout addFace");
                                networkTimeout = true;
                                ex.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        if (!SdkConfig.resultScreenEnabled) {
                                            finishWithResult();
                                        } else {
                                            if (faceAddFragment.getHostActivity() != null) {
                                                faceAddFragment.getHostActivity().runOnUiThread(new FaceResultTask(faceAddFragment, registerResult));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    t.start();
                } else {
                    // Without add-face the outcome comes at once. With no result screen the
                    // activity finishes; otherwise the face-add result is refreshed now and once
                    // more a second later.
                    hideLoading();
                    if (!SdkConfig.resultScreenEnabled) {
                        finishWithResult();
                    } else {
                        faceAddFragment.refreshResult();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                faceAddFragment.refreshResult();
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * The change is applied synchronously, so it must be called on the UI thread. It also applies
     * when the activity has saved its state, as when the user left the app while the checks ran.
     * Background callers reach it through runOnUiThread, as showResult does.
     */
    public final void replaceFragment(BaseFragment fragment) {
        // Recovers the manager if this runs before onSetupFragments assigned it.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.uiContainer, fragment);
        fragmentTransaction.commitNowAllowingStateLoss();
    }

    /**
     * Runs only from the finally block of parseCardResults, after a success response. Every branch
     * here only clears OCR success, so it can only lower the value parseCardResults set to true.
     */
    public final void parseOcrResult() {
        if (ocrResult != null && !ocrResult.isEmpty()) {

            // In queue order both card-liveness tasks have already run, so isLivenessCardValid
            // reflects their responses.
            if (!isLivenessCardValid()) {
                customerInformation.setOcrSuccess(false);
            }
            if (faceSwapping) {
                customerInformation.setOcrSuccess(false);
            }

            if (!numberCardValid) {
                customerInformation.setOcrSuccess(false);
            }

            ExtraInfoObject extraInfoObject = new ExtraInfoObject();
            Gson gson = new Gson();
            try {
                // The same text is parsed again with the model for the document type, and its
                // fields are copied into customerInformation.
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {

                    BaseResultResponse<IdentityCard> result = gson.fromJson(ocrResult, new TypeToken<BaseResultResponse<IdentityCard>>() {
                    }.getType());
                    IdentityCard identityCard = result.getObject();

                    customerInformation.setCard_id(identityCard.getId());
                    customerInformation.setFullname(identityCard.getName());
                    customerInformation.setDob(identityCard.getBirthDay());
                    customerInformation.setGender(identityCard.getGender());
                    customerInformation.setAddress(identityCard.getRecentLocation());
                    customerInformation.setNationality(identityCard.getNationality());
                    customerInformation.setHometown(identityCard.getOriginLocation());

                    extraInfoObject.setHash_front(hashFront);
                    extraInfoObject.setHash_rear(hashRear);
                    customerInformation.setExtra_info(extraInfoObject);

                    // CMT cards carry the expiry warning in back_expire_warning and CCCD cards in
                    // expire_warning. Any other type id is not checked for expiry, and the match
                    // on yes ignores case.
                    if (identityCard.getTypeId() == SDKEnum.TypeIdCardEnum.CMT.getValue()) {
                        String backWarning = identityCard.getBack_expire_warning();
                        if (!CheckUtil.isEmpty(backWarning)) {
                            if (backWarning.equalsIgnoreCase("yes")) {
                                customerInformation.setOcrSuccess(false);
                                expireCard = true;
                            }
                        }
                    } else if (identityCard.getTypeId() == SDKEnum.TypeIdCardEnum.CCCD.getValue()) {
                        String backWarning = identityCard.getExpire_warning();
                        if (!CheckUtil.isEmpty(backWarning)) {
                            if (backWarning.equalsIgnoreCase("yes")) {
                                customerInformation.setOcrSuccess(false);
                                expireCard = true;
                            }
                        }
                    }

                    // The id probabilities, plus the name, birth-day and both location
                    // probabilities, are judged together by CheckUtil.isProbsValid. An invalid
                    // list clears OCR success.
                    List<Float> list = CheckUtil.toProbList(identityCard.getIdProbs());
                    list.add(identityCard.getNameProb());
                    list.add(identityCard.getBirthDayProb());
                    list.add(identityCard.getOriginLocationProb());
                    list.add(identityCard.getRecentLocationProb());

                    if (!CheckUtil.isProbsValid(list)) {
                        customerInformation.setOcrSuccess(false);
                    }

                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {

                    BaseResultResponse<IdentityCard> result = gson.fromJson(ocrResult, new TypeToken<BaseResultResponse<IdentityCard>>() {
                    }.getType());
                    IdentityCard identityCard = result.getObject();

                    customerInformation.setMilitary_id(identityCard.getId());
                    customerInformation.setFullname(identityCard.getName());
                    customerInformation.setDob(identityCard.getBirthDay());
                    customerInformation.setGender(identityCard.getGender());
                    customerInformation.setAddress(identityCard.getRecentLocation());
                    customerInformation.setNationality(identityCard.getNationality());
                    customerInformation.setHometown(identityCard.getOriginLocation());

                    extraInfoObject.setHash_front(hashFront);
                    extraInfoObject.setHash_rear(hashRear);
                    customerInformation.setExtra_info(extraInfoObject);

                    String backWarning = identityCard.getExpire_warning();
                    if (!CheckUtil.isEmpty(backWarning)) {
                        if (backWarning.equalsIgnoreCase("yes")) {
                            customerInformation.setOcrSuccess(false);
                            expireCard = true;
                        }
                    }

                    // Military cards judge only the id and name probabilities.
                    List<Float> list = CheckUtil.toProbList(identityCard.getIdProbs());
                    list.add(identityCard.getNameProb());

                    if (!CheckUtil.isProbsValid(list)) {
                        customerInformation.setOcrSuccess(false);
                    }

                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {

                    BaseResultResponse<Passport> result = gson.fromJson(ocrResult, new TypeToken<BaseResultResponse<Passport>>() {
                    }.getType());
                    Passport passport = result.getObject();
                    // Passports have no address field here, so hometown and address both take the
                    // birth place.
                    customerInformation.setCard_id(passport.getId());
                    customerInformation.setPassport_id(passport.getPassport_no());
                    customerInformation.setFullname(passport.getName());
                    customerInformation.setDob(passport.getBirth_day());
                    customerInformation.setGender(passport.getGender());
                    customerInformation.setHometown(passport.getBirth_place());
                    customerInformation.setNationality(passport.getNationality());
                    customerInformation.setAddress(passport.getBirth_place());
                    extraInfoObject.setHash_front(hashFront);
                    customerInformation.setExtra_info(extraInfoObject);

                    String backWarning = passport.getExpire_warning();
                    if (!CheckUtil.isEmpty(backWarning)) {
                        if (backWarning.equalsIgnoreCase("yes")) {
                            customerInformation.setOcrSuccess(false);
                            expireCard = true;
                        }
                    }
                    // Passports judge the id, name and birth-day probabilities.
                    List<Float> list = CheckUtil.toProbList(passport.getIdProbs());
                    list.add(passport.getNameProb());
                    list.add(passport.getBirthDayProb());

                    if (!CheckUtil.isProbsValid(list)) {
                        customerInformation.setOcrSuccess(false);
                    }

                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {

                    BaseResultResponse<DriverLicense> result = gson.fromJson(ocrResult, new TypeToken<BaseResultResponse<DriverLicense>>() {
                    }.getType());
                    DriverLicense driver_license = result.getObject();
                    customerInformation.setDriver_license_id(driver_license.getId());
                    customerInformation.setFullname(driver_license.getName());
                    customerInformation.setDob(driver_license.getBirthDay());
                    customerInformation.setGender(driver_license.getGender());
                    // Driver licenses fill both hometown and address from the recent location.
                    customerInformation.setHometown(driver_license.getRecentLocation());
                    customerInformation.setNationality(driver_license.getNationality());
                    customerInformation.setAddress(driver_license.getRecentLocation());
                    extraInfoObject.setHash_front(hashFront);
                    customerInformation.setExtra_info(extraInfoObject);

                    String backWarning = driver_license.getExpire_warning();
                    if (!CheckUtil.isEmpty(backWarning)) {
                        if (backWarning.equalsIgnoreCase("yes")) {
                            customerInformation.setOcrSuccess(false);
                            expireCard = true;
                        }
                    }

                    // Driver licenses judge the id, name, birth-day and recent-location
                    // probabilities.
                    List<Float> list = CheckUtil.toProbList(driver_license.getIdProbs());
                    list.add(driver_license.getNameProb());
                    list.add(driver_license.getBirthDayProb());
                    list.add(driver_license.getRecentLocationProb());

                    if (!CheckUtil.isProbsValid(list)) {
                        customerInformation.setOcrSuccess(false);
                    }
                }
            } catch (Exception e) {
                // A parse or mapping failure is logged, and the fields copied before it are kept.
                e.printStackTrace();
            }
            // Recorded whether or not mapping succeeded. expireCard stays false unless a warning
            // was read.
            validationObject.setExpire_card(expireCard);
        } else {
            customerInformation.setOcrSuccess(false);
        }
    }

    /**
     * Returns the converted text, or an empty string when the request was skipped after a timeout
     * or failed.
     */
    public final String convertLocation(String location) {
        String converted = "";
        try {
            if (!networkTimeout) {
                converted = ApiClient.requestPostCode(location);
            }
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return converted;
    }

    /**
     * Parsing runs even when the request was skipped, and Gson returns null for an empty string,
     * so a skipped compare counts as no match. A success message whose msg reads MATCH in any case
     * counts as a match: match, Match and MATCH all pass. compareDone is set on the success path
     * and in both catches.
     */
    public void compareFace() {
        boolean match = false;
        try {
            if (!networkTimeout) {
                compareResult = ApiClient.requestCompareFace();
            }
            BaseResultResponse<CompareFaceObject> result = new Gson().fromJson(compareResult, new TypeToken<BaseResultResponse<CompareFaceObject>>() {
            }.getType());

            // The server version is kept from any response that has one, matched or not.
            if (result != null && result.getServer_version() != null) {
                serverVersion = result.getServer_version();
            }

            if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                // A missing object or msg throws here, and the catch marks the step done without a
                // match.
                String compare = result.getObject().getMsg().toUpperCase();
                if (compare.equals("MATCH")) match = true;
            }
            compareDone = true;
        } catch (SocketTimeoutException e) {
            networkTimeout = true;
            compareDone = true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot compare -> " + e);
            compareDone = true;
        } finally {
            // Compare success and the server version in validationObject are recorded only for a
            // match.
            if (match) {
                customerInformation.setCompareSuccess(true);
                validationObject.setVersion_server(serverVersion);
            }
        }
        if (isComplete()) {
            updateValidationAndComplete();
        }
    }

    /**
     * This request has no timeout check. The face passes only when liveness reads success,
     * is_eye_open reads yes and blur_face is not yes. Example: success, yes, no passes, while
     * success, yes, yes fails on blur. livenessDone is set on the success path and in both
     * catches.
     */
    public void parseLivenessResult() {
        boolean liveness = false;
        boolean eye = false;
        boolean blurFace = false;
        try {
            livenessResult = ApiClient.requestLivenessFace();
            BaseResultResponse<LivenessResult> result = new Gson().fromJson(livenessResult, new TypeToken<BaseResultResponse<LivenessResult>>() {
            }.getType());
            if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                if (result.getObject().getLiveness().equals("success")) {
                    liveness = true;
                }
            }

            if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                if (result.getObject().getIs_eye_open().equals("yes")) {
                    eye = true;
                }
            }

            if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                if (result.getObject().getBlur_face().equals("yes")) {
                    blurFace = true;
                }
            }
            livenessDone = true;
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            ex.printStackTrace();
            livenessDone = true;
        } catch (Exception e) {
            e.printStackTrace();
            livenessDone = true;
        } finally {
            if (liveness && eye && !blurFace) {
                customerInformation.setLivenessSuccess(true);
            }

            if (SdkConfig.resultScreenEnabled) {
                // parseMaskedResult runs before this task, so a failed masked check is already
                // final here, and its message replaces the liveness result on the face-add screen.
                if (SdkConfig.maskedFaceEnabled && !customerInformation.isMarkedSucess()) {
                    faceAddFragment.showMaskedFaceFailed();
                } else {
                    faceAddFragment.showLivenessResult(livenessResult);
                }
                if (SdkConfig.validationEnabled) {
                    documentFragment.setLivenessResult(livenessResult, faceSwapping);
                }
            }
            // Only the liveness value is recorded. The eye and blur results do not reach
            // validationObject.
            validationObject.setLiveness_face(liveness);
        }
        if (isComplete()) {
            updateValidationAndComplete();
        }
    }

    /**
     * Completes the maskedFaceDone flag. It is set on every path, and set again in finally, so a
     * failed request still lets the flow finish. Only a success response with masked equal to "no"
     * counts as passing.
     */
    public void parseMaskedResult() {
        try {
            if (!networkTimeout) {
                // uploadPortrait filled hashPortrait earlier in the queue, or left it empty if
                // that upload failed.
                maskedFaceResult = ApiClient.requestMaskedFace(hashPortrait);
            }
            maskedFaceDone = true;
        } catch (InterruptedIOException ex) {
            networkTimeout = true;
            maskedFaceDone = true;
        } catch (IOException e) {
            e.printStackTrace();
            maskedFaceDone = true;
        } catch (JSONException e) {
            e.printStackTrace();
            maskedFaceDone = true;
        } finally {
            try {
                // The response is parsed even when the request was skipped. Gson gives null for
                // empty text, so nothing is marked as passing.
                BaseResultResponse<MaskedObject> result = new Gson().fromJson(maskedFaceResult, new TypeToken<BaseResultResponse<MaskedObject>>() {
                }.getType());
                if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00000000")) {
                    if (result.getObject() != null && !CheckUtil.isEmpty(result.getObject().getMasked())) {
                        if (result.getObject().getMasked().equals("no")) {
                            customerInformation.setMarkedSucess(true);
                        }
                    }
                }

                if (SdkConfig.resultScreenEnabled && SdkConfig.validationEnabled) {
                    // Masked face is reported as passing only when the feature is on and the check
                    // passed.
                    documentFragment.setMaskedFace(SdkConfig.maskedFaceEnabled && customerInformation.isMarkedSucess());
                }

                validationObject.setMasked_face(SdkConfig.maskedFaceEnabled && customerInformation.isMarkedSucess());
            } catch (Exception e) {
                e.printStackTrace();
            }
            maskedFaceDone = true;
        }
        if (isComplete()) {
            updateValidationAndComplete();
        }
    }

    /**
     * Each configured type converts its location only when the raw value is non-empty. Repeated
     * entries in postCodes repeat the request.
     */
    public void resolveLocations() {
        // A null list converts nothing. Example: a list holding the issue-place and birth-place
        // values converts only the issue place for an identity card, because only passports fill
        // birthPlaceRaw.
        if (SdkConfig.postCodes != null) {
            for (int i = 0; i < SdkConfig.postCodes.size(); i++) {
                String v = SdkConfig.postCodes.get(i);
                if (!CheckUtil.isEmpty(v)) {
                    if (v.equals(SDKEnum.PostCodeEnum.ISSUE_PLACE.getValue()) && !CheckUtil.isEmpty(issuePlaceRaw)) {
                        issuePlaceResult = convertLocation(issuePlaceRaw);
                    }
                    if (v.equals(SDKEnum.PostCodeEnum.ORIGIN_LOCATION.getValue()) && !CheckUtil.isEmpty(originLocationRaw)) {
                        originLocationResult = convertLocation(originLocationRaw);
                    }
                    if (v.equals(SDKEnum.PostCodeEnum.RECENT_LOCATION.getValue()) && !CheckUtil.isEmpty(recentLocationRaw)) {
                        recentLocationResult = convertLocation(recentLocationRaw);
                    }
                    if (v.equals(SDKEnum.PostCodeEnum.BIRTH_PLACE.getValue()) && !CheckUtil.isEmpty(birthPlaceRaw)) {
                        birthPlaceResult = convertLocation(birthPlaceRaw);
                    }
                }
            }
        }
    }

    /**
     * Fetches OCR, decides OCR success and per-field validity, and copies the raw locations. OCR
     * success is set true right after the request, and later steps can only clear it. If the
     * request is skipped after a timeout, ocrResult stays empty and Gson returns null. ocr then
     * stays false, and the finally block clears OCR success.
     */
    public final void parseCardResults() {
        boolean ocr = false;

        try {
            if (!networkTimeout) {
                ocrResult = ApiClient.requestOcr();
                customerInformation.setOcrSuccess(true);
            }
            Gson gson = new Gson();
            String msg = null;
            // Identity and military cards share the IdentityCard model and this branch. Unlike the
            // other types it has no inner try, so a JSON syntax error goes to the outer catch
            // blocks.
            if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                BaseResultResponse<IdentityCard> identityCardResult = gson.fromJson(ocrResult, new TypeToken<BaseResultResponse<IdentityCard>>() {
                }.getType());
                if (identityCardResult != null && identityCardResult.getMessage() != null
                        && identityCardResult.getObject() != null && identityCardResult.getMessage().equals("IDG-00000000")) {
                    // showSameType is set on the success path and also on the front/rear
                    // type-mismatch error below. It controls whether the same-type result is
                    // reported at all.
                    showSameType = true;
                    ocrSuccessFlag = true;

                    // Only the first warning message is checked. A non-empty one clears OCR
                    // success, but the OCR still counts as received.
                    if (identityCardResult.getObject().getWarning_msg() != null && !identityCardResult.getObject().getWarning_msg().isEmpty()) {
                        msg = identityCardResult.getObject().getWarning_msg().get(0);
                    }
                    if (msg != null && !msg.isEmpty()) {
                        customerInformation.setOcrSuccess(false);
                    }
                    ocr = true;

                    // The sub-checks run only for an invalid number, and a valid one skips them.
                    numberCardValid = CheckUtil.isNumberCardValid(ocrResult);
                    if (!numberCardValid) {
                        provinceCodeValid = CheckUtil.checkProvinceCode(ocrResult);
                        genderCodeValid = CheckUtil.checkGenderCode(ocrResult);
                        birthYearValid = CheckUtil.checkBirthYear(ocrResult);
                        issueDateValid = CheckUtil.checkIssueDate(ocrResult);
                        expireDateValid = CheckUtil.checkExpireDate(ocrResult);
                        idLengthValid = CheckUtil.checkIdLength(ocrResult);
                    }
                    issuePlaceRaw = identityCardResult.getObject().getIssuePlace();
                    originLocationRaw = identityCardResult.getObject().getOriginLocation();
                    recentLocationRaw = identityCardResult.getObject().getRecentLocation();

                } else if (identityCardResult != null && identityCardResult.getMessage() != null && identityCardResult.getMessage().equals("IDG-00010003")
                        && identityCardResult.getErrors() != null && !identityCardResult.getErrors().isEmpty() && identityCardResult.getErrors().get(0) != null
                        && identityCardResult.getErrors().get(0).equalsIgnoreCase("Dau vao mat truoc va sau khong cung loai")) {
                    // The mismatch case is matched on the first error's text, ignoring case, and
                    // lowers sameType without raising faceSwapping. Any other IDG-00010003 raises
                    // faceSwapping.
                    sameType = false;
                    showSameType = true;
                } else if (identityCardResult != null && identityCardResult.getMessage() != null && identityCardResult.getMessage().equals("IDG-00010003")) {
                    faceSwapping = true;
                }
                // Every IDG-00010003 response, mismatch included, is also checked for the
                // sample-card warning.
                if (identityCardResult != null && identityCardResult.getMessage() != null && identityCardResult.getMessage().equals("IDG-00010003")) {
                    sampleCard = CheckUtil.checkSampleWarning(ocrResult);
                }

            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                // The inner try absorbs any parse failure, so dataReady is still set after a bad
                // passport response.
                try {
                    BaseResultResponse<Passport> result = gson.fromJson(ocrResult, new TypeToken<BaseResultResponse<Passport>>() {
                    }.getType());

                    if (result != null && result.getMessage() != null
                            && result.getObject() != null && result.getMessage().equals("IDG-00000000")) {
                        ocrSuccessFlag = true;

                        if (result.getObject().getWarning_msg() != null && !result.getObject().getWarning_msg().isEmpty()) {
                            msg = result.getObject().getWarning_msg().get(0);
                        }

                        if (msg != null && !msg.isEmpty()) {
                            customerInformation.setOcrSuccess(false);
                        }
                        ocr = true;

                        numberCardValid = CheckUtil.isNumberCardValid(ocrResult);
                        if (!numberCardValid) {
                            provinceCodeValid = CheckUtil.checkProvinceCode(ocrResult);
                            genderCodeValid = CheckUtil.checkGenderCode(ocrResult);
                            birthYearValid = CheckUtil.checkBirthYear(ocrResult);
                            issueDateValid = CheckUtil.checkIssueDate(ocrResult);
                            expireDateValid = CheckUtil.checkExpireDate(ocrResult);
                            idLengthValid = CheckUtil.checkIdLength(ocrResult);
                        }
                        birthPlaceRaw = result.getObject().getBirth_place();
                    } else if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00010003")) {
                        faceSwapping = true;
                    }

                    if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00010003")) {
                        sampleCard = CheckUtil.checkSampleWarning(ocrResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                // As for passports, a bad driver-license response is logged here and dataReady is
                // still set.
                try {
                    BaseResultResponse<DriverLicense> result = gson.fromJson(ocrResult, new TypeToken<BaseResultResponse<DriverLicense>>() {
                    }.getType());

                    if (result != null && result.getMessage() != null
                            && result.getObject() != null && result.getMessage().equals("IDG-00000000")) {
                        ocrSuccessFlag = true;

                        if (result.getObject().getWarning_msg() != null && !result.getObject().getWarning_msg().isEmpty()) {
                            msg = result.getObject().getWarning_msg().get(0);
                        }

                        if (msg != null && !msg.isEmpty()) {
                            customerInformation.setOcrSuccess(false);
                        }
                        ocr = true;

                        numberCardValid = CheckUtil.isNumberCardValid(ocrResult);
                        if (!numberCardValid) {
                            provinceCodeValid = CheckUtil.checkProvinceCode(ocrResult);
                            genderCodeValid = CheckUtil.checkGenderCode(ocrResult);
                            birthYearValid = CheckUtil.checkBirthYear(ocrResult);
                            issueDateValid = CheckUtil.checkIssueDate(ocrResult);
                            expireDateValid = CheckUtil.checkExpireDate(ocrResult);
                            idLengthValid = CheckUtil.checkIdLength(ocrResult);
                        }
                        recentLocationRaw = result.getObject().getRecentLocation();
                    } else if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00010003")) {
                        faceSwapping = true;
                    }

                    if (result != null && result.getMessage() != null && result.getMessage().equals("IDG-00010003")) {
                        sampleCard = CheckUtil.checkSampleWarning(ocrResult);
                    }
                } catch (Exception e) {
                    CheckUtil.logError(e);
                }
            }
            // Reached after any handled document type, and also when the type matches no branch.
            dataReady = true;
        } catch (InterruptedIOException ex) {
            // Each handled failure also sets dataReady, so the gate does not wait forever on OCR.
            networkTimeout = true;
            dataReady = true;
            ex.printStackTrace();
        } catch (JSONException e) {
            dataReady = true;
            e.printStackTrace();
        } catch (IOException e) {
            dataReady = true;
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            dataReady = true;
            e.printStackTrace();
        } finally {
            // Without a successful OCR response, OCR success is cleared. With one, parseOcrResult
            // maps the fields and may clear it.
            if (ocr) {
                parseOcrResult();
            } else {
                customerInformation.setOcrSuccess(false);
            }
            // Card liveness is recorded as one value that needs both sides, and both liveness
            // tasks ran earlier in the queue.
            validationObject.setLiveness_card(livenessCardRearOk && livenessCardFrontOk);
            validationObject.setNumber_card_valid(numberCardValid);
            // portraitCaptured is set on the UI thread in onCaptured. The result screen opens
            // from here only if the portrait arrived while OCR was still in progress.
            if (portraitCaptured && SdkConfig.resultScreenEnabled) {
                showResult();
            }

            // The same-type value is reported only when showSameType was set. The show flag always
            // mirrors showSameType.
            if (showSameType) {
                validationObject.setSampe_type_card(sameType);
            }
            validationObject.setShow_sampe_type(showSameType);
            validationObject.setShow_ocr_success(ocrSuccessFlag);
        }
        // Checked after finally, so the flags set there count.
        if (isComplete()) {
            updateValidationAndComplete();
        }
    }

    /**
     * This is the gate for the final step. Each of compareFace, parseLivenessResult,
     * parseMaskedResult and parseCardResults checks it when it ends, and whichever finishes last
     * triggers updateValidationAndComplete. onCaptured presets livenessDone and maskedFaceDone when
     * those checks are off, so the gate does not wait on tasks that are never posted.
     */
    public final boolean isComplete() {
        return dataReady && compareDone && livenessDone && maskedFaceDone;
    }

    /**
     * Both card sides must pass. A side with no capture, or with card liveness off, was preset
     * true.
     */
    public boolean isLivenessCardValid() {
        Log.d(TAG, String.valueOf(livenessCardFrontOk && livenessCardRearOk));
        return livenessCardFrontOk && livenessCardRearOk;
    }

    /**
     * Packs the raw responses, hashes, image paths, location results and validation JSON into the
     * result Intent, then finishes. It is called from the result screen's exit, from back press on
     * the result screen, and from updateValidationAndComplete when there is no result screen.
     */
    @SuppressLint("NewApi")
    public final void finishWithResult() {
        Log.d(TAG, "setDataResult");

        Intent intent = new Intent();
        intent.putExtra("INFO_RESULT", ocrResult);
        intent.putExtra("COMPARE_RESULT", compareResult);
        intent.putExtra("LIVENESS_RESULT", livenessResult);
        intent.putExtra("REGISTER_RESULT", registerResult);
        intent.putExtra("MASKED_FACE_RESULT", maskedFaceResult);

        intent.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessCardFront);
        intent.putExtra("LIVENESS_CARD_REAR_RESULT", livenessCardRear);

        // Lost connectivity takes precedence over a timeout. The timeout flag is cleared only in
        // the connected branch, after being reported.
        if (!CheckUtil.isNetworkConnected(this)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else {
            if (networkTimeout) {
                intent.putExtra("NETWORK_PROBLEM", "timeout");
                networkTimeout = false;
            }
        }

        // Image paths point at the stored preview files and are added only when the activity's
        // bitmap is non-empty. HASH_FRONT follows the front image and may be empty.
        if (!CheckUtil.isBitmapEmpty(frontBitmap)) {
            intent.putExtra("FRONT_IMAGE", FaceDetector.getPreviewPath(getApplicationContext(), "front_preview"));
            intent.putExtra("HASH_FRONT", hashFront);
        }

        // The rear hash and the rear image apply only to two-sided documents.
        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            if (!CheckUtil.isEmpty(hashRear))
                intent.putExtra("HASH_REAR", hashRear);
        }

        if (!CheckUtil.isEmpty(hashPortrait))
            intent.putExtra("HASH_PORTRAIT", hashPortrait);
        if (!CheckUtil.isEmpty(hashLeftPortrait))
            intent.putExtra("HASH_LEFT_PORTRAIT", hashLeftPortrait);
        if (!CheckUtil.isEmpty(hashRightPortrait))
            intent.putExtra("HASH_RIGHT_PORTRAIT", hashRightPortrait);

        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            if (!CheckUtil.isBitmapEmpty(rearBitmap)) {
                intent.putExtra("REAR_IMAGE", FaceDetector.getPreviewPath(getApplicationContext(), "rear_preview"));
            }
        }

        if (!CheckUtil.isBitmapEmpty(portraitBitmap)) {
            intent.putExtra("PORTRAIT_IMAGE", FaceDetector.getPreviewPath(getApplicationContext(), "portrait_preview"));
        }

        // Location results are added unconditionally, empty when not converted.
        intent.putExtra("ISSUE_PLACE_RESULT", issuePlaceResult);
        intent.putExtra("ORIGIN_LOCATION_RESULT", originLocationResult);
        intent.putExtra("RECENT_LOCATION_RESULT", recentLocationResult);
        intent.putExtra("BIRTH_PLACE_RESULT", birthPlaceResult);

        intent.putExtra("DOCUMENT_TYPE", SdkConfig.documentType);
        intent.putExtra("CHECK_ALLOW_ADDFACE", allowAddFace);

        // Gson serialises the fields of validationObject, and the extra is added only when that
        // text is non-empty.
        String jsonValidate = new Gson().toJson(validationObject);
        if (!CheckUtil.isEmpty(jsonValidate)) {
            intent.putExtra("VALIDATION_RESULT", jsonValidate);
        }

        // RESULT_OK is set on every call, even when checks failed, so callers judge the outcome
        // from the extras.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * May be called from the background thread, so the screen change is posted to the UI thread.
     * It can run from onCaptured's queue slot and again from parseCardResults, and each run
     * replaces the screen again.
     */
    public final void showResult() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With validation on, the tabbed result screen is shown and its rows are filled
                // one second later. Otherwise the face-add screen is shown and filled at once.
                if (SdkConfig.validationEnabled) {
                    replaceFragment(resultFragment);
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // A user who left the result screen within that second has nothing
                            // left to refresh.
                            if (isDestroyed()) return;
                            refreshUi();
                            updateTexts();
                        }
                    }, 1000);
                } else {
                    replaceFragment(faceAddFragment);
                    refreshUi();
                    updateTexts();
                }
            }
        });
    }

    /**
     * On the result screen, back returns the collected results. Elsewhere a confirmation dialog
     * appears, and confirming calls finish without setResult, so the caller gets RESULT_CANCELED
     * and no extras.
     */
    @Override
    public void onBackPressed() {
        if (BaseFragment.currentFragmentType == SDKEnum.UIFragmentEnum.RESULT.getValue()){
            finishWithResult();
        } else {
            AlertDialog.Builder builder;
            // From Lollipop on, the dialog uses the platform Material alert theme.
            if (CheckUtil.isLollipop()) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(R.string.str_thongBao)
                    .setMessage(R.string.back_pressed_guide_msg)
                    .setPositiveButton(R.string.back_pressed_guide_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.back_pressed_guide_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Only request 20190 is handled. Denied permissions are collected, and one entry from that map
     * decides the dialog. If the system still allows asking, confirming asks again with the same
     * array; if not, confirming opens this app's settings page and finishes. Cancelling either
     * dialog finishes the activity. Example: a camera denial with do-not-ask-again makes
     * shouldShowRequestPermissionRationale false, so the settings dialog appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 20190) {
            int denied = 0;
            // Denied permissions keyed by name. With one permission requested, it holds at most
            // one entry.
            Map<String, Integer> perms = new HashMap<>();

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms.put(permissions[i], grantResults[i]);
                    denied++;
                }
            }

            if (denied != 0) {
                for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onConfirm() {
                                ActivityCompat.requestPermissions(VnptIdentityActivity.this, permissions, 20190);
                            }
                        });
                    } else {
                        DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission_denied), new DialogHelper.DialogCallback() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onConfirm() {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                                finish();
                            }
                        });
                    }
                    // Only one dialog is shown, however many permissions were denied.
                    break;
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Stop the background thread
        // The tasks still queued are dropped; join waits only for the one running.
        backgroundThread.quit();
        try {
            backgroundThread.join();
            // The fields are cleared only after join returns, so an interrupted join leaves them
            // set.
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // FaceDetector.model is static, so closing its interpreter and clearing it frees the model
        // for the whole process, and the next onSetupFragments loads it again.
        if (FaceDetector.model != null) {
            FaceDetector.model.interpreter.close();
            FaceDetector.model.interpreter = null;
            FaceDetector.model = null;
        }
        super.onDestroy();
    }
}
