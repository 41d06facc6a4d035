package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class ExpireCardTask implements Runnable {

    public final FaceAddFragment fragment;

    public ExpireCardTask(FaceAddFragment fragment, boolean expired) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
