package com.raltarex.kisvn.ekyc;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * SKELETON (issue 11): React Native's way into the four identity-check screens.
 */
public class VnptEkycModule extends ReactContextBaseJavaModule {

    public VnptEkycModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VnptEkyc";
    }
}
