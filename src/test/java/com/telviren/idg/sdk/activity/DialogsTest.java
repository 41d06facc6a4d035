/*
 * Opens each of the four check activities, all of them BaseSdkActivity subclasses, under
 * Robolectric and answers their dialogs by clicking AlertDialog buttons. The dialogs covered are
 * the confirmation shown on back and the ones shown when the camera permission is refused. Another
 * test checks that leaving a flow while its background Handler is busy drops the work queued
 * behind the running task. Both open and answer idle the main looper after acting, so posted
 * dialog and lifecycle work has run before the next assertion.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.telviren.idg.sdk.utils.KeyIntentConstants;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ekyc.testing.CameraStandIn;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;

/**
 * The back-key dialog and the camera-permission dialogs of the four flows, answered both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Every flow goes through the same steps, and each assertion message carries the flow's simple
     * name, so a failure names the flow.
     */
    private static final List<Class<? extends BaseSdkActivity>> FLOWS = Arrays.asList(VnptIdentityActivity.class,
            VnptOcrActivity.class, VnptFrontActivity.class, VnptPortraitActivity.class);

    private static BaseSdkActivity open(Class<? extends BaseSdkActivity> flow) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), flow).putExtra(KeyIntentConstants.VERSION_SDK, 1);
        BaseSdkActivity activity = Robolectric.buildActivity(flow, intent).setup().get();
        // Runs what the activity posted during setup, such as the rationale dialog shown at the
        // start of the permission test, so ShadowDialog.getLatestDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks a button on the most recent dialog, which must be an AlertDialog or the cast fails.
     * The looper is then idled so the click's effect, a finish or a new permission request, can be
     * seen.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backKeyAsksFirstAndLeavesWithoutAResultOnlyWhenConfirmed() {
        CameraStandIn.install();
        for (Class<? extends BaseSdkActivity> flow : FLOWS) {
            BaseSdkActivity activity = open(flow);
            // The back key first shows a dialog. Its negative button keeps the flow open; only a
            // second back press confirmed with the positive button finishes it, and the result
            // code is RESULT_CANCELED.
            activity.onBackPressed();
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(flow.getSimpleName(), activity.isFinishing());

            activity.onBackPressed();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(flow.getSimpleName(), activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void leavingDropsTheWorkQueuedBehindTheRequestRunning() throws Exception {
        CameraStandIn.install();
        for (Class<? extends BaseSdkActivity> flow : FLOWS) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), flow);
            // Built with setup() only, without VERSION_SDK and without idling the main looper,
            // unlike open.
            ActivityController<? extends BaseSdkActivity> controller = Robolectric.buildActivity(flow, intent).setup();
            // backgroundHandler is read by reflection with getField, which finds only public
            // fields, so renaming it or narrowing its access breaks this test.
            Handler background = (Handler) flow.getField("backgroundHandler").get(controller.get());
            // The latch makes the test wait until the first task has started, so the second task
            // is still queued behind it when the flow is left.
            CountDownLatch running = new CountDownLatch(1);
            AtomicBoolean queuedRan = new AtomicBoolean();
            // A request that takes two seconds, and work queued behind it.
            background.post(() -> {
                running.countDown();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            background.post(() -> queuedRan.set(true));
            running.await();

            // Leaving means confirming the back dialog and then taking the activity through pause,
            // stop and destroy before the queued task is checked.
            controller.get().onBackPressed();
            answer(DialogInterface.BUTTON_POSITIVE);
            controller.pause().stop().destroy();
            assertFalse(flow.getSimpleName(), queuedRan.get());
        }
    }

    @Test
    public void aDeniedCameraIsAskedForAgainOrTheFlowCloses() {
        String camera = Manifest.permission.CAMERA;
        // With a rationale allowed, a refusal leads to a dialog that can ask again. The flag is
        // set back to true at the end of each pass, so the next flow starts the same way.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        for (Class<? extends BaseSdkActivity> flow : FLOWS) {
            BaseSdkActivity activity = open(flow);
            // At the start the rationale comes first; confirming it asks for the camera.
            answer(DialogInterface.BUTTON_POSITIVE);
            // Confirming the rationale must request the camera under request code 20190, the code
            // the later results are delivered with.
            assertEquals(flow.getSimpleName(), 20190, shadowOf(activity).getLastRequestedPermission().requestCode);

            // After a first refusal, confirming the dialog asks again and the flow stays open.
            activity.onRequestPermissionsResult(20190, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
            // Kept before answering, so that comparing references shows whether a new permission
            // request was recorded.
            Object asked = shadowOf(activity).getLastRequestedPermission();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertFalse(flow.getSimpleName(), activity.isFinishing());
            assertTrue(flow.getSimpleName(), asked != shadowOf(activity).getLastRequestedPermission());

            // After a second refusal, declining the dialog closes the flow.
            activity.onRequestPermissionsResult(20190, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(flow.getSimpleName(), activity.isFinishing());

            // Once no rationale may be shown, confirming the dialog opens the app's settings.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
            // A fresh activity, because the previous one is finishing.
            activity = open(flow);
            activity.onRequestPermissionsResult(20190, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
            answer(DialogInterface.BUTTON_POSITIVE);
            // With no rationale allowed, confirming the dialog after a refusal opens the app's
            // details page in the system settings instead of asking again.
            assertEquals(flow.getSimpleName(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        }
    }
}
