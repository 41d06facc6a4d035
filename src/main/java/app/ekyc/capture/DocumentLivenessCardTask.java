package app.ekyc.capture;

/**
 * The card liveness row: both sides are real cards.
 */
public class DocumentLivenessCardTask implements Runnable {

    public final DocumentFragment fragment;
    public final boolean valid;

    public DocumentLivenessCardTask(DocumentFragment fragment, boolean valid) {
        this.fragment = fragment;
        this.valid = valid;
    }

    @Override
    public void run() {
        fragment.showRow(fragment.livenessCardText, valid);
    }
}
