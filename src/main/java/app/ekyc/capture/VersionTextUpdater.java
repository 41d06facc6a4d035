/*
 * Fills the two version labels of the face screen: the server version passed in, and a fixed SDK
 * version string.
 */
package app.ekyc.capture;

import com.telviren.idg.sdk.R;

public class VersionTextUpdater implements Runnable {

    public final FaceAddFragment fragment;
    public final String serverVersion;

    public VersionTextUpdater(FaceAddFragment fragment, String serverVersion) {
        this.fragment = fragment;
        this.serverVersion = serverVersion;
    }

    @Override
    public void run() {
        fragment.serverVersionText.setText(String.format(fragment.getString(R.string.ekyc_version_server), serverVersion));
        // The SDK version is written into the code as a literal, so it has to be changed here by
        // hand.
        fragment.sdkVersionText.setText(String.format(fragment.getString(R.string.ekyc_version_sdk), "2.5.8.2"));
    }
}
