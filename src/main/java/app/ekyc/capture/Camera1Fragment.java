/*
 * Keeps a legacy-API camera preview running in the shared TextureView and turns its latest preview
 * frame into the picture. openCamera picks the camera whose facing matches cameraFacing, sets the
 * preview orientation, records the frame size, rotation and mirroring, and registers itself as the
 * preview callback; onPreviewFrame then replaces lastFrame on each frame. takePicture and
 * getPreviewBitmap convert that NV21 buffer with toArgb, rotate and mirror it, and hand it to the
 * screen through the base class. openCamera returns while camera is set, so closeCamera has to run
 * before a new open.
 */
package app.ekyc.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;


import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.IOException;

import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * The android.hardware.Camera preview in cameraContainer, before Lollipop: the preview shows in a
 * TextureView and a preview callback keeps the last frame (NV21), upright and, from the front
 * camera, mirrored as the preview shows it.
 */
@SuppressWarnings("deprecation")
public class Camera1Fragment extends CameraPreviewFragment implements Camera.PreviewCallback {

    public Camera camera;
    /**
     * Written by the preview callback and read by getPreviewBitmap, which may run on another
     * thread; volatile makes each new buffer and size visible there.
     */
    private volatile byte[] lastFrame;
    private volatile int frameWidth, frameHeight, frameRotation;
    private volatile boolean frameMirrored;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig.cameraApi = SDKEnum.CameraEnum.CAMERA1.getValue();
    }

    @Override
    public void focus() {
        if (camera == null) {
            return;
        }
        try {
            // A null callback starts a focus without waiting for its result; a camera that refuses
            // throws a RuntimeException, which is only logged.
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            CheckUtil.logError(e);
        }
    }

    /** Takes the last preview frame as the picture and hands it to the screen; on the UI thread. */
    public void takePicture(boolean portrait) {
        handOn(getPreviewBitmap(), portrait);
    }

    /** The last preview frame; from any thread. */
    public Bitmap getPreviewBitmap() {
        byte[] data = lastFrame;
        int width = frameWidth, height = frameHeight;
        // An NV21 frame needs width*height luma bytes plus half as many chroma bytes, so 640x480
        // needs 460800; a missing or short buffer gives null, which handOn ignores.
        if (data == null || data.length < width * height * 3 / 2) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(toArgb(data, width, height), width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // Rotation comes before the mirror, so a 640x480 frame from a sensor at 90 degrees becomes
        // a 480x640 bitmap and, from the front camera, is then flipped left to right.
        matrix.postRotate(frameRotation);
        if (frameMirrored) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(frame, 0, 0, width, height, matrix, false);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        lastFrame = data;
    }

    @Override
    public void openCamera() {
        if (!enabled || camera != null || !isResumed() || !textureView.isAvailable() || Camera.getNumberOfCameras() == 0) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The CameraInfo facing values 0 and 1 match the cameraFacing codes, so they compare
        // directly; with no match camera 0 is used.
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                id = i;
                break;
            }
        }
        Camera.getCameraInfo(id, info);
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            camera = Camera.open(id);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The front preview is mirrored, so its orientation is counted the other way: a sensor
            // at 270 degrees gives 90.
            camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            frameWidth = size.width;
            frameHeight = size.height;
            frameRotation = info.orientation;
            frameMirrored = front;
            // Cleared so a frame from the previous camera is not decoded with the new size.
            lastFrame = null;
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            CheckUtil.logError(e);
            // Releases a camera opened before the failure and leaves camera null, so a later
            // openCamera can try again; no ready callback follows.
            closeCamera();
            return;
        }
        // At 90 or 270 degrees the upright picture has its sides swapped: a 640x480 preview
        // reports 480 wide and 640 high, giving a face band from 96 to 544.
        boolean turned = info.orientation % 180 != 0;
        CameraPictures.setFrameSize(turned ? frameHeight : frameWidth, turned ? frameWidth : frameHeight);
        if (cameraCallback != null) {
            cameraCallback.onCameraReady();
        }
    }

    @Override
    public void closeCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** NV21 (full-size Y, then interleaved V and U at half size) to ARGB pixels. */
    static int[] toArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Each pair of rows shares one chroma row placed after the luma plane; rows 0 and 1 of
            // a 4x2 frame both read from byte 8.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // V comes first in each pair: for x = 3 the pair starts at x & ~1 = 2, so V is
                // byte uvRow + 2 and U byte uvRow + 3.
                int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
                // Each channel is rounded and limited to 0..255 by clamp before being packed as
                // opaque ARGB.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
