/*
 * Runs the face detector on synthetic frames under Robolectric's native graphics mode, so the
 * bitmaps made by FaceFrames hold real pixels. Before each test the static model is cleared and
 * loaded again. One test checks that a frame turned one way matches that direction and no other,
 * gives the expected box, and leaves a gap between bands. The other checks that frames with too
 * little skin colour give no face.
 */
package ekyc.face.core.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.ekyc.model.face.FaceResult;
import app.ekyc.model.face.TurnDirection;
import app.ekyc.testing.FaceFrames;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectorTest {

    @Before
    public void loadModel() {
        // The model is a shared static field, so clearing it first keeps any test from starting
        // with a model an earlier test left behind.
        FaceDetector.model = null;
        FaceDetector.loadModel(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachTurnMatchesOnlyItsDirection() {
        // Every pair of frame direction and asked direction is checked, so matches must be true
        // only when the two are equal.
        for (TurnDirection turn : TurnDirection.values()) {
            FaceResult face = FaceDetector.detect(FaceFrames.face(turn));
            for (TurnDirection asked : TurnDirection.values()) {
                assertEquals(turn + " asked " + asked, turn == asked, FaceDetector.matches(face, asked));
            }
        }
        // The oval of a straight face spans x 84..155 and y 96..223 of the 240 x 320 frame.
        int[] box = FaceDetector.detect(FaceFrames.face(TurnDirection.STRAIGHT)).getBox();
        assertArrayEquals(new int[]{84, 96, 155, 223}, box);
        // A centre a tenth of the width right of the middle is 18 degrees: neither straight nor turned.
        FaceResult between = FaceDetector.detect(FaceFrames.face(0.6f));
        assertEquals(18f, between.getAngle(), 1f);
        // Rejecting the 18 degree face for both STRAIGHT and TURN_RIGHT shows the two angle bands
        // do not touch.
        assertFalse(FaceDetector.matches(between, TurnDirection.STRAIGHT));
        assertFalse(FaceDetector.matches(between, TurnDirection.TURN_RIGHT));
    }

    @Test
    public void noFaceWithoutEnoughFaceColour() {
        assertNull(FaceDetector.detect(FaceFrames.empty()));
        Bitmap specks = FaceFrames.empty();
        // Ten single skin pixels lie on the diagonal at (0,0), (10,10) up to (90,90), and they are
        // still too few to count as a face.
        for (int x = 0; x < 100; x += 10) {
            specks.setPixel(x, x, FaceFrames.SKIN);
        }
        assertNull(FaceDetector.detect(specks));
    }
}
