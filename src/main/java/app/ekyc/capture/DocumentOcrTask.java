package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class DocumentOcrTask implements Runnable {

    public final DocumentFragment fragment;

    public DocumentOcrTask(DocumentFragment fragment, String ocrResult) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
