package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class DocumentLivenessCardTask implements Runnable {

    public final DocumentFragment fragment;

    public DocumentLivenessCardTask(DocumentFragment fragment, boolean valid) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
