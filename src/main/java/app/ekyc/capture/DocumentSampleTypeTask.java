package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class DocumentSampleTypeTask implements Runnable {

    public final DocumentFragment fragment;

    public DocumentSampleTypeTask(DocumentFragment fragment, boolean sameType) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
