/*
 * Supplies React Native its host. Developer support follows the debug build flag, and the
 * JavaScript entry module is "index". The package list comes from getPackages, so the host and any
 * other caller see the same list.
 */
package com.raltarex.kisvn;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.raltarex.kisvn.ekyc.VnptEkycPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native application: its host lists the packages React Native loads, VnptEkycPackage
 * among them.
 */
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Delegates to the outer class so the package list lives in one place.
            return MainApplication.this.getPackages();
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    /** The packages React Native loads. */
    public List<ReactPackage> getPackages() {
        // Each call builds new package instances.
        return Arrays.<ReactPackage>asList(new MainReactPackage(), new VnptEkycPackage());
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
