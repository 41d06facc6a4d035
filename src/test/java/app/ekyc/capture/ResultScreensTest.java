/*
 * Fills the identity activity's result fields directly, as its background tasks would, then calls
 * showResult and checks the result screens' rows, counts, texts and colours. runChecks sets the
 * OCR JSON, the validation flags that CheckUtil works out from that same JSON, and the liveness
 * flags. It then shows the result, reports masked face and liveness to the fragments, and lets the
 * looper run so that the updates from updateValidationAndComplete appear. Colours are compared as
 * resolved resource values and texts as the app's own string resources.
 */
package app.ekyc.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ekyc.sdk.internal.core.network.ApiClient;
import ekyc.sdk.internal.core.util.CheckUtil;

/**
 * The result screens of VnptIdentityActivity, fed as its background tasks would feed them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

    /**
     * Liveness JSON as the rows read it: a live face, with eyes open and no blur.
     */
    private static final String LIVE = "{\"message\":\"IDG-00000000\",\"object\":{\"liveness\":\"success\",\"is_eye_open\":\"yes\",\"blur_face\":\"no\"}}";
    /**
     * Compare JSON whose result text the rows show unchanged and whose msg is MATCH, which they
     * show in green.
     */
    private static final String MATCH = "{\"message\":\"IDG-00000000\",\"server_version\":\"1.4.2\",\"object\":{\"result\":\"Khuôn mặt khớp\",\"msg\":\"MATCH\"}}";

    /**
     * Standard version with the result screen, face liveness and the masked-face check on;
     * validation is a parameter so that one test can run without it.
     */
    private static VnptIdentityActivity start(int documentType, boolean validation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VnptIdentityActivity.class)
                .putExtra(KeyIntentConstants.DOCUMENT_TYPE, documentType)
                .putExtra(KeyIntentConstants.VERSION_SDK, SDKEnum.VersionSDKEnum.STANDARD.getValue())
                .putExtra(KeyIntentConstants.SHOW_RESULT, true)
                .putExtra(KeyIntentConstants.SHOW_VALIDATION, validation)
                .putExtra(KeyIntentConstants.LIVENESS_STANDARD, true)
                .putExtra(KeyIntentConstants.CHECK_MASKED_FACE, true);
        return Robolectric.buildActivity(VnptIdentityActivity.class, intent).setup().get();
    }

    /** A chip card of a man born in 1990, issued in 2021. */
    private static JSONObject card() throws Exception {
        return new JSONObject().put("id", "001090012345").put("id_probs", "[0.99,0.98]").put("name", "NGUYEN VAN A")
                .put("name_prob", 0.99).put("birth_day", "01/02/1990").put("birth_day_prob", 0.99).put("gender", "Nam")
                .put("nationality", "Việt Nam").put("origin_location", "Hà Nội").put("origin_location_prob", 0.99)
                .put("recent_location", "Hà Nội").put("recent_location_prob", 0.99).put("issue_date", "01/01/2021")
                .put("valid_date", "01/02/2030").put("type_id", 1).put("expire_warning", "no");
    }

    /** What parseCardResults leaves after a successful OCR response, then the flow to its end. */
    private static void runChecks(VnptIdentityActivity activity, JSONObject document, boolean twoSided) throws Exception {
        // The document goes under object, which is where parseOcrResult and the CheckUtil calls
        // read it.
        activity.ocrResult = new JSONObject().put("message", "IDG-00000000").put("object", document).toString();
        activity.ocrSuccessFlag = true;
        // twoSided turns on the same-type row; the passport test passes false and has a total of 7
        // where the card has 8.
        activity.showSameType = twoSided;
        // Each flag is worked out from the same JSON, so an edit to the document, as in the
        // birth-date test, reaches them.
        activity.numberCardValid = CheckUtil.isNumberCardValid(activity.ocrResult);
        activity.birthYearValid = CheckUtil.checkBirthYear(activity.ocrResult);
        activity.issueDateValid = CheckUtil.checkIssueDate(activity.ocrResult);
        activity.expireDateValid = CheckUtil.checkExpireDate(activity.ocrResult);
        activity.idLengthValid = CheckUtil.checkIdLength(activity.ocrResult);
        activity.provinceCodeValid = CheckUtil.checkProvinceCode(activity.ocrResult);
        activity.genderCodeValid = CheckUtil.checkGenderCode(activity.ocrResult);
        // Both card sides pass liveness here; the last test makes the front side fail.
        activity.livenessCardFrontOk = true;
        activity.livenessCardRearOk = true;
        // parseOcrResult runs on the fields set above, and only then does dataReady mark the data
        // as ready for showResult.
        activity.parseOcrResult();
        activity.dataReady = true;
        activity.compareResult = MATCH;
        activity.serverVersion = "1.4.2";

        // As parseMaskedResult and parseLivenessResult report from the background thread; they
        // can end before showResult's one-second refresh of the rows.
        activity.showResult();
        activity.documentFragment.setMaskedFace(true);
        activity.faceAddFragment.showLivenessResult(LIVE);
        activity.documentFragment.setLivenessResult(LIVE, false);
        // idle(0) runs what is already posted without moving the clock.
        idle(0);
        activity.updateValidationAndComplete();
        // 2200 ms covers the one-second refresh twice over, so the rows and counts are final when
        // the asserts read them.
        idle(2200);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int color(int id) {
        // Resolves a colour resource to the int that getCurrentTextColor and ForegroundColorSpan
        // return.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /**
     * Tab 1's title must equal title_validation_count filled with count, and the first coloured
     * span after the colon gives the count's colour; if there is no colon, indexOf gives -1 and
     * the search starts at 0.
     */
    private static void assertTitle(VnptIdentityActivity activity, String count, int colour) {
        CharSequence title = activity.resultFragment.tabLayout.getTabAt(1).getText();
        assertEquals(activity.getString(R.string.title_validation_count, count), title.toString());
        ForegroundColorSpan[] spans = ((Spanned) title).getSpans(title.toString().indexOf(':') + 1, title.length(), ForegroundColorSpan.class);
        assertEquals(colour, spans[0].getForegroundColor());
    }

    private static void assertText(TextView view, int text, int colour) {
        assertEquals(view.getContext().getString(text), view.getText().toString());
        assertEquals(colour, view.getCurrentTextColor());
    }

    @Test
    public void aCardPassingEveryCheckCountsEveryRowInGreen() throws Exception {
        VnptIdentityActivity activity = start(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), true);
        runChecks(activity, card(), true);

        // The card has 8 checks, and all of them passing gives 8/8 in green.
        assertEquals(8, activity.resultFragment.cardCheckTotal);
        assertTitle(activity, "8/8", color(R.color.md_green_600));
        DocumentFragment rows = activity.documentFragment;
        // Seven rows read passed, while the expiry row has its own text, rs_con_han, in the same
        // green.
        for (TextView row : new TextView[]{rows.ocrStatusText, rows.numberStatusText, rows.livenessCardText, rows.sameTypeText,
                rows.faceLivenessText, rows.faceSwappingText, rows.maskedFaceText}) {
            assertText(row, R.string.rs_passed, color(R.color.md_green_600));
        }
        assertText(rows.expiryStatusText, R.string.rs_con_han, color(R.color.md_green_600));

        // For a card the information page shows the first panel and lists the name field as its
        // label followed by the value.
        FaceAddFragment info = activity.faceAddFragment;
        assertEquals(View.VISIBLE, info.panels[0].getVisibility());
        assertEquals(activity.getString(R.string.label_name) + ": NGUYEN VAN A",
                ((TextView) info.fieldLists[0].getChildAt(1)).getText().toString());
        assertText(info.statusText, R.string.ekyc_result_valid, color(R.color.md_green_600));
        assertText(info.livenessText, R.string.ekyc_face_live, color(R.color.md_green_600));
        // The compare row shows the server's result text unchanged.
        assertEquals("Khuôn mặt khớp", info.firstCompareText.getText().toString());
        assertEquals(color(R.color.md_green_600), info.firstCompareText.getCurrentTextColor());
        assertEquals(activity.getString(R.string.ekyc_version_sdk, "2.5.8.2"), info.sdkVersionText.getText().toString());
    }

    @Test
    public void thePagesComeBackWithTheResultScreensView() throws Exception {
        VnptIdentityActivity activity = start(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), true);
        runChecks(activity, card(), true);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching destroys and rebuilds the result fragment's view, and with it
        // the viewPager.
        fragments.beginTransaction().detach(activity.resultFragment).commitNow();
        fragments.beginTransaction().attach(activity.resultFragment).commitNow();

        // The information page's view must now sit in the new pager, not in the old one.
        assertSame(activity.resultFragment.viewPager, activity.faceAddFragment.getView().getParent());
    }

    @Test
    public void exitingBeforeTheRowsAreShownReturnsTheResultAndLeavesQuietly() throws Exception {
        // No liveness options and no runChecks: only the OCR JSON and dataReady are set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VnptIdentityActivity.class)
                .putExtra(KeyIntentConstants.DOCUMENT_TYPE, SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue())
                .putExtra(KeyIntentConstants.SHOW_RESULT, true)
                .putExtra(KeyIntentConstants.SHOW_VALIDATION, true);
        ActivityController<VnptIdentityActivity> controller = Robolectric.buildActivity(VnptIdentityActivity.class, intent).setup();
        VnptIdentityActivity activity = controller.get();
        activity.ocrResult = new JSONObject().put("message", "IDG-00000000").put("object", card()).toString();
        activity.dataReady = true;
        activity.showResult();
        // updateValidationAndComplete runs before any idle that would show the rows.
        activity.updateValidationAndComplete();
        idle(0);

        // Exit is clicked and the activity destroyed while the posted work is still pending;
        // idling afterwards must not fail, and the result code must be OK.
        activity.resultFragment.exitButton.performClick();
        controller.pause().stop().destroy();
        idle(1500);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anExpiredPassportShowsExpiredAndALowerCountInRed() throws Exception {
        // A passport totals 7 checks; with expire_warning set to yes, the expiry check fails,
        // giving 6/7 in red.
        VnptIdentityActivity activity = start(SDKEnum.DocumentTypeEnum.PASSPORT.getValue(), true);
        JSONObject passport = card().put("passport_no", "C1234567").put("birth_place", "Hà Nội").put("expire_warning", "yes");
        runChecks(activity, passport, false);

        assertEquals(7, activity.resultFragment.passportCheckTotal);
        assertTitle(activity, "6/7", color(R.color.md_red_600));
        assertText(activity.documentFragment.expiryStatusText, R.string.rs_het_han, color(R.color.md_red_600));
        FaceAddFragment info = activity.faceAddFragment;
        // The second panel is the passport's, and both the expiry and the overall result turn red.
        assertEquals(View.VISIBLE, info.panels[1].getVisibility());
        assertText(info.expiryText, R.string.rs_het_han, color(R.color.md_red_600));
        assertText(info.resultText, R.string.ekyc_result_invalid, color(R.color.md_red_600));
    }

    @Test
    public void anInvalidNumberNamesThePartThatFailed() throws Exception {
        VnptIdentityActivity activity = start(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), true);
        // Only the birth date changes; the number check then fails, its detail names the
        // birth-year part, and the count drops to 7/8 in red.
        runChecks(activity, card().put("birth_day", "01/02/1991"), true);

        assertTitle(activity, "7/8", color(R.color.md_red_600));
        DocumentFragment rows = activity.documentFragment;
        assertText(rows.numberStatusText, R.string.rs_failed, color(R.color.md_red_600));
        assertEquals(View.VISIBLE, rows.numberDetailText.getVisibility());
        assertEquals(activity.getString(R.string.number_detail, activity.getString(R.string.part_birth_year)),
                rows.numberDetailText.getText().toString());
        assertText(activity.faceAddFragment.numberText, R.string.ekyc_number_invalid, color(R.color.md_red_600));
    }

    @Test
    public void theCompareUpdaterShowsMatchGreenAndAServerErrorRed() throws Exception {
        VnptIdentityActivity activity = start(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), true);
        runChecks(activity, card(), true);
        FaceAddFragment info = activity.faceAddFragment;

        // The updater runs directly on the test thread; a lower-case match msg also shows green,
        // and its result goes to the third compare row.
        new CompareResultUpdater(info, "{\"message\":\"IDG-00000000\",\"object\":{\"result\":\"Khớp\",\"msg\":\"match\"}}").run();
        assertEquals("Khớp", info.thirdCompareText.getText().toString());
        assertEquals(color(R.color.md_green_600), info.thirdCompareText.getCurrentTextColor());

        // A response with only a message and no object shows that message's error text, in red, in
        // the first compare row.
        new CompareResultUpdater(info, "{\"message\":\"IDG-00000005\"}").run();
        assertEquals(ApiClient.getErrorMessage(activity, "IDG-00000005"), info.firstCompareText.getText().toString());
        assertEquals(color(R.color.md_red_600), info.firstCompareText.getCurrentTextColor());
        // refreshResult recomputes the overall status, which the failed compare now makes invalid.
        info.refreshResult();
        assertText(info.statusText, R.string.ekyc_result_invalid, color(R.color.md_red_600));
    }

    @Test
    public void withoutValidationTheInformationScreenShowsAFailedCardLivenessAndExits() throws Exception {
        // Without validation, only the information screen is checked; the front card side fails
        // liveness.
        VnptIdentityActivity activity = start(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), false);
        activity.ocrResult = new JSONObject().put("message", "IDG-00000000").put("object", card()).toString();
        activity.dataReady = true;
        activity.livenessCardFrontOk = false;
        activity.livenessCardRearOk = true;
        activity.showResult();
        // 100 ms lets the work that showResult posted run.
        idle(100);

        FaceAddFragment info = activity.faceAddFragment;
        assertText(info.statusText, R.string.ekyc_result_invalid, color(R.color.md_red_600));
        // Here the exit button sits on the information page itself, and clicking it finishes the
        // activity with RESULT_OK.
        View exit = info.getView().findViewById(R.id.btnFaceExit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
