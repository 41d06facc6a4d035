package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class CardEmptyTask implements Runnable {

    public final FaceAddFragment fragment;

    public CardEmptyTask(FaceAddFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
