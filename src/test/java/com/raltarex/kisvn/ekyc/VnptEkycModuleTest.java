/*
 * Exercises the React Native module that VnptEkycPackage creates. Each start method launches its
 * check screen for a result from the context's current activity, and the options map becomes
 * Intent extras. The result delivered through the context's onActivityResult then settles the
 * Promise. The promise writes what settled it into settled, so a test reads the resolved JSON
 * string or the reject code directly. The module is taken from the application's own package list,
 * and the activity is registered with onHostResume before any call.
 */
package com.raltarex.kisvn.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.raltarex.kisvn.MainActivity;
import com.raltarex.kisvn.MainApplication;
import com.telviren.idg.sdk.activity.VnptFrontActivity;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptOcrActivity;
import com.telviren.idg.sdk.activity.VnptPortraitActivity;
import com.telviren.idg.sdk.utils.KeyIntentConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VnptEkycModuleTest {
    /** What settled the promise: [0] the resolved value, [1] the reject code. */
    private final Object[] settled = new Object[2];
    // PromiseImpl's own reject builds a native map; React Native's code is kept for resolve.
    private final Promise promise = new PromiseImpl(args -> settled[0] = args[0], null) {
        // Records only the code; these tests never check the message, the Throwable or userInfo.
        @Override
        public void reject(String code, String message, Throwable e, WritableMap userInfo) {
            settled[1] = code;
        }
    };
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactApplicationContext context = new ReactApplicationContext(app);
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private VnptEkycPackage ekycPackage;
    private VnptEkycModule module;

    @Before
    public void setUp() {
        // If the application registers no VnptEkycPackage, ekycPackage stays null and setUp fails
        // at the next call, before any test body runs.
        for (ReactPackage reactPackage : app.getPackages()) {
            if (reactPackage instanceof VnptEkycPackage) {
                ekycPackage = (VnptEkycPackage) reactPackage;
            }
        }
        List<NativeModule> modules = ekycPackage.createNativeModules(context);
        // Exactly one native module is expected, and the cast below takes that module to be the
        // one under test.
        assertEquals(1, modules.size());
        module = (VnptEkycModule) modules.get(0);
        // Makes activity the context's current activity; once onHostDestroy removes it, the start
        // methods reject with E_NO_ACTIVITY, as the last test shows.
        context.onHostResume(activity);
    }

    @Test
    public void packageGivesNoViewManagers() {
        assertTrue(ekycPackage.createViewManagers(context).isEmpty());
    }

    @Test
    public void callStartsTheScreenWithTheOptionsAndResolvesWithTheResultExtras() throws Exception {
        // DOCUMENT_TYPE is passed as a double, the way JavaScript numbers cross the bridge, and
        // must reach the Intent as an int extra: 4.0 becomes 4. The JavaOnlyArray must arrive as a
        // string ArrayList extra, with its order kept.
        module.startEkycOcr(JavaOnlyMap.of(
                KeyIntentConstants.TOKEN_KEY, "key",
                KeyIntentConstants.DOCUMENT_TYPE, 4.0,
                KeyIntentConstants.SHOW_RESULT, true,
                KeyIntentConstants.GET_POST_CODE, JavaOnlyArray.of("issue_place", "birth_place")), promise);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VnptOcrActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("key", started.intent.getStringExtra(KeyIntentConstants.TOKEN_KEY));
        assertEquals(4, started.intent.getIntExtra(KeyIntentConstants.DOCUMENT_TYPE, 0));
        assertTrue(started.intent.getBooleanExtra(KeyIntentConstants.SHOW_RESULT, false));
        assertEquals(Arrays.asList("issue_place", "birth_place"),
                started.intent.getStringArrayListExtra(KeyIntentConstants.GET_POST_CODE));

        // The resolved value is a JSON object string built from the result Intent's extras, keyed
        // by extra name, so the string extra and the int extra come back under the same names and
        // keep their types.
        Intent result = new Intent().putExtra("INFO_RESULT", "{\"id\":\"1\"}").putExtra("DOCUMENT_TYPE", 4);
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, result);
        JSONObject json = new JSONObject((String) settled[0]);
        assertEquals("{\"id\":\"1\"}", json.getString("INFO_RESULT"));
        assertEquals(4, json.getInt("DOCUMENT_TYPE"));
    }

    @Test
    public void eachMethodStartsItsScreen() {
        // Every start method accepts a null options map. From these calls, startEkycFull opens
        // VnptIdentityActivity, startEkycOcr opens VnptOcrActivity, startEkycOcrFront opens
        // VnptFrontActivity and startEkycFace opens VnptPortraitActivity.
        module.startEkycFull(null, promise);
        module.startEkycOcr(null, promise);
        module.startEkycOcrFront(null, promise);
        module.startEkycFace(null, promise);
        // The shadow hands back the most recent start first.
        for (Class<?> screen : Arrays.asList(VnptPortraitActivity.class, VnptFrontActivity.class,
                VnptOcrActivity.class, VnptIdentityActivity.class)) {
            assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cancelOrNoActivityRejects() {
        // An empty map starts the screen with no options set.
        module.startEkycFace(new JavaOnlyMap(), promise);
        // Takes the started screen off the shadow's queue, so the null check at the end sees only
        // starts made after onHostDestroy.
        shadowOf(activity).getNextStartedActivity();
        // A result with a different request code is ignored: the promise is neither resolved nor
        // rejected.
        context.onActivityResult(activity, VnptEkycModule.REQUEST_CODE + 1, Activity.RESULT_OK, new Intent());
        assertNull(settled[0]);
        assertNull(settled[1]);
        // A cancel under the module's own request code rejects, even with a null data Intent.
        context.onActivityResult(activity, VnptEkycModule.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("E_CANCELLED", settled[1]);

        // Cleared so the next assertion can pass only on a new rejection.
        settled[1] = null;
        // With the host destroyed the context has no current activity, so the next call rejects at
        // once and starts nothing.
        context.onHostDestroy();
        module.startEkycFace(new JavaOnlyMap(), promise);
        assertEquals("E_NO_ACTIVITY", settled[1]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
