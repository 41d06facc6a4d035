package ekyc.face.core.detector;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.ekyc.model.face.FaceResult;
import app.ekyc.model.face.TurnDirection;
import ekyc.face.model.Interpreter;
import ekyc.sdk.internal.core.util.CheckUtil;

/**
 * Finds a face and its turn in a frame with the face model, and keeps the preview images (JPEG
 * files in the app's files folder) whose paths the flows return.
 */
public class FaceDetector {

    /** A head turned at least this far, in degrees, is turned to that side. */
    public static final float TURN_ANGLE = 20f;
    /** A head turned less than this far, in degrees, faces straight. */
    public static final float STRAIGHT_ANGLE = 10f;
    public static final int JPEG_QUALITY = 90;

    public static Model model;

    public static void loadModel(Context context) {
        if (model == null) {
            Model loaded = new Model();
            loaded.interpreter = new Interpreter();
            model = loaded;
        }
    }

    /** The face in the bitmap, or null when there is none or no model is loaded. */
    public static FaceResult detect(Bitmap bitmap) {
        Model loaded = model;
        Interpreter interpreter = loaded == null ? null : loaded.interpreter;
        if (interpreter == null || CheckUtil.isBitmapEmpty(bitmap)) {
            return null;
        }
        int width = bitmap.getWidth();
        int[] pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
        float[] output = new float[6];
        interpreter.run(pixels, width, output);
        if (output[0] <= 0) {
            return null;
        }
        return new FaceResult(new int[]{(int) output[1], (int) output[2], (int) output[3], (int) output[4]}, output[5]);
    }

    public static boolean matches(FaceResult face, TurnDirection direction) {
        switch (direction) {
            case TURN_LEFT:
                return face.getAngle() <= -TURN_ANGLE;
            case TURN_RIGHT:
                return face.getAngle() >= TURN_ANGLE;
            default:
                return Math.abs(face.getAngle()) < STRAIGHT_ANGLE;
        }
    }

    /** Writes the bitmap as getPreviewPath(context, name); an empty bitmap writes nothing. */
    public static void saveImage(Context context, Bitmap bitmap, String name) {
        if (context == null || CheckUtil.isBitmapEmpty(bitmap)) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getPreviewPath(context, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            CheckUtil.logError(e);
        }
    }

    /** "name.jpg" in the app's files folder. */
    public static String getPreviewPath(Context context, String name) {
        return new File(context.getFilesDir(), name + ".jpg").getAbsolutePath();
    }

    /** The loaded face model. */
    public static class Model {
        public Interpreter interpreter;
    }
}
