/*
 * Bridges four JavaScript calls to the identity-check activities through one request code and one
 * pending promise. start stores the promise and launches the activity for a result. The listener
 * registered in the constructor catches the matching onActivityResult, clears the stored promise
 * and settles it. Options cross as Intent extras typed from their JavaScript types, and the result
 * extras come back as one JSON string.
 */
package com.raltarex.kisvn.ekyc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.telviren.idg.sdk.activity.VnptFrontActivity;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptOcrActivity;
import com.telviren.idg.sdk.activity.VnptPortraitActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * React Native's way into the four identity-check screens. Each method takes the caller's options
 * (keys of KeyIntentConstants), starts its screen for a result and resolves the promise with the
 * result extras as a JSON string; a cancelled check or a missing activity rejects it.
 */
public class VnptEkycModule extends ReactContextBaseJavaModule {
    /**
     * Marks the results this module waits for; results with other request codes are left to other
     * listeners.
     */
    public static final int REQUEST_CODE = 2011;

    /**
     * The promise of the launched check. start sets it, and it is cleared before being settled, so
     * a repeated result cannot settle it twice.
     */
    private Promise pendingPromise;

    private final ActivityEventListener activityResultListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Ignores other request codes, and results that arrive with no check waiting.
            if (requestCode != REQUEST_CODE || pendingPromise == null) {
                return;
            }
            Promise promise = pendingPromise;
            pendingPromise = null;
            // Any code other than RESULT_OK, RESULT_CANCELED included, rejects with E_CANCELLED.
            if (resultCode != Activity.RESULT_OK) {
                promise.reject("E_CANCELLED", "The identity check was cancelled");
                return;
            }
            try {
                // An Intent with no data or no extras resolves with "{}", the text of an empty
                // JSONObject.
                promise.resolve(toJson(data == null ? null : data.getExtras()));
            } catch (JSONException e) {
                promise.reject("E_RESULT", e);
            }
        }
    };

    public VnptEkycModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registered once here for the module's lifetime, so results arrive whichever of the four
        // methods ran.
        reactContext.addActivityEventListener(activityResultListener);
    }

    @Override
    public String getName() {
        // The name JavaScript finds this module under in NativeModules.
        return "VnptEkyc";
    }

    /** Document and face check. */
    @ReactMethod
    public void startEkycFull(ReadableMap options, Promise promise) {
        start(VnptIdentityActivity.class, options, promise);
    }

    /** Both sides of the document. */
    @ReactMethod
    public void startEkycOcr(ReadableMap options, Promise promise) {
        start(VnptOcrActivity.class, options, promise);
    }

    /** Front side of the document only. */
    @ReactMethod
    public void startEkycOcrFront(ReadableMap options, Promise promise) {
        start(VnptFrontActivity.class, options, promise);
    }

    /** Face only. */
    @ReactMethod
    public void startEkycFace(ReadableMap options, Promise promise) {
        start(VnptPortraitActivity.class, options, promise);
    }

    private void start(Class<? extends Activity> screen, ReadableMap options, Promise promise) {
        Activity activity = getCurrentActivity();
        // With no current activity, nothing is launched and the promise is rejected at once.
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "There is no current activity");
            return;
        }
        Intent intent = new Intent(activity, screen);
        // A null options map starts the screen with no extras.
        if (options != null) {
            putOptions(intent, options);
        }
        // Stored before launching so the result listener finds it.
        pendingPromise = promise;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static void putOptions(Intent intent, ReadableMap options) {
        ReadableMapKeySetIterator keys = options.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            // Each value becomes an extra of the matching Java type under the same key; Null and
            // Map values fall to the default branch and are skipped.
            switch (options.getType(key)) {
                case Boolean:
                    intent.putExtra(key, options.getBoolean(key));
                    break;
                case Number:
                    // JavaScript numbers are doubles; the screens read whole numbers as ints.
                    double number = options.getDouble(key);
                    // For example, 3.0 goes in as int 3 and 2.5 stays a double. A value past the
                    // int range, like 3e9, casts to Integer.MAX_VALUE, compares unequal and stays
                    // a double.
                    if (number == (int) number) {
                        intent.putExtra(key, (int) number);
                    } else {
                        intent.putExtra(key, number);
                    }
                    break;
                case String:
                    intent.putExtra(key, options.getString(key));
                    break;
                case Array:
                    ReadableArray array = options.getArray(key);
                    ArrayList<String> values = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        // Elements are read as strings to build the ArrayList<String> that
                        // getStringArrayListExtra reads back.
                        values.add(array.getString(i));
                    }
                    intent.putStringArrayListExtra(key, values);
                    break;
                default:
                    break;
            }
        }
    }

    private static String toJson(Bundle extras) throws JSONException {
        JSONObject json = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // wrap turns arrays and collections in the extras into JSON arrays before they are
                // put.
                json.put(key, JSONObject.wrap(extras.get(key)));
            }
        }
        return json.toString();
    }
}
