package app.ekyc.model.face;

/**
 * A face found in a frame: its box (left, top, right, bottom, inclusive pixels) and how far the
 * head is turned, in degrees; negative to the person's left, positive to their right.
 */
public class FaceResult {

    public final int[] box;
    public final float angle;

    public FaceResult(int[] box, float angle) {
        this.box = box;
        this.angle = angle;
    }

    public int[] getBox() {
        return box;
    }

    public float getAngle() {
        return angle;
    }
}
