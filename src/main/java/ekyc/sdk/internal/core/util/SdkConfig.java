package ekyc.sdk.internal.core.util;

import com.telviren.idg.sdk.utils.SDKEnum;

import java.util.List;

/**
 * The options of the running check, shared by every screen. BaseSdkActivity resets them and fills
 * them from the starting Intent; the defaults let a flow run when the caller gives no option.
 */
public class SdkConfig {

    // What to check and how
    public static int documentType;
    public static String language;
    public static int versionType;
    public static int multiFaceMode;
    public static boolean documentSelectionEnabled;
    public static boolean guideEnabled;
    public static boolean resultScreenEnabled;
    public static boolean validationEnabled;
    public static boolean cardLivenessEnabled;
    public static boolean faceLivenessStandard;
    public static boolean faceLivenessAdvanced;
    public static boolean compareEnabled;
    public static boolean maskedFaceEnabled;
    public static boolean addFaceEnabled;
    public static boolean autoRegister;
    public static boolean encodeEnabled;
    public static String title;
    public static List<String> postCodes;
    public static int cameraType;
    /** Which of the two bitmaps a capture hands on is uploaded: the first (true) or the second. */
    public static boolean useFirstBitmap;
    /** In the advanced portrait, a face lost in any stage restarts from the first turn. */
    public static boolean restartOnReset;

    // Appearance
    public static String selectDocumentTitle;
    public static String selectDocumentSubtitle;
    public static boolean hideTradeMark;
    public static boolean customLayout;
    public static int buttonColor;
    public static int textColor;
    public static String tradeMarkUrl;
    public static int layoutWidth;
    public static int layoutHeight;
    public static boolean understandEnabled;
    public static boolean supportEnabled;
    public static boolean switchCameraEnabled;

    // State of the running check
    public static int cameraApi;
    public static boolean captureLocked;
    public static boolean registerFace;
    public static int validationCount;

    static {
        reset();
    }

    public static void reset() {
        documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        language = SDKEnum.LanguageEnum.VIETNAMESE.getValue();
        versionType = SDKEnum.VersionSDKEnum.STANDARD.getValue();
        multiFaceMode = SDKEnum.MultiFaceAuthenEnum.THREE_ANGLES.getValue();
        documentSelectionEnabled = false;
        guideEnabled = true;
        resultScreenEnabled = false;
        validationEnabled = false;
        cardLivenessEnabled = false;
        faceLivenessStandard = false;
        faceLivenessAdvanced = false;
        compareEnabled = false;
        maskedFaceEnabled = false;
        addFaceEnabled = false;
        autoRegister = false;
        encodeEnabled = false;
        title = "";
        postCodes = null;
        cameraType = SDKEnum.CameraTypeEnum.FRONT.getValue();
        useFirstBitmap = false;
        restartOnReset = false;

        selectDocumentTitle = "";
        selectDocumentSubtitle = "";
        hideTradeMark = false;
        customLayout = false;
        buttonColor = 0;
        textColor = 0;
        tradeMarkUrl = "";
        layoutWidth = 0;
        layoutHeight = 0;
        understandEnabled = false;
        supportEnabled = false;
        switchCameraEnabled = false;

        cameraApi = SDKEnum.CameraEnum.CAMERA2.getValue();
        captureLocked = false;
        registerFace = false;
        validationCount = 0;
    }
}
