package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class DocumentNumberValidTask implements Runnable {

    public final DocumentFragment fragment;

    public DocumentNumberValidTask(DocumentFragment fragment, boolean valid) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
