package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class NumberCardValidTask implements Runnable {

    public final FaceAddFragment fragment;

    public NumberCardValidTask(FaceAddFragment fragment, boolean valid) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
