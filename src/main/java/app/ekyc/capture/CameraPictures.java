package app.ekyc.capture;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telviren.idg.sdk.R;

import ekyc.sdk.internal.core.activity.BaseSdkActivity;

/**
 * What both camera fragments do with their frames: the face region they report for the portrait
 * screens, and the picture they hand to the screen in uiContainer.
 */
final class CameraPictures {

    /** The face region spans the frame's width and these fractions of its height. */
    static final float FACE_TOP = 0.15f;
    static final float FACE_BOTTOM = 0.85f;
    /** Width over height of an ID-1 card (85.6 x 54 mm). */
    static final float CARD_ASPECT = 85.6f / 54f;
    /**
     * The card frame: the largest centred rectangle of CARD_ASPECT that fits the frame, scaled by
     * CARD_SCALE about the frame's centre.
     */
    static final float CARD_SCALE = 0.95f;

    private CameraPictures() {
    }

    /** Sets BaseSdkActivity.cropRegion from the size of the camera's frames. */
    static void setFrameSize(int width, int height) {
        int[] region = BaseSdkActivity.cropRegion;
        region[0] = width;
        region[2] = Math.round(height * FACE_TOP);
        region[3] = Math.round(height * FACE_BOTTOM);
    }

    static Bitmap cropCard(Bitmap frame) {
        int width = frame.getWidth(), height = frame.getHeight();
        float cardWidth = Math.min(width, height * CARD_ASPECT) * CARD_SCALE;
        int cropWidth = Math.max(1, Math.round(cardWidth));
        int cropHeight = Math.max(1, Math.round(cardWidth / CARD_ASPECT));
        return Bitmap.createBitmap(frame, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    /**
     * Hands a picture to the screen in uiContainer: a face picture (portrait) to the portrait
     * screens, any other with its card-frame crop to the document screens.
     */
    static void handOn(FragmentActivity activity, Bitmap picture, boolean portrait) {
        if (activity == null || picture == null) {
            return;
        }
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.uiContainer);
        if (portrait && screen instanceof PortraitFragment) {
            PortraitFragment portraitFragment = (PortraitFragment) screen;
            portraitFragment.portraitBitmap = picture;
            portraitFragment.setCapturedBitmap(picture.copy(Bitmap.Config.ARGB_8888, false));
        } else if (portrait && screen instanceof StandardPortraitFragment) {
            ((StandardPortraitFragment) screen).setCapturedBitmap(picture);
        } else if (!portrait && screen instanceof RearCaptureFragment) {
            ((RearCaptureFragment) screen).setCapturedImages(picture, cropCard(picture));
        } else if (!portrait && screen instanceof CaptureController) {
            ((CaptureController) screen).setCapturedImages(picture, cropCard(picture));
        }
    }
}
