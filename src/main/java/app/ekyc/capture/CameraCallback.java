package app.ekyc.capture;

/**
 * Told by Camera1Fragment and Camera2Fragment once their camera runs.
 */
public interface CameraCallback {
    void onCameraReady();
}
