package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class DocumentDetailRefreshTask implements Runnable {

    public final DocumentFragment fragment;

    public DocumentDetailRefreshTask(DocumentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
