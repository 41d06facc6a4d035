/*
 * Checks under Robolectric that MainActivity opens on its launch screen, and how it hands on a
 * permission result given to its onRequestPermissionsResult. When a listener is set with
 * setPermissionListener, the listener gets the result first and the fragment that asked gets it
 * after. The static seen list records, in order, who received the result, and deliverCameraResult
 * clears it before each delivery.
 */
package com.raltarex.kisvn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static so that the nested fragment, which holds no reference to the test instance, can add
     * to it; deliverCameraResult clears it, so the order in which tests run does not matter.
     */
    private static final List<String> seen = new ArrayList<>();

    /** A fragment that asked for the camera: the superclass hands it the result. */
    public static class AskingFragment extends Fragment {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            seen.add("superclass " + requestCode);
        }
    }

    /**
     * JUnit builds a new test instance for each method, so each test gets its own activity, taken
     * by setup() through create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void opensOnTheLaunchScreen() {
        TextView title = activity.findViewById(R.id.launchTitle);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
    }

    @Test
    public void permissionResultReachesTheListenerBeforeTheSuperclass() {
        activity.setPermissionListener((requestCode, permissions, grantResults) ->
                seen.add("listener " + permissions[0] + " " + grantResults[0]));
        deliverCameraResult();
        assertEquals(Arrays.asList("listener " + Manifest.permission.CAMERA + " 0", "superclass 7"), seen);
    }

    @Test
    public void withoutListenerOnlyTheSuperclassSeesTheResult() {
        deliverCameraResult();
        assertEquals(Arrays.asList("superclass 7"), seen);
    }

    private void deliverCameraResult() {
        seen.clear();
        AskingFragment fragment = new AskingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();
        fragment.requestPermissions(new String[] {Manifest.permission.CAMERA}, 7);
        // The activity records the fragment's request under a code the fragment manager assigns,
        // not 7; passing that recorded code back is what lets the superclass route the result to
        // AskingFragment, which then sees 7.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }
}
