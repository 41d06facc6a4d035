package app.ekyc.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.ekyc.model.face.TurnDirection;

/**
 * Camera frames for the tests (they need GraphicsMode NATIVE): a dark blue background and, for a
 * face, a face-coloured oval with two dark eyes in its upper half. Across the frame, a face
 * centred at a quarter of the width is turned left, in the middle straight, at three quarters
 * right (ekyc.face.model.Interpreter states the rule).
 */
public final class FaceFrames {

    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    public static final int BACKGROUND = Color.rgb(30, 50, 90);
    public static final int SKIN = Color.rgb(224, 172, 140);

    private FaceFrames() {
    }

    /** A frame with no face. */
    public static Bitmap empty() {
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(BACKGROUND);
        return frame;
    }

    public static Bitmap face(TurnDirection turn) {
        return face(turn == TurnDirection.TURN_LEFT ? 0.25f : turn == TurnDirection.TURN_RIGHT ? 0.75f : 0.5f);
    }

    /** A face whose centre is at this fraction of the frame's width, half way down. */
    public static Bitmap face(float centre) {
        Bitmap frame = empty();
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        float x = centre * WIDTH, y = HEIGHT / 2f, rx = WIDTH * 0.15f, ry = HEIGHT * 0.2f;
        paint.setColor(SKIN);
        canvas.drawOval(x - rx, y - ry, x + rx, y + ry, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        canvas.drawCircle(x - rx * 0.4f, y - ry * 0.3f, rx * 0.15f, paint);
        canvas.drawCircle(x + rx * 0.4f, y - ry * 0.3f, rx * 0.15f, paint);
        return frame;
    }
}
