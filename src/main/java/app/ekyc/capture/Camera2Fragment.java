/*
 * Runs a camera2 preview into the shared TextureView and takes pictures as the view's bitmap.
 * openCamera picks the camera facing cameraFacing, sizes the preview buffer and opens the device
 * asynchronously; stateCallback then builds a session on one preview Surface, and sessionCallback
 * starts a repeating continuous-focus request and only then reports onCameraReady. All callbacks
 * run on the main-looper handler, so the fields are read and written on the UI thread. The opening
 * flag and openingFacing cover the gap between asking for the device and getting it, while the
 * screen may pause, be disabled or switch cameras.
 */
package app.ekyc.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.telviren.idg.sdk.utils.SDKEnum;

import java.util.Collections;

import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * The camera2 preview in cameraContainer: once the screen resumes, opens the camera cameraFacing
 * names and shows its preview in a TextureView, whose frames are the frames and pictures read.
 */
@SuppressLint("MissingPermission")
public class Camera2Fragment extends CameraPreviewFragment {

    /** The largest preview, in pixels, asked of the camera. */
    public static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    /**
     * Set only once a device opened for the current state; onError clears it together with the
     * session.
     */
    public CameraDevice cameraDevice;
    /**
     * Set only after the repeating preview request started, so focus works only on a running
     * preview.
     */
    public CameraCaptureSession captureSession;
    private Surface previewSurface;
    /**
     * True from the openCamera call until onOpened or onError, so a second openCamera in between
     * does not open a second device.
     */
    private boolean opening;
    /**
     * The facing the pending open was made for; onOpened compares it with cameraFacing to catch a
     * switch made meanwhile.
     */
    private int openingFacing;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig.cameraApi = SDKEnum.CameraEnum.CAMERA2.getValue();
    }

    @Override
    public void focus() {
        if (captureSession == null) {
            return;
        }
        try {
            // One capture on top of the repeating preview that starts a focus scan; otherwise the
            // repeating request keeps continuous focus.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // IllegalStateException covers a session or device closed between the null check and
            // this call.
            captureSession.capture(builder.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            CheckUtil.logError(e);
        }
    }

    /** Takes the preview's frame as the picture and hands it to the screen; on the UI thread. */
    public void capture(boolean portrait) {
        handOn(getFrame(), portrait);
    }

    /** The preview's current frame; on the UI thread only. */
    public Bitmap getFrame() {
        // Before onCreateView there is no view to read.
        if (textureView == null) {
            return null;
        }
        // The bitmap is the view's content at the view's size, so the frame size given to
        // CameraPictures follows the view, not the camera buffer, and is set again for each
        // picture.
        Bitmap frame = textureView.getBitmap();
        if (frame != null) {
            CameraPictures.setFrameSize(frame.getWidth(), frame.getHeight());
        }
        return frame;
    }

    @Override
    public void openCamera() {
        // Called from onResume, the surface listener, setCameraEnabled and setCameraType; it opens
        // only when all conditions hold, whichever of those calls comes last.
        if (!enabled || opening || cameraDevice != null || !isResumed() || !textureView.isAvailable()) {
            return;
        }
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                return;
            }
            // Any cameraFacing other than the front value asks for the back lens; when no camera
            // has that lens the first id is kept.
            int lensFacing = cameraFacing == SDKEnum.CameraTypeEnum.FRONT.getValue() ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
            String id = ids[0];
            for (String candidate : ids) {
                Integer facing = manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    id = candidate;
                    break;
                }
            }
            // The buffer size has to be on the SurfaceTexture before onOpened makes the session's
            // Surface from it.
            setBufferSize(manager.getCameraCharacteristics(id));
            opening = true;
            openingFacing = cameraFacing;
            // Returns at once; the device arrives through stateCallback on the handler.
            manager.openCamera(id, stateCallback, handler);
        } catch (CameraAccessException | SecurityException e) {
            // Clears the flag set just before a throwing openCamera, so later opens are not
            // blocked.
            opening = false;
            CheckUtil.logError(e);
        }
    }

    /** Asks for the largest preview size of at most MAX_PREVIEW_PIXELS the camera offers. */
    private void setBufferSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return;
        }
        Size best = null;
        // Picks the size with most pixels within the limit: of 2560x1440, 1920x1080 and 1280x720
        // it takes 1920x1080, since the limit itself is allowed. With no size within the limit the
        // buffer keeps its default.
        for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
            int pixels = size.getWidth() * size.getHeight();
            if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        if (best != null) {
            textureView.getSurfaceTexture().setDefaultBufferSize(best.getWidth(), best.getHeight());
        }
    }

    @Override
    public void closeCamera() {
        // An open still pending is not cancelled here; onOpened checks enabled and isResumed and
        // closes that device itself.
        captureSession = null;
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            opening = false;
            // After closing the late device openCamera runs again: it returns while disabled or
            // paused, and after a switch it opens the camera now asked for, since opening is
            // already false.
            if (!enabled || !isResumed() || openingFacing != cameraFacing) {
                // Turned off, paused or switched while it opened.
                camera.close();
                openCamera();
                return;
            }
            cameraDevice = camera;
            try {
                // One Surface on the view's texture is the session's only output and the target of
                // every request.
                previewSurface = new Surface(textureView.getSurfaceTexture());
                camera.createCaptureSession(Collections.singletonList(previewSurface), sessionCallback, handler);
            } catch (CameraAccessException e) {
                CheckUtil.logError(e);
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            onError(camera, ERROR_CAMERA_DEVICE);
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // Also reached on disconnect. A device from an abandoned open is only closed; the
            // fields are cleared only when it is the current one. Nothing reopens the camera here.
            opening = false;
            camera.close();
            if (cameraDevice == camera) {
                cameraDevice = null;
                captureSession = null;
            }
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // Drops a session whose device was closed or replaced while it was being configured.
            if (cameraDevice != session.getDevice()) {
                return;
            }
            try {
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(previewSurface);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                session.setRepeatingRequest(builder.build(), null, handler);
                // Stored only after the repeating request succeeded; the screen is told the camera
                // is ready after that.
                captureSession = session;
            } catch (CameraAccessException | IllegalStateException e) {
                CheckUtil.logError(e);
                return;
            }
            if (cameraCallback != null) {
                cameraCallback.onCameraReady();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // The preview stays without a session and onCameraReady is not called.
            CheckUtil.logError(new IllegalStateException("camera session not configured"));
        }
    };
}
