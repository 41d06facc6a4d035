/*
 * Drives the portrait screens of both activities through CameraStandIn frames and a main-looper
 * clock that only the test moves. Each test builds an activity with start, which records its
 * controller so that tearDown can destroy it. The test then clicks through to a capture screen,
 * feeds faces turned one way or another, and waits with FlowDriver.runUntil for a stage to be
 * reached. assertHandedOn checks the bitmap that next gives the listener against the preview file
 * saved with it. The help video tests move the clock and call the VideoView's prepared and
 * completion listeners themselves.
 */
package app.ekyc.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptPortraitActivity;
import com.telviren.idg.sdk.utils.KeyIntentConstants;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ekyc.model.face.TurnDirection;
import app.ekyc.testing.CameraStandIn;
import app.ekyc.testing.FaceFrames;
import app.ekyc.testing.FlowDriver;
import ekyc.face.core.detector.FaceDetector;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;

/**
 * The face screens through the flows that show them: the standard guide and capture, the
 * advanced portrait's turns with camera stand-in frames, and the help video.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceScreensTest {

    /**
     * Every controller built in start, kept so that tearDown can end each activity, including the
     * several that one test builds in a loop.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // Installed before each test so that every activity built afterwards reads the frames set
        // through CameraStandIn.
        CameraStandIn.install();
        // Animations move only with the clock the test moves, not to their end in one idle.
        ShadowChoreographer.setPaused(true);
        FlowDriver.registerVoiceGuide();
    }

    @After
    public void tearDown() {
        // Runs each activity the test built down through pause, stop and destroy in lifecycle
        // order, so none outlives its test.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * In these tests version 1 opens the standard capture button and version 2 the help video and
     * turn screens. multiFace picks three or two angles. gotIt true makes the understand button
     * enabled at once. The switch and support controls are always requested, which the last test
     * relies on.
     */
    private <T extends BaseSdkActivity> T start(Class<T> type, int version, int multiFace, boolean gotIt) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(KeyIntentConstants.VERSION_SDK, version)
                .putExtra(KeyIntentConstants.VERSION_MULTI_FACE, multiFace)
                .putExtra(KeyIntentConstants.ENABLE_GOT_IT, gotIt)
                .putExtra(KeyIntentConstants.SHOW_SWITCH, true)
                .putExtra(KeyIntentConstants.SHOW_DIALOG_SUPPORT, true);
        ActivityController<T> built = Robolectric.buildActivity(type, intent).setup();
        controllers.add(built);
        // Moves the paused clock by 100 ms so that work posted during set-up runs before the test
        // acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return built.get();
    }

    private static Fragment shown(BaseSdkActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.uiContainer);
    }

    /** What next hands on: the whole frame with its face, also saved as the preview. */
    private static void assertHandedOn(Bitmap[] handed) throws Exception {
        // The preview is read back from the file FaceDetector names and decoded, so the saved copy
        // is checked exactly as the handed bitmap is.
        byte[] preview = Files.readAllBytes(Paths.get(FaceDetector.getPreviewPath(RuntimeEnvironment.getApplication(), "portrait_preview")));
        for (Bitmap portrait : new Bitmap[]{handed[0], BitmapFactory.decodeByteArray(preview, 0, preview.length)}) {
            // Full FaceFrames size means the whole frame was handed on and not a crop, and
            // FaceDetector must still find a face in it.
            assertEquals(FaceFrames.WIDTH, portrait.getWidth());
            assertEquals(FaceFrames.HEIGHT, portrait.getHeight());
            assertNotNull(FaceDetector.detect(portrait));
        }
    }

    @Test
    public void standardGuideOpensTheCaptureWhosePictureNextHandsOn() throws Exception {
        // Empty frames come first, so the first face check after the capture opens must show the
        // no-face frame.
        CameraStandIn.setFrames(FaceFrames.empty());
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, 1, 3, false);
        activity.findViewById(R.id.btnShowCamera).performClick();
        StandardPortraitFragment camera = activity.standardPortraitFragment;
        assertSame(camera, shown(activity));

        // Moving the clock by FACE_CHECK_MS lets the periodic face check run on the current
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandardPortraitFragment.FACE_CHECK_MS));
        assertEquals(View.VISIBLE, camera.noFaceFrame.getVisibility());
        assertEquals(View.GONE, camera.faceFrame.getVisibility());
        // Switching to a straight face swaps the two frames on the next check.
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.STRAIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandardPortraitFragment.FACE_CHECK_MS));
        assertEquals(View.GONE, camera.noFaceFrame.getVisibility());
        assertEquals(View.VISIBLE, camera.faceFrame.getVisibility());

        Bitmap[] handed = new Bitmap[1];
        // The callback is replaced after the screen opens so that the test receives the portrait;
        // the other two arguments are ignored.
        camera.captureCallback = (portrait, left, right) -> handed[0] = portrait;
        camera.captureButton.performClick();
        assertEquals(View.VISIBLE, camera.cameraResultLayout.getVisibility());
        assertEquals(View.GONE, camera.captureLayout.getVisibility());
        // Next hands on the portrait and writes portrait_preview, which assertHandedOn reads.
        camera.nextLayout.performClick();
        assertHandedOn(handed);
    }

    @Test
    public void threeAnglesRightLeftStraightMoveTheRingToCaptureAndNextHandsOn() throws Exception {
        // Version 2 with three angles, from the identity activity; showUiFragment brings up the
        // help video, whose understand button gotIt has already enabled.
        VnptIdentityActivity activity = start(VnptIdentityActivity.class, 2, 3, true);
        activity.showUiFragment();
        assertTrue("ENABLE_GOT_IT", activity.helpVideoFragment.understandButton.isEnabled());
        activity.helpVideoFragment.understandButton.performClick();
        PortraitFragment portrait = activity.portraitFragment;
        assertSame(portrait, shown(activity));

        // A right-turned face clears the first stage, and the guide moves on to the left turn.
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.TURN_RIGHT));
        FlowDriver.runUntil(() -> portrait.turnTask != null && portrait.turnTask.guideMode == TurnDirection.TURN_LEFT);
        // After one of three stages the ring shows 34, about a third; after two stages it shows
        // 67.
        assertEquals(34, portrait.progressBar.getProgress());
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.TURN_LEFT));
        FlowDriver.runUntil(() -> portrait.turnTask.guideMode == TurnDirection.STRAIGHT);
        assertEquals(67, portrait.progressBar.getProgress());
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.STRAIGHT));
        FlowDriver.runUntil(() -> portrait.state == PortraitFragment.PortraitState.PORTRAIT_STOP);
        // After the straight stage the capture stops; for the ring, only a lower bound is checked.
        assertTrue(portrait.progressBar.getProgress() >= 85);

        Bitmap[] handed = new Bitmap[1];
        // Set after the capture stops but before next, which is the click that calls the listener.
        portrait.captureListener = (face, left, right) -> handed[0] = face;
        portrait.nextLayout.performClick();
        assertHandedOn(handed);
    }

    @Test
    public void aPauseWhileScanningLeavesOneTaskThatStillGuidesTheTurns() throws Exception {
        // The same turns in the portrait activity; the pause and resume come once the turn task
        // exists, during scanning.
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, 2, 3, true);
        activity.helpVideoFragment.understandButton.performClick();
        PortraitFragment portrait = activity.portraitFragment;
        FlowDriver.runUntil(() -> portrait.turnTask != null);
        // The first and only controller of this test.
        controllers.get(0).pause().resume();

        // After the resume, a right turn must still move the guide on to the left turn; runUntil
        // waits for that.
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.TURN_RIGHT));
        FlowDriver.runUntil(() -> portrait.turnTask.guideMode == TurnDirection.TURN_LEFT);
    }

    @Test
    public void twoAnglesRightThenStraightAndAFaceThatJumpsRewindsTheStage() throws Exception {
        // With two angles the stages are a right turn and then straight, and the straight stage is
        // run by straightTask.
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, 2, 2, true);
        activity.helpVideoFragment.understandButton.performClick();
        PortraitFragment portrait = activity.portraitFragment;
        assertSame(portrait, shown(activity));

        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.TURN_RIGHT));
        FlowDriver.runUntil(() -> portrait.straightTask != null && portrait.straightTask.guideMode == TurnDirection.STRAIGHT);
        // The task is kept so that later waits watch this instance's animator even if straightTask
        // is replaced.
        PortraitFragment.StraightTurnTask task = portrait.straightTask;
        // One of two stages is done, so the ring shows 50.
        assertEquals(50, portrait.progressBar.getProgress());
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.STRAIGHT));
        // A straight face starts the animator that leads towards capture.
        FlowDriver.runUntil(() -> task.animator.isRunning());
        // The face jumps away from the boxes it had: the straight stage starts over.
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.TURN_RIGHT));
        // The jump stops the animator before it ends: the ring stays at 50 and the state stays
        // PORTRAIT, so no capture took place.
        FlowDriver.runUntil(() -> !task.animator.isRunning());
        assertEquals(50, portrait.progressBar.getProgress());
        assertEquals(PortraitFragment.PortraitState.PORTRAIT, portrait.state);

        // A straight face held this time completes the stage and ends in PORTRAIT_STOP.
        CameraStandIn.setFrames(FaceFrames.face(TurnDirection.STRAIGHT));
        FlowDriver.runUntil(() -> portrait.state == PortraitFragment.PortraitState.PORTRAIT_STOP);
        Bitmap[] handed = new Bitmap[1];
        portrait.captureListener = (face, left, right) -> handed[0] = face;
        portrait.nextLayout.performClick();
        assertHandedOn(handed);
    }

    @Test
    public void understandStaysOffUntilTheHelpVideoCompletes() {
        // With gotIt false, understand starts disabled and must stay so until the video completes.
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, 2, 3, false);
        HelpVideoFragment help = activity.helpVideoFragment;
        // The shadow records the video's state and exposes the listeners the fragment set.
        ShadowVideoView video = shadowOf(help.videoView);
        assertFalse(help.understandButton.isEnabled());

        // The spoken guide ends and the video starts; once prepared, its controls hide after 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, help.placeholderLayout.getVisibility());
        // The test calls the prepared listener itself; 4000 ms later the progress controls are
        // hidden.
        video.getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.GONE, help.progressLayout.getVisibility());
        // A touch on the video shows the controls again but does not enable understand.
        help.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, help.progressLayout.getVisibility());
        assertFalse(help.understandButton.isEnabled());

        // Only completion enables understand.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(help.understandButton.isEnabled());
    }

    @Test
    public void aVoiceGuideCutShortByAPausePlaysAgainAndThenStartsTheVideo() {
        // The pause comes right after set-up, while the spoken guide is playing.
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, 2, 3, false);
        HelpVideoFragment help = activity.helpVideoFragment;
        controllers.get(0).pause().resume();

        // One second later the video has started and the placeholder is gone, just as when nothing
        // interrupts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ShadowVideoView.START, shadowOf(help.videoView).getCurrentVideoState());
        assertEquals(View.GONE, help.placeholderLayout.getVisibility());
    }

    @Test
    public void aVoiceGuideThatCannotPlayLeavesTheHelpScreenLeadingOn() {
        // Without its media, MediaPlayer.create gives no player.
        ShadowMediaPlayer.resetStaticState();
        // gotIt true lets understand work even though the voice guide never plays.
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, 2, 3, true);
        activity.helpVideoFragment.understandButton.performClick();
        // The click still leads to the portrait screen.
        assertSame(activity.portraitFragment, shown(activity));
    }

    @Test
    public void switchAndHelpOnEitherCaptureGoToTheFlow() {
        // Version 1 opens the capture through btnShowCamera and version 2 through btnUnderstand;
        // each pass builds its own activity.
        for (int version : new int[]{1, 2}) {
            VnptPortraitActivity activity = start(VnptPortraitActivity.class, version, 3, true);
            activity.findViewById(version == 1 ? R.id.btnShowCamera : R.id.btnUnderstand).performClick();
            View screen = shown(activity).getView();
            // The facing is read before the click, and 1 - facing swaps 0 and 1, so the assert
            // holds only for those two values.
            int facing = activity.camera2Fragment.cameraFacing;
            screen.findViewById(R.id.btnSwitchCamera).performClick();
            assertEquals(1 - facing, activity.camera2Fragment.cameraFacing);
            screen.findViewById(R.id.tvShowDialogSupport).performClick();
            // Support leads back to each flow's guide: the face guide for version 1 and the help
            // video for version 2.
            assertSame(version == 1 ? activity.faceGuideFragment : activity.helpVideoFragment, shown(activity));
        }
    }
}
