package ekyc.face.model;

/**
 * Stand-in for the face model and the interpreter that runs it, neither of which can be had here.
 * Its rule: a face is the bounding box of the face-coloured pixels (R > 95, G > 40, B > 20,
 * R - G > 15, R - B > 15); fewer than MIN_FACE_FRACTION of the image's pixels is no face. The
 * head's turn comes from where the box sits across the image: the offset of the box's centre from
 * the image's centre, as a fraction of half the image's width, times MAX_ANGLE degrees. Frames are
 * as the front camera's preview shows them, mirrored, so a box right of the centre (a positive
 * angle) is a head turned to the person's right.
 */
public class Interpreter {

    public static final float MIN_FACE_FRACTION = 0.01f;
    public static final float MAX_ANGLE = 90f;

    /**
     * Runs the model on an image given as ARGB pixels in rows of width. Writes to output: score
     * (1 a face, 0 none), left, top, right, bottom (inclusive pixels), angle in degrees.
     */
    public void run(int[] pixels, int width, float[] output) {
        int height = pixels.length / width;
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isFaceColour(pixels[y * width + x])) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        java.util.Arrays.fill(output, 0);
        if (count == 0 || count < MIN_FACE_FRACTION * pixels.length) {
            return;
        }
        float half = width / 2f;
        output[0] = 1;
        output[1] = left;
        output[2] = top;
        output[3] = right;
        output[4] = bottom;
        output[5] = ((left + right + 1) / 2f - half) / half * MAX_ANGLE;
    }

    public static boolean isFaceColour(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        return r > 95 && g > 40 && b > 20 && r - g > 15 && r - b > 15;
    }

    /** The stand-in holds no native memory: nothing to free. */
    public void close() {
    }
}
