/*
 * Runs the identity activity over CameraStandIn frames and checks that the preview session comes
 * up. It then switches to the rear capture screen, clicks capture, and asserts the kept full frame
 * and its centred card-frame crop.
 */
package app.ekyc.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.telviren.idg.sdk.activity.VnptIdentityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.ekyc.testing.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureTest {

    @Test
    public void rearCaptureGetsTheFrameAndItsCardCrop() {
        CameraStandIn.install();
        // A 240 by 320 blue frame with a red rectangle from x 20 to 220 and y 97 to 223, so the
        // rectangle is centred on (120, 160).
        Bitmap frame = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Paint card = new Paint();
        card.setColor(Color.RED);
        new Canvas(frame).drawRect(20, 97, 220, 223, card);
        CameraStandIn.setFrames(frame);
        VnptIdentityActivity activity = Robolectric.buildActivity(VnptIdentityActivity.class).setup().get();
        // Idling the main looper lets the posted camera start-up run, so the capture session
        // exists when the assert reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the preview runs by itself", activity.camera2Fragment.captureSession);

        activity.replaceFragment(activity.rearCaptureFragment);
        activity.rearCaptureFragment.captureButton.performClick();

        RearCaptureFragment rear = activity.rearCaptureFragment;
        assertEquals(RearCaptureFragment.CaptureState.REAR_STOP, rear.displayState);
        assertEquals(240, rear.originalBitmap.getWidth());
        assertEquals(320, rear.originalBitmap.getHeight());
        // The card frame: 95% of the width, in card proportions, centred.
        assertEquals(228, rear.resultBitmap.getWidth());
        assertEquals(144, rear.resultBitmap.getHeight());
        // The 228 by 144 crop starts at x (240-228)/2 = 6 and y (320-144)/2 = 88. Its centre (114,
        // 72) is therefore frame point (120, 160), inside the red rectangle, and its corner (0, 0)
        // is frame point (6, 88), left of and above the rectangle, so it is still blue.
        assertEquals(Color.RED, rear.resultBitmap.getPixel(114, 72));
        assertEquals(Color.BLUE, rear.resultBitmap.getPixel(0, 0));
    }
}
