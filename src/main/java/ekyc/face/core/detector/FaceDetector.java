package ekyc.face.core.detector;

import android.content.Context;
import android.graphics.Bitmap;

import app.ekyc.model.face.FaceResult;
import app.ekyc.model.face.TurnDirection;

/**
 * SKELETON (issue 6): finds a face and its turn in a frame, and keeps the preview images.
 */
public class FaceDetector {

    public static Model model;

    public static void loadModel(Context context) {
    }

    public static FaceResult detect(Bitmap bitmap) {
        return null;
    }

    public static boolean matches(FaceResult face, TurnDirection direction) {
        return false;
    }

    public static void saveImage(Context context, Bitmap bitmap, String name) {
    }

    public static String getPreviewPath(Context context, String name) {
        return null;
    }

    /** The loaded face model. */
    public static class Model {
        public Interpreter interpreter;
    }

    /** SKELETON: stands for the face model's interpreter (stubs/). */
    public static class Interpreter {
        public void close() {
        }
    }
}
