/*
 * Base of both camera previews: it creates the TextureView, calls openCamera from onResume and
 * when the surface appears, and closeCamera on pause, when the surface is destroyed, when disabled
 * and around a change of facing. The subclasses' openCamera returns until the fragment is resumed
 * and the surface is available, so whichever of the two comes second actually opens the camera.
 */
package app.ekyc.capture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.utils.SDKEnum;

import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * What both cameras share: the preview in a TextureView in cameraContainer, open while the screen
 * shows and the camera is enabled, the facing, and the hand-off of a picture to the screen.
 */
public abstract class CameraPreviewFragment extends Fragment {

    /**
     * Told by the subclass once the preview runs; may be null.
     */
    public CameraCallback cameraCallback;
    /** SDKEnum.CameraTypeEnum: 0 the back camera, 1 the front one. */
    public int cameraFacing;

    public TextureView textureView;
    /**
     * Changed through setCameraEnabled; while false, openCamera does nothing.
     */
    public boolean enabled = true;

    public abstract void openCamera();

    public abstract void closeCamera();

    public abstract void focus();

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
                // The camera closes before the surface goes; returning true lets the TextureView
                // release the SurfaceTexture.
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
        // Closed before the base class pauses, so the camera is freed whenever the screen stops
        // showing.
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
        // Any facing other than front switches to front.
        setCameraType(cameraFacing == SDKEnum.CameraTypeEnum.FRONT.getValue()
                ? SDKEnum.CameraTypeEnum.BACK.getValue() : SDKEnum.CameraTypeEnum.FRONT.getValue());
    }

    public void setCameraType(int cameraType) {
        // The same facing does nothing; a new one reopens the camera, which still waits for resume
        // and the surface.
        if (cameraType != cameraFacing) {
            cameraFacing = cameraType;
            closeCamera();
            openCamera();
        }
    }

    /** Hands the picture to the screen in uiContainer, the capture locked meanwhile; on the UI thread. */
    public void handOn(Bitmap picture, boolean portrait) {
        // The lock is held only while the synchronous hand-off runs, and finally releases it even
        // if the screen throws.
        SdkConfig.captureLocked = true;
        try {
            CameraPictures.handOn(getActivity(), picture, portrait);
        } finally {
            SdkConfig.captureLocked = false;
        }
    }
}
