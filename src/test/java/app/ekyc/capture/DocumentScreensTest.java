/*
 * Drives the document screens with every frame a flat card image. With selection on, choosing
 * passport shows its guide image and leads to front capture, whose next step keeps the crop,
 * writes the front preview file and leaves that screen. With selection off, the test puts the rear
 * capture screen in place itself and exercises capture, repeat and next.
 */
package app.ekyc.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.ekyc.testing.CameraStandIn;
import app.ekyc.testing.CardImages;
import ekyc.face.core.detector.FaceDetector;

/**
 * The document screens of VnptIdentityActivity under the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentScreensTest {

    /**
     * Installs the camera frames before the activity is built, and passes the standard version;
     * selectDocument decides whether the document choice screen comes first.
     */
    private static VnptIdentityActivity start(boolean selectDocument) {
        CameraStandIn.install();
        CameraStandIn.setFrames(CardImages.flat(CardImages.BACKGROUND));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VnptIdentityActivity.class)
                .putExtra(KeyIntentConstants.SELECT_DOCUMENT, selectDocument)
                .putExtra(KeyIntentConstants.VERSION_SDK, SDKEnum.VersionSDKEnum.STANDARD.getValue());
        VnptIdentityActivity activity = Robolectric.buildActivity(VnptIdentityActivity.class, intent).setup().get();
        // Runs what set-up posted to the main looper before any test clicks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Whatever fragment currently sits in uiContainer, so tests can compare it with the activity's
     * screen fields or check its type.
     */
    private static Object screen(VnptIdentityActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.uiContainer);
    }

    @Test
    public void passportFromSelectionThroughGuideToFrontCapture() {
        VnptIdentityActivity activity = start(true);
        activity.documentSelectFragment.passportButton.performClick();

        GuideFragment guide = (GuideFragment) screen(activity);
        Bitmap shown = ((BitmapDrawable) guide.guideImage.getDrawable()).getBitmap();
        // sameAs compares size and every pixel, so the guide must show exactly the guide_hochieu
        // drawable decoded from resources.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.guide_hochieu)));
        guide.nextButton.performClick();

        CaptureController front = activity.captureController;
        assertSame(front, screen(activity));
        // currentFragmentType is read through the class, so it is a static that holds the type of
        // the screen set most recently.
        assertEquals(SDKEnum.UIFragmentEnum.FRONT.getValue(), BaseFragment.currentFragmentType);
        front.captureButton.performClick();
        assertEquals(CaptureController.CaptureState.FRONT_STOP, front.displayState);
        assertEquals(View.VISIBLE, front.cameraResultLayout.getVisibility());
        // The picture shown after capture is the same resultBitmap instance, checked with
        // assertSame rather than by pixels.
        assertSame(front.resultBitmap, ((BitmapDrawable) front.capturedImage.getDrawable()).getBitmap());

        front.nextLayout.performClick();
        // The flow keeps the second picture, the card-frame crop, unless useFirstBitmap is set.
        assertEquals(753, activity.frontBitmap.getWidth());
        assertEquals(475, activity.frontBitmap.getHeight());
        // Next also writes the front preview to the path FaceDetector gives for that name.
        assertTrue(new File(FaceDetector.getPreviewPath(activity, "front_preview")).isFile());
        // After next the container holds some other screen, so the flow has moved on.
        assertFalse(screen(activity) instanceof CaptureController);
    }

    @Test
    public void rearCaptureRepeatAndNext() {
        VnptIdentityActivity activity = start(false);
        RearCaptureFragment rear = activity.rearCaptureFragment;
        // Without selection the test shows the rear screen itself instead of reaching it through
        // the flow.
        activity.replaceFragment(rear);
        rear.captureButton.performClick();
        assertEquals(RearCaptureFragment.CaptureState.REAR_STOP, rear.displayState);
        assertTrue(rear.nextLayout.isEnabled());

        // Repeat returns to the live state: it drops the captured bitmap, disables next and shows
        // the capture button again.
        rear.repeatLayout.performClick();
        assertEquals(RearCaptureFragment.CaptureState.REAR, rear.displayState);
        assertNull(rear.originalBitmap);
        assertFalse(rear.nextLayout.isEnabled());
        assertEquals(View.VISIBLE, rear.captureButton.getVisibility());

        // A second capture after repeat must enable next again, or the following click would do
        // nothing.
        rear.captureButton.performClick();
        rear.nextLayout.performClick();
        // Next is disabled once clicked, and the rear preview file exists afterwards.
        assertFalse(rear.nextLayout.isEnabled());
        assertTrue(new File(FaceDetector.getPreviewPath(activity, "rear_preview")).isFile());
    }
}
