/*
 * Gives each check flow one start-up order. It sets the subclass's layout, loads every option from
 * the starting Intent into the static SdkConfig and cropRegion, then lets the subclass build its
 * screens into the public fields. showLoading and hideLoading share one loading dialog from any
 * thread by posting to the UI thread, and the dialog is dismissed when the activity is destroyed.
 * Because the options live in static fields, the most recent readOptions call decides what every
 * screen sees.
 */
package ekyc.sdk.internal.core.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.KeyIntentConstants;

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
import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * The base of the four check flows: the layout with the camera under the screens, the options
 * read from the starting Intent, the screens the flow builds, and a loading dialog.
 */
public abstract class BaseSdkActivity extends AppCompatActivity {

    /**
     * The face region in camera frame pixels: width, unused, top, bottom. 0 until the camera
     * knows its frame size.
     */
    public static int[] cropRegion = new int[4];

    /**
     * Null until the subclass's onSetupFragments assigns them.
     */
    public DocumentSelectFragment documentSelectFragment;
    public CaptureController captureController;
    public RearCaptureFragment rearCaptureFragment;
    public FaceAddFragment faceAddFragment;
    public GuideFragment guideFragment;
    public Camera1Fragment camera1Fragment;
    public Camera2Fragment camera2Fragment;
    public StandardPortraitFragment standardPortraitFragment;
    public PortraitFragment portraitFragment;
    public HelpVideoFragment helpVideoFragment;
    public FaceGuideFragment faceGuideFragment;
    public DocumentFragment documentFragment;
    public ResultFragment resultFragment;

    /**
     * Created on the first showLoading and reused after.
     */
    public ProgressDialog loadingDialog;

    /**
     * The layout resource, set before the options are read.
     */
    public abstract int getLayoutId();

    /** Builds the flow's screens; called once the layout is set and the options are read. */
    public abstract void onSetupFragments();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so its views exist when onSetupFragments runs.
        setContentView(getLayoutId());
        // Options are read before the screens are built, so each screen sees this Intent's values.
        readOptions(getIntent());
        onSetupFragments();
    }

    /** Every option back at its default, then each one the Intent gives. */
    public static void readOptions(Intent intent) {
        // The reset comes first, so values from an earlier check do not carry into this one when
        // an extra is missing.
        SdkConfig.reset();
        // A new array replaces the old one instead of clearing it, so a holder of the old array
        // keeps the old values.
        cropRegion = new int[4];
        // Each read passes the field's reset value as its default. An absent extra, or one of
        // another type, leaves that default in place.
        SdkConfig.documentType = intent.getIntExtra(KeyIntentConstants.DOCUMENT_TYPE, SdkConfig.documentType);
        SdkConfig.language = text(intent, KeyIntentConstants.LANGUAGE, SdkConfig.language);
        SdkConfig.versionType = intent.getIntExtra(KeyIntentConstants.VERSION_SDK, SdkConfig.versionType);
        SdkConfig.multiFaceMode = intent.getIntExtra(KeyIntentConstants.VERSION_MULTI_FACE, SdkConfig.multiFaceMode);
        SdkConfig.documentSelectionEnabled = intent.getBooleanExtra(KeyIntentConstants.SELECT_DOCUMENT, SdkConfig.documentSelectionEnabled);
        SdkConfig.selectDocumentTitle = text(intent, KeyIntentConstants.TITLE_SELECT, SdkConfig.selectDocumentTitle);
        SdkConfig.selectDocumentSubtitle = text(intent, KeyIntentConstants.SUBTITLE_SELECT, SdkConfig.selectDocumentSubtitle);
        SdkConfig.hideTradeMark = intent.getBooleanExtra(KeyIntentConstants.HIDE_TRADE_MARK, SdkConfig.hideTradeMark);
        SdkConfig.customLayout = intent.getBooleanExtra(KeyIntentConstants.CHANGE_THEME, SdkConfig.customLayout);
        SdkConfig.buttonColor = intent.getIntExtra(KeyIntentConstants.CHANGE_COLOR, SdkConfig.buttonColor);
        SdkConfig.textColor = intent.getIntExtra(KeyIntentConstants.CHANGE_TEXT_COLOR, SdkConfig.textColor);
        SdkConfig.tradeMarkUrl = text(intent, KeyIntentConstants.LOGO, SdkConfig.tradeMarkUrl);
        SdkConfig.layoutWidth = intent.getIntExtra(KeyIntentConstants.WIDTH_LOGO, SdkConfig.layoutWidth);
        SdkConfig.layoutHeight = intent.getIntExtra(KeyIntentConstants.HEIGHT_LOGO, SdkConfig.layoutHeight);
        SdkConfig.understandEnabled = intent.getBooleanExtra(KeyIntentConstants.ENABLE_GOT_IT, SdkConfig.understandEnabled);
        SdkConfig.cardLivenessEnabled = intent.getBooleanExtra(KeyIntentConstants.CHECK_LIVENESS_CARD, SdkConfig.cardLivenessEnabled);
        SdkConfig.faceLivenessStandard = intent.getBooleanExtra(KeyIntentConstants.LIVENESS_STANDARD, SdkConfig.faceLivenessStandard);
        SdkConfig.faceLivenessAdvanced = intent.getBooleanExtra(KeyIntentConstants.LIVENESS_ADVANCED, SdkConfig.faceLivenessAdvanced);
        SdkConfig.compareEnabled = intent.getBooleanExtra(KeyIntentConstants.COMPARE_FLOW, SdkConfig.compareEnabled);
        SdkConfig.autoRegister = intent.getBooleanExtra(KeyIntentConstants.ADD_FACE_FLOW, SdkConfig.autoRegister);
        SdkConfig.encodeEnabled = intent.getBooleanExtra(KeyIntentConstants.VERIFY_FACE_FLOW, SdkConfig.encodeEnabled);
        SdkConfig.maskedFaceEnabled = intent.getBooleanExtra(KeyIntentConstants.CHECK_MASKED_FACE, SdkConfig.maskedFaceEnabled);
        SdkConfig.resultScreenEnabled = intent.getBooleanExtra(KeyIntentConstants.SHOW_RESULT, SdkConfig.resultScreenEnabled);
        SdkConfig.validationEnabled = intent.getBooleanExtra(KeyIntentConstants.SHOW_VALIDATION, SdkConfig.validationEnabled);
        SdkConfig.addFaceEnabled = intent.getBooleanExtra(KeyIntentConstants.CALL_ADD_FACE, SdkConfig.addFaceEnabled);
        SdkConfig.title = text(intent, KeyIntentConstants.ADD_FACE_TITLE, SdkConfig.title);
        // Replaced only when the extra is present, so a missing one keeps the reset list.
        if (intent.hasExtra(KeyIntentConstants.GET_POST_CODE)) {
            SdkConfig.postCodes = intent.getStringArrayListExtra(KeyIntentConstants.GET_POST_CODE);
        }
        SdkConfig.cameraType = intent.getIntExtra(KeyIntentConstants.CAMERA_FOR_PORTRAIT, SdkConfig.cameraType);
        SdkConfig.supportEnabled = intent.getBooleanExtra(KeyIntentConstants.SHOW_DIALOG_SUPPORT, SdkConfig.supportEnabled);
        SdkConfig.switchCameraEnabled = intent.getBooleanExtra(KeyIntentConstants.SHOW_SWITCH, SdkConfig.switchCameraEnabled);
        // The network client takes its settings from the same Intent, after the options.
        ekyc.sdk.internal.core.network.ApiClient.configure(intent);
    }

    private static String text(Intent intent, String key, String fallback) {
        // getStringExtra gives null for an absent key, and then the fallback is used.
        String value = intent.getStringExtra(key);
        return value == null ? fallback : value;
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                // The dialog is built once, then shown again on later calls.
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(BaseSdkActivity.this);
                    loadingDialog.setMessage(getString(R.string.ekyc_loading));
                    // Not cancelable, so the back key does not dismiss it.
                    loadingDialog.setCancelable(false);
                }
                loadingDialog.show();
            }
        });
    }

    /** Safe from any thread. */
    public void hideLoading() {
        // Posted to the UI thread, which runs it at once when called from there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog never created or already hidden is left alone.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window does not outlive the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
