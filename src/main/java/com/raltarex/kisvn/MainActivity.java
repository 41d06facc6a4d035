/*
 * Hosts the app's navigation screens and relays runtime permission results to a listener that the
 * image picker registers through setPermissionListener, so the picker learns the outcome of
 * requests it started.
 */
package com.raltarex.kisvn;

import android.os.Bundle;

import com.facebook.react.modules.core.PermissionListener;
import com.imagepicker.permissions.OnImagePickerPermissionsCallback;
import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity implements OnImagePickerPermissionsCallback {
    /**
     * Keeps the last listener passed in and is not cleared after a result, so later results also
     * reach it until it is replaced.
     */
    private PermissionListener permissionListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_screen);
    }

 @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The listener hears the result before the base activity; with none registered, only the base
    // class handles it.
    if (permissionListener != null) {
      permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  // OnImagePickerPermissionsCallback method
  @Override
  public void setPermissionListener(PermissionListener listener) {
    permissionListener = listener;
  }
}
