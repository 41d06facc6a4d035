/*
 * Runs the four check activities end to end under Robolectric with native graphics. Each test
 * builds the Intent the host app would send, with URL_UPLOAD_IMAGE pointing at the CheckServer
 * started before the test. Camera frames drawn by CardImages and FaceFrames are set through
 * CameraStandIn, the screens are clicked through, and the result Intent is read once the activity
 * finishes. FlowDriver.runUntil waits on the activity's background thread; some tests pause that
 * thread's looper instead, to choose when answers are handled. Other tests use a server with a
 * fixed body or one that never answers.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.ekyc.checkserver.CheckServer;
import app.ekyc.testing.CameraStandIn;
import app.ekyc.capture.PortraitFragment;
import app.ekyc.model.face.TurnDirection;
import app.ekyc.testing.CardImages;
import app.ekyc.testing.FaceFrames;
import app.ekyc.testing.FlowDriver;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import ekyc.sdk.internal.core.network.ApiClient;

/**
 * Each check flow started as the app starts it, an Intent with KeyIntentConstants extras, against
 * the check-server stand-in and the camera stand-in, to the result Intent it returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowsTest {

    /**
     * Started in start and stopped in stop around every test, so its upload URL is only good
     * within one test.
     */
    private CheckServer server;

    @Before
    public void start() throws Exception {
        server = CheckServer.start();
        CameraStandIn.install();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Intent intent(Class<? extends Activity> flow, int documentType) {
        // Every flow gets this server's upload URL and a document type, and tests add their own
        // options on top. A later URL_UPLOAD_IMAGE extra replaces this one, which is how the
        // fixed-body and silent-server tests point a flow at their own server.
        return new Intent(RuntimeEnvironment.getApplication(), flow)
                .putExtra(KeyIntentConstants.URL_UPLOAD_IMAGE, server.uploadUrl())
                .putExtra(KeyIntentConstants.DOCUMENT_TYPE, documentType);
    }

    private static <T extends BaseSdkActivity> T open(Class<T> flow, Intent intent) {
        T activity = Robolectric.buildActivity(flow, intent).setup().get();
        // Runs what setup posted to the main looper, so the first screen is showing before the
        // test starts clicking.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the flow until it has finished, and its result. */
    private static Intent result(Activity activity) throws InterruptedException {
        // Waits through the background work until the flow finishes, then requires RESULT_OK. The
        // error cases below rely on this too: their failures are read from the result extras, not
        // from the result code.
        FlowDriver.runUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** Turns the face as the three-angle portrait asks, right, left, then straight, until captured. */
    private static void turnFace(PortraitFragment portrait) throws InterruptedException {
        // Each frame is set before the wait, so the camera already shows the turn the guide will
        // ask for. turnTask can be null until the portrait starts turning, so only the first wait
        // checks for null. Here the guide moves on to TURN_LEFT once the right-turned face has
        // been seen.
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.TURN_RIGHT));
        FlowDriver.runUntil(() -> portrait.turnTask != null && portrait.turnTask.guideMode == TurnDirection.TURN_LEFT);
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.TURN_LEFT));
        FlowDriver.runUntil(() -> portrait.turnTask.guideMode == TurnDirection.STRAIGHT);
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.STRAIGHT));
        FlowDriver.runUntil(() -> portrait.state == PortraitFragment.PortraitState.PORTRAIT_STOP);
    }

    /** Through the guide to the front screen, where the camera photographs the card. */
    private static void photographFront(BaseSdkActivity activity, android.graphics.Bitmap card) {
        CameraStandIn.setFrames(card);
        // These clicks run one after another with no waiting: past the guide, take the photo, then
        // the button that goes on with it.
        activity.guideFragment.nextButton.performClick();
        activity.captureController.captureButton.performClick();
        activity.captureController.nextLayout.performClick();
    }

    /** The rear screen photographs the back of the identity card. */
    private static void photographRear(BaseSdkActivity activity) {
        // The back side of an identity card, with no photo drawn on it.
        CameraStandIn.setFrames(CardImages.card(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), false, CardImages.identityFields(false), 0));
        activity.rearCaptureFragment.captureButton.performClick();
        activity.rearCaptureFragment.nextLayout.performClick();
    }

    /** Through the standard face guide to the camera, which photographs a face looking straight. */
    private static void photographFace(BaseSdkActivity activity) {
        // btnShowCamera leaves the standard face guide for the camera.
        activity.findViewById(R.id.btnShowCamera).performClick();
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.STRAIGHT));
        activity.standardPortraitFragment.captureButton.performClick();
        activity.standardPortraitFragment.nextLayout.performClick();
    }

    /**
     * The same id as identityFields, plus passport_no, which ocrFlowReadsAPassport reads back, and
     * birth_place, which the BIRTH_PLACE post code looks up.
     */
    private static Map<String, Object> passportFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", "079090123456");
        fields.put("passport_no", "C1234567");
        fields.put("name", "NGUYỄN VĂN AN");
        fields.put("birth_day", "15/04/1990");
        fields.put("gender", "Nam");
        fields.put("birth_place", "Đà Nẵng");
        fields.put("nationality", "Việt Nam");
        fields.put("issue_date", "10/05/2021");
        fields.put("valid_date", "10/05/2031");
        return fields;
    }

    @Test
    public void identityFlowChecksAChipCardAndTheFaceInAdvancedMode() throws Exception {
        // Stops Robolectric from running frame callbacks, such as animations, while FlowDriver
        // moves the looper's clock.
        ShadowChoreographer.setPaused(true);
        // The help video screen later in this flow plays its voice guide through
        // MediaPlayer.create, which under Robolectric needs the media info registered first.
        FlowDriver.registerVoiceGuide();
        int identityCard = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        // SELECT_DOCUMENT adds the document chooser, ADVANCED brings the three-angle portrait, and
        // the liveness, masked-face and validation options add the checks that the result and the
        // validation tab report.
        Intent intent = intent(VnptIdentityActivity.class, identityCard)
                .putExtra(KeyIntentConstants.SELECT_DOCUMENT, true)
                .putExtra(KeyIntentConstants.VERSION_SDK, SDKEnum.VersionSDKEnum.ADVANCED.getValue())
                .putExtra(KeyIntentConstants.ENABLE_GOT_IT, true)
                .putExtra(KeyIntentConstants.CHECK_LIVENESS_CARD, true)
                .putExtra(KeyIntentConstants.LIVENESS_ADVANCED, true)
                .putExtra(KeyIntentConstants.CHECK_MASKED_FACE, true)
                .putExtra(KeyIntentConstants.SHOW_RESULT, true)
                .putExtra(KeyIntentConstants.SHOW_VALIDATION, true);
        VnptIdentityActivity activity = open(VnptIdentityActivity.class, intent);

        // The chooser comes first because of SELECT_DOCUMENT; picking the identity card leads on
        // to the guide and the front camera.
        activity.documentSelectFragment.identityCardButton.performClick();
        photographFront(activity, CardImages.card(identityCard, true, CardImages.identityFields(true), CardImages.FACE));
        photographRear(activity);
        // Leaves the help video for the three-angle portrait.
        activity.helpVideoFragment.understandButton.performClick();
        turnFace(activity.portraitFragment);
        activity.portraitFragment.nextLayout.performClick();

        // The result screen must be resumed, not only added, before its tabs are read.
        FlowDriver.runUntil(() -> activity.isComplete() && activity.resultFragment.isResumed());
        // Tab 1 is the validation tab, whose title ends with passed rows over total rows; every
        // row passes here, so 8/8.
        FlowDriver.runUntil(() -> String.valueOf(activity.resultFragment.tabLayout.getTabAt(1).getText()).endsWith("8/8"));
        activity.resultFragment.exitButton.performClick();
        Intent result = result(activity);

        // Each JSON result extra wraps the server's data under an object key.
        assertEquals("079090123456", new JSONObject(result.getStringExtra("INFO_RESULT")).getJSONObject("object").getString("id"));
        assertEquals("MATCH", new JSONObject(result.getStringExtra("COMPARE_RESULT")).getJSONObject("object").getString("msg"));
        assertEquals("success", new JSONObject(result.getStringExtra("LIVENESS_RESULT")).getJSONObject("object").getString("liveness"));
        assertEquals("no", new JSONObject(result.getStringExtra("MASKED_FACE_RESULT")).getJSONObject("object").getString("masked"));
        // Every hash extra is 64 characters long, and every image extra is the path of a file
        // saved on disk.
        for (String hash : new String[]{"HASH_FRONT", "HASH_REAR", "HASH_PORTRAIT"}) {
            assertEquals(hash, 64, result.getStringExtra(hash).length());
        }
        for (String image : new String[]{"FRONT_IMAGE", "REAR_IMAGE", "PORTRAIT_IMAGE"}) {
            assertTrue(image, new File(result.getStringExtra(image)).isFile());
        }
        // SHOW_VALIDATION adds one boolean per check to VALIDATION_RESULT.
        JSONObject validation = new JSONObject(result.getStringExtra("VALIDATION_RESULT"));
        assertTrue(validation.getBoolean("liveness_card"));
        assertTrue(validation.getBoolean("number_card_valid"));
        assertTrue(validation.getBoolean("liveness_face"));
        assertTrue(validation.getBoolean("masked_face"));
        assertTrue(result.getBooleanExtra("CHECK_ALLOW_ADDFACE", false));
    }

    /**
     * The identity flow in standard mode with the result, its validation tab and every face check
     * on. The background thread is held until the portrait is taken, so the OCR answer is handled
     * after it; returns once the thread has handled everything.
     */
    private VnptIdentityActivity checkHeldUntilThePortrait(Intent intent, Map<String, Object> front) {
        int identityCard = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        VnptIdentityActivity activity = open(VnptIdentityActivity.class, intent
                .putExtra(KeyIntentConstants.VERSION_SDK, SDKEnum.VersionSDKEnum.STANDARD.getValue())
                .putExtra(KeyIntentConstants.LIVENESS_STANDARD, true)
                .putExtra(KeyIntentConstants.CHECK_MASKED_FACE, true)
                .putExtra(KeyIntentConstants.SHOW_RESULT, true)
                .putExtra(KeyIntentConstants.SHOW_VALIDATION, true));
        // Pausing the background looper holds every upload and its answer until idle below, so the
        // OCR answer is handled after the portrait, not as soon as it arrives.
        ShadowLooper background = shadowOf(activity.backgroundThread.getLooper());
        background.pause();
        photographFront(activity, CardImages.card(identityCard, true, front, CardImages.FACE));
        photographRear(activity);
        photographFace(activity);
        // Runs all the held background work in order, then unpauses so that later posts run as
        // they come.
        background.idle();
        background.unPause();
        // The flow must report complete as soon as the held work has run, with no wait on the main
        // looper.
        assertTrue(activity.isComplete());
        return activity;
    }

    @Test
    public void aPortraitTakenBeforeTheOcrAnswerCountsEachValidationRowOnce() {
        Map<String, Object> front = CardImages.identityFields(true);
        front.put("birth_day", "15/04/1991"); // the number's birth-year digits say 1990
        VnptIdentityActivity activity = checkHeldUntilThePortrait(
                intent(VnptIdentityActivity.class, SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()), front);
        // Moves the main looper's clock on three seconds, so what the background thread posted to
        // the UI thread runs and the result screen fills in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        CharSequence title = activity.resultFragment.tabLayout.getTabAt(1).getText();
        // The birth date disagrees with the number, so exactly one row fails and the title must
        // read 7/8, with its first ForegroundColorSpan in md_red_600. Counting a row a second
        // time, when both the portrait and the later OCR answer update the tab, would change the
        // count.
        assertTrue(String.valueOf(title), String.valueOf(title).endsWith("7/8"));
        assertEquals(activity.getResources().getColor(R.color.md_red_600),
                ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void theAddFaceOutcomeIsTheStatusTheResultEndsWith() throws Exception {
        // CALL_ADD_FACE adds the add-face step after the checks.
        VnptIdentityActivity activity = checkHeldUntilThePortrait(
                intent(VnptIdentityActivity.class, SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue())
                        .putExtra(KeyIntentConstants.CALL_ADD_FACE, true), CardImages.identityFields(true));
        String success = activity.getString(R.string.ekyc_add_face_success);
        // Waits until the add-face screen shows success, then lets three more seconds pass and
        // checks that no later status has replaced it.
        FlowDriver.runUntil(() -> activity.faceAddFragment.statusText != null
                && success.contentEquals(activity.faceAddFragment.statusText.getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(success, activity.faceAddFragment.statusText.getText().toString());
    }

    @Test
    public void anEmptyWarningListIsReadAsNoWarning() throws Exception {
        int identityCard = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        Map<String, Object> front = CardImages.identityFields(true);
        // An empty warning_msg list in the card's code must be treated as no warning at all.
        front.put("warning_msg", new ArrayList<String>());
        for (Class<? extends BaseSdkActivity> flow : Arrays.asList(VnptFrontActivity.class, VnptOcrActivity.class)) {
            // GET_POST_CODE asks for the code of the recent location, and the test expects the
            // server to answer it as 79.
            BaseSdkActivity activity = open(flow, intent(flow, identityCard).putStringArrayListExtra(KeyIntentConstants.GET_POST_CODE,
                    new ArrayList<>(Arrays.asList(SDKEnum.PostCodeEnum.RECENT_LOCATION.getValue()))));
            photographFront(activity, CardImages.card(identityCard, true, front, CardImages.FACE));
            // Only the OCR flow goes on to the back of the card; the front flow finishes after the
            // front side.
            if (flow == VnptOcrActivity.class) {
                photographRear(activity);
            }
            JSONObject recent = new JSONObject(result(activity).getStringExtra("RECENT_LOCATION_RESULT"));
            assertEquals(flow.getSimpleName(), "79", recent.getJSONObject("object").getString("code"));
        }

        // The same card in the identity flow must pass all 8 validation rows.
        VnptIdentityActivity activity = checkHeldUntilThePortrait(intent(VnptIdentityActivity.class, identityCard), front);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(String.valueOf(activity.resultFragment.tabLayout.getTabAt(1).getText()).endsWith("8/8"));
    }

    @Test
    public void theResultScreenWaitsForAUserWhoLeftTheAppWhileTheChecksRan() {
        int passport = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
        Intent intent = intent(VnptOcrActivity.class, passport).putExtra(KeyIntentConstants.SHOW_RESULT, true);
        // The controller is kept so the test can drive the lifecycle itself.
        ActivityController<VnptOcrActivity> controller = Robolectric.buildActivity(VnptOcrActivity.class, intent).setup();
        VnptOcrActivity activity = controller.get();
        ShadowLooper background = shadowOf(activity.backgroundThread.getLooper());
        // Held so that the answers are handled while the activity is stopped.
        background.pause();
        photographFront(activity, CardImages.card(passport, true, passportFields(), CardImages.FACE));
        // The user leaves after the front photo: pause, stop and saved state come before any
        // answer is handled.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The answers are handled while the app is in the background.
        background.idle();
        background.unPause();
        shadowOf(Looper.getMainLooper()).idle();

        // On return, the add-face screen must be resumed and show the valid status.
        controller.restart().resume();
        assertTrue(activity.faceAddFragment.isResumed());
        assertEquals(activity.getString(R.string.ekyc_result_valid), activity.faceAddFragment.statusText.getText().toString());
    }

    @Test
    public void ocrFlowReadsAPassport() throws Exception {
        int passport = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
        // CHECK_LIVENESS_CARD adds the front card's liveness result, and BIRTH_PLACE asks for the
        // code of the passport's birth place.
        Intent intent = intent(VnptOcrActivity.class, passport)
                .putExtra(KeyIntentConstants.CHECK_LIVENESS_CARD, true)
                .putStringArrayListExtra(KeyIntentConstants.GET_POST_CODE,
                        new ArrayList<>(Arrays.asList(SDKEnum.PostCodeEnum.BIRTH_PLACE.getValue())));
        VnptOcrActivity activity = open(VnptOcrActivity.class, intent);

        photographFront(activity, CardImages.card(passport, true, passportFields(), CardImages.FACE));
        Intent result = result(activity);

        JSONObject info = new JSONObject(result.getStringExtra("INFO_RESULT"));
        assertEquals("IDG-00000000", info.getString("message"));
        assertEquals("C1234567", info.getJSONObject("object").getString("passport_no"));
        assertEquals("success", new JSONObject(result.getStringExtra("LIVENESS_CARD_FRONT_RESULT"))
                .getJSONObject("object").getString("liveness"));
        // The code for birth_place from passportFields, which the test expects to be 48.
        assertEquals("48", new JSONObject(result.getStringExtra("BIRTH_PLACE_RESULT")).getJSONObject("object").getString("code"));
        assertEquals(64, result.getStringExtra("HASH_FRONT").length());
        assertTrue(new File(result.getStringExtra("FRONT_IMAGE")).isFile());
        // A passport is read from its front alone, so there is no rear hash, and DOCUMENT_TYPE
        // echoes the type that was requested.
        assertFalse(result.hasExtra("HASH_REAR"));
        assertEquals(passport, result.getIntExtra("DOCUMENT_TYPE", 0));
    }

    @Test
    public void frontFlowReturnsTheServersAnswerWhenTheCardIsNotTheChosenType() throws Exception {
        // The flow asks for a driver licence but is shown an identity card; it still finishes with
        // RESULT_OK and carries the server's message code.
        Intent intent = intent(VnptFrontActivity.class, SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue());
        VnptFrontActivity activity = open(VnptFrontActivity.class, intent);

        int identityCard = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        photographFront(activity, CardImages.card(identityCard, true, CardImages.identityFields(true), CardImages.FACE));
        Intent result = result(activity);

        JSONObject info = new JSONObject(result.getStringExtra("INFO_RESULT"));
        assertEquals("IDG-00010007", info.getString("message"));
        // ApiClient.getErrorMessage turns that message code into the document_illegal string.
        assertEquals(activity.getString(R.string.document_illegal),
                ApiClient.getErrorMessage(activity, info.getString("message")));
        // The flow still puts RECENT_LOCATION_RESULT in the result, as an empty string, even
        // though no post code was asked for.
        assertEquals("", result.getStringExtra("RECENT_LOCATION_RESULT"));
        assertEquals(64, result.getStringExtra("HASH_FRONT").length());
    }

    @Test
    public void faceFlowComparesWithTheGivenCardAndChecksForAMask() throws Exception {
        Intent upload = intent(VnptPortraitActivity.class, SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue());
        // readOptions and ApiClient.init set the client up from the same Intent, so postFrontCard
        // uploads to this test's server; the value it returns goes into HASH_IMAGE_COMPARE as the
        // card to compare the face against.
        BaseSdkActivity.readOptions(upload);
        ApiClient.init();
        String card = ApiClient.postFrontCard(RuntimeEnvironment.getApplication(),
                CardImages.card(1, true, CardImages.identityFields(true), CardImages.FACE));
        Intent intent = upload.putExtra(KeyIntentConstants.HASH_IMAGE_COMPARE, card)
                .putExtra(KeyIntentConstants.COMPARE_FLOW, true)
                .putExtra(KeyIntentConstants.CHECK_MASKED_FACE, true)
                .putExtra(KeyIntentConstants.LIVENESS_STANDARD, true);
        VnptPortraitActivity activity = open(VnptPortraitActivity.class, intent);

        photographFace(activity);
        Intent result = result(activity);

        assertEquals("MATCH", new JSONObject(result.getStringExtra("COMPARE_RESULT")).getJSONObject("object").getString("msg"));
        assertEquals("no", new JSONObject(result.getStringExtra("MASKED_FACE_RESULT")).getJSONObject("object").getString("masked"));
        assertEquals("success", new JSONObject(result.getStringExtra("LIVENESS_RESULT")).getJSONObject("object").getString("liveness"));
        assertEquals(64, result.getStringExtra("HASH_PORTRAIT").length());
        assertTrue(new File(result.getStringExtra("PORTRAIT_IMAGE")).isFile());
        // This run was given COMPARE_FLOW, and its result carries no REGISTER_RESULT.
        assertFalse(result.hasExtra("REGISTER_RESULT"));
    }

    @Test
    public void faceFlowWithVerifyFaceReturnsTheEncodingOfThePhotographedFace() throws Exception {
        Intent intent = intent(VnptPortraitActivity.class, SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue())
                .putExtra(KeyIntentConstants.VERIFY_FACE_FLOW, true);
        VnptPortraitActivity activity = open(VnptPortraitActivity.class, intent);

        photographFace(activity);
        Intent result = result(activity);

        JSONObject encode = new JSONObject(result.getStringExtra("ENCODE_RESULT"));
        assertEquals("IDG-00000000", encode.getString("message"));
        assertEquals(48, encode.getJSONObject("object").getJSONArray("vector").length());
    }

    @Test
    public void anAnswerWithoutAnObjectOrWithoutJsonIsReturnedAsItCame() throws Exception {
        int identityCard = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        // Two bodies: a JSON object with no object key, and text that is not JSON. Each must come
        // back unchanged in INFO_RESULT.
        for (String body : new String[]{"{\"message\":\"IDG-00000000\"}", "Bad Gateway"}) {
            // Port 0 takes a free loopback port, and the handler answers every path with status
            // 200 and the body.
            HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            bare.createContext("/", exchange -> {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            bare.start();
            try {
                for (Class<? extends BaseSdkActivity> flow : Arrays.asList(VnptFrontActivity.class, VnptOcrActivity.class)) {
                    Intent intent = intent(flow, identityCard).putExtra(KeyIntentConstants.CHECK_LIVENESS_CARD, true)
                            .putExtra(KeyIntentConstants.URL_UPLOAD_IMAGE, "http://127.0.0.1:" + bare.getAddress().getPort() + "/files");
                    BaseSdkActivity activity = open(flow, intent);
                    photographFront(activity, CardImages.card(identityCard, true, CardImages.identityFields(true), CardImages.FACE));
                    if (flow == VnptOcrActivity.class) {
                        photographRear(activity);
                    }
                    assertEquals(flow.getSimpleName(), body, result(activity).getStringExtra("INFO_RESULT"));
                }
            } finally {
                // Stopped even when an assertion fails, so the next body gets a server of its own.
                bare.stop(0);
            }
        }
    }

    @Test
    public void aServerThatDoesNotAnswerEndsTheFlowWithATimeout() throws Exception {
        // The socket's backlog takes the connection, but nothing ever accepts or answers it, so
        // the upload waits until the client gives up.
        try (ServerSocket dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Intent intent = intent(VnptFrontActivity.class, SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue())
                    .putExtra(KeyIntentConstants.URL_UPLOAD_IMAGE, "http://127.0.0.1:" + dead.getLocalPort() + "/files");
            VnptFrontActivity activity = open(VnptFrontActivity.class, intent);

            photographFront(activity, CardImages.card(1, true, CardImages.identityFields(true), CardImages.FACE));
            Intent result = result(activity);

            // The flow still ends with RESULT_OK; NETWORK_PROBLEM reads timeout and INFO_RESULT is
            // empty.
            assertEquals("timeout", result.getStringExtra("NETWORK_PROBLEM"));
            assertEquals("", result.getStringExtra("INFO_RESULT"));
        }
    }
}
