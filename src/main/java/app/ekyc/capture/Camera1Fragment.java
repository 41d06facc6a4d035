package app.ekyc.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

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
public class Camera1Fragment extends Fragment implements Camera.PreviewCallback {

    public CameraCallback cameraCallback;
    /** SDKEnum.CameraTypeEnum: 0 the back camera, 1 the front one (as Camera.CameraInfo.facing). */
    public int cameraFacing;

    public TextureView textureView;
    public Camera camera;
    private boolean enabled = true;
    private volatile byte[] lastFrame;
    private volatile int frameWidth, frameHeight, frameRotation;
    private volatile boolean frameMirrored;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig.cameraApi = SDKEnum.CameraEnum.CAMERA1.getValue();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textureView = new TextureView(inflater.getContext());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    public void setCameraEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            openCamera();
        } else {
            closeCamera();
        }
    }

    public void switchCamera() {
        setCameraType(cameraFacing == 1 ? 0 : 1);
    }

    public void setCameraType(int cameraType) {
        if (cameraType != cameraFacing) {
            cameraFacing = cameraType;
            closeCamera();
            openCamera();
        }
    }

    public void focus() {
        if (camera == null) {
            return;
        }
        try {
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            CheckUtil.logError(e);
        }
    }

    /** Takes the last preview frame as the picture and hands it to the screen; on the UI thread. */
    public void takePicture(boolean portrait) {
        SdkConfig.captureLocked = true;
        try {
            CameraPictures.handOn(getActivity(), getPreviewBitmap(), portrait);
        } finally {
            SdkConfig.captureLocked = false;
        }
    }

    /** The last preview frame; from any thread. */
    public Bitmap getPreviewBitmap() {
        byte[] data = lastFrame;
        int width = frameWidth, height = frameHeight;
        if (data == null || data.length < width * height * 3 / 2) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(toArgb(data, width, height), width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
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

    private void openCamera() {
        if (!enabled || camera != null || !isResumed() || !textureView.isAvailable() || Camera.getNumberOfCameras() == 0) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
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
            camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            frameWidth = size.width;
            frameHeight = size.height;
            frameRotation = info.orientation;
            frameMirrored = front;
            lastFrame = null;
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            CheckUtil.logError(e);
            closeCamera();
            return;
        }
        boolean turned = info.orientation % 180 != 0;
        CameraPictures.setFrameSize(turned ? frameHeight : frameWidth, turned ? frameWidth : frameHeight);
        if (cameraCallback != null) {
            cameraCallback.onCameraReady();
        }
    }

    private void closeCamera() {
        if (camera != null) {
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
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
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
