/*
 * Drives ApiClient against a local CheckServer that is started before each test and stopped after
 * it. Each test begins by reading an intent that points the upload URL at that server and then
 * calling ApiClient.init. Upload calls return a hash, and later requests either take that hash or
 * take no argument and use the uploads made just before, so each test uploads first and requests
 * after. Answers are decoded by parse into a BaseResultResponse of the expected model.
 */
package ekyc.sdk.internal.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.CompareFaceObject;
import com.telviren.idg.sdk.model.IdentityCard;
import com.telviren.idg.sdk.model.LivenessResult;
import com.telviren.idg.sdk.model.MaskedObject;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import app.ekyc.checkserver.CheckServer;
import app.ekyc.testing.CardImages;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import ekyc.sdk.internal.core.util.CheckUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiClientTest {

    /**
     * The identity card type value, used as the type of the synthetic card images.
     */
    private static final int ID = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();

    private final Context context = RuntimeEnvironment.getApplication();
    private CheckServer server;

    @Before
    public void startServer() throws IOException {
        server = CheckServer.start();
        // Options are read before init, and the face-only test repeats this same pair after it
        // changes the options.
        BaseSdkActivity.readOptions(intent());
        ApiClient.init();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void bothSidesOfACardAreUploadedAndReadIntoAValidIdentityCard() throws Exception {
        String front = ApiClient.postFrontCard(context, CardImages.card(ID, true, CardImages.identityFields(true), CardImages.FACE));
        ApiClient.postRearCard(context, CardImages.card(ID, false, CardImages.identityFields(false), 0));
        // requestOcr takes no arguments, so it reads the front and rear images uploaded just
        // above.
        String json = ApiClient.requestOcr();

        BaseResultResponse<IdentityCard> result = parse(json, IdentityCard.class);
        // The front upload returns a hash of 64 characters.
        assertEquals(64, front.length());
        assertEquals("IDG-00000000", result.getMessage());
        IdentityCard card = result.getObject();
        assertEquals("079090123456", card.getId());
        assertEquals("Cục Cảnh sát quản lý hành chính về trật tự xã hội", card.getIssuePlace());
        assertEquals(SDKEnum.TypeIdCardEnum.CCCD.getValue(), card.getTypeId());
        assertEquals("no", card.getExpire_warning());
        assertNull(card.getWarning_msg());
        assertTrue(CheckUtil.isNumberCardValid(json));
        assertTrue(CheckUtil.isProbsValid(CheckUtil.toProbList(card.getIdProbs())));
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOutAndNoUrlMeansNoRequest() throws Exception {
        // Port 0 picks a free port, and the socket never accepts, so a request to it gets no
        // answer.
        try (ServerSocket dead = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Only the OCR URL is moved to the silent port, so the front upload below still
            // reaches the check server and succeeds.
            BaseSdkActivity.readOptions(intent().putExtra(KeyIntentConstants.USE_DIFFERENT_SERVER, true)
                    .putExtra(KeyIntentConstants.URL_OCR, "http://127.0.0.1:" + dead.getLocalPort() + "/ocr"));
            ApiClient.postFrontCard(context, CardImages.flat(CardImages.FACE));
            long start = System.nanoTime();
            try {
                ApiClient.requestOcr();
                fail("answered");
            } catch (InterruptedIOException expected) {
                // Integer division gives whole seconds, so any wait under ten seconds passes; 9.9
                // s becomes 9.
                assertTrue((System.nanoTime() - start) / 1_000_000_000 < 10);
            }
        }
        // With an empty intent no URL is set, so the post code request must fail with an
        // IOException that is not a timeout.
        BaseSdkActivity.readOptions(new Intent());
        try {
            ApiClient.requestPostCode("Hà Nội");
            fail("sent without a URL");
        } catch (IOException expected) {
            assertFalse(expected instanceof InterruptedIOException);
        }
    }

    @Test
    public void cardChecksAnswerTheFailuresTheDocumentFlowsLookFor() throws Exception {
        // A plain grey image has no card on it, so the liveness check reports a fake.
        String flat = ApiClient.postFrontCard(context, CardImages.flat(0xFF808080));
        BaseResultResponse<LivenessResult> liveness = parse(ApiClient.requestLivenessCard(flat), LivenessResult.class);
        assertEquals("failure", liveness.getObject().getLiveness());
        assertTrue(liveness.getObject().isFake_liveness());
        // A document type of -1 is answered with IDG-00010002.
        assertEquals("IDG-00010002", parse(ApiClient.requestDocumentInfo(-1), Object.class).getMessage());

        ApiClient.postFrontCard(context, CardImages.card(ID, true, CardImages.identityFields(true), CardImages.FACE));
        // The rear image is built as a military card while the front is an identity card, and OCR
        // answers IDG-00010003 for the mismatch.
        ApiClient.postRearCard(context, CardImages.card(SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue(), false,
                CardImages.identityFields(false), 0));
        BaseResultResponse<IdentityCard> ocr = parse(ApiClient.requestOcr(), IdentityCard.class);
        assertEquals("IDG-00010003", ocr.getMessage());
        assertEquals("Dau vao mat truoc va sau khong cung loai", ocr.getErrors().get(0));
    }

    @Test
    public void theFaceOnlyFlowComparesThePortraitWithTheGivenCardHash() throws Exception {
        String card = ApiClient.postFrontCard(context, CardImages.card(ID, true, CardImages.identityFields(true), CardImages.FACE));
        // The hash of the uploaded card is passed as the image to compare against, and init runs
        // again after the new options.
        BaseSdkActivity.readOptions(intent().putExtra(KeyIntentConstants.HASH_IMAGE_COMPARE, card));
        ApiClient.init();

        ApiClient.postPortrait(context, CardImages.portrait(CardImages.FACE, true, false));
        assertEquals("MATCH", parse(ApiClient.requestCompareFace(), CompareFaceObject.class).getObject().getMsg());

        // The hash of this second portrait is passed to the masked-face check below.
        String masked = ApiClient.postPortrait(context, CardImages.portrait(CardImages.OTHER_FACE, true, true));
        assertEquals("NOMATCH", parse(ApiClient.requestCompareFace(), CompareFaceObject.class).getObject().getMsg());
        assertEquals("yes", parse(ApiClient.requestMaskedFace(masked), MaskedObject.class).getObject().getMasked());

        // A flat dark image has no face, and getErrorMessage turns the returned code into the
        // error_idg_00010004 text.
        ApiClient.postPortrait(context, CardImages.flat(0xFF303848));
        String code = parse(ApiClient.requestCompareFace(), CompareFaceObject.class).getMessage();
        assertEquals(context.getString(R.string.error_idg_00010004), ApiClient.getErrorMessage(context, code));
    }

    private Intent intent() {
        // Only the upload URL is set, so every other option keeps its default.
        return new Intent().putExtra(KeyIntentConstants.URL_UPLOAD_IMAGE, server.uploadUrl());
    }

    private static <T> BaseResultResponse<T> parse(String json, Class<T> model) {
        // getParameterized builds the full BaseResultResponse-of-model type, so Gson fills the
        // object field as the model class.
        return new Gson().fromJson(json, TypeToken.getParameterized(BaseResultResponse.class, model).getType());
    }
}
