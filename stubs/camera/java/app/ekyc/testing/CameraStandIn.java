package app.ekyc.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the phone's camera under Robolectric, which has none. install() registers a back
 * camera (id 0) and a front camera (id 1) with Robolectric's camera2 manager and its
 * android.hardware.Camera shadow, and grants the camera permission. The preview is the images
 * given to setFrames: ShadowPreview, this stand-in's shadow of TextureView (registered for every
 * test in robolectric.properties), makes the view's surface available at once and returns from
 * getBitmap() a copy of the next frame, then of the last one for good; with none given, a black
 * frame of the view's size. Each test starts with no frames.
 */
public final class CameraStandIn {

    private static final ArrayDeque<Bitmap> frames = new ArrayDeque<>();

    private CameraStandIn() {
    }

    public static void install() {
        Application application = RuntimeEnvironment.getApplication();
        CameraManager manager = application.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT));
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        setFrames();
    }

    /** The frames the camera sees from now on, one a read, the last one for good. */
    public static synchronized void setFrames(Bitmap... images) {
        frames.clear();
        frames.addAll(Arrays.asList(images));
    }

    static synchronized Bitmap nextFrame(int width, int height) {
        Bitmap frame = frames.size() > 1 ? frames.poll() : frames.peek();
        if (frame == null) {
            return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        }
        return frame.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static CameraCharacteristics characteristics(int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        return characteristics;
    }

    private static Camera.CameraInfo info(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    /** The TextureView the camera draws its preview into. */
    @Implements(TextureView.class)
    public static class ShadowPreview extends ShadowTextureView {

        @RealObject
        private TextureView view;
        private SurfaceTexture surfaceTexture;

        @Implementation
        protected boolean isAvailable() {
            return true;
        }

        @Implementation
        protected SurfaceTexture getSurfaceTexture() {
            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(false);
            }
            return surfaceTexture;
        }

        @Implementation
        protected Bitmap getBitmap() {
            return nextFrame(view.getWidth(), view.getHeight());
        }

        @Resetter
        public static void reset() {
            setFrames();
        }
    }
}
