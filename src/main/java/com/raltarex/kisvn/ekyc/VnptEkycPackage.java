/*
 * Plugs the eKYC bridge into React Native: each call to createNativeModules builds a fresh
 * VnptEkycModule bound to the context it is given.
 */
package com.raltarex.kisvn.ekyc;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Entry point from RN; exposes {@link VnptEkycModule} and no view managers.
 */
public class VnptEkycPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so the host can read it, but adding to it would
        // throw.
        return Arrays.<NativeModule>asList(new VnptEkycModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list rather than null tells the host there are no views to register.
        return Collections.emptyList();
    }
}
