package app.ekyc.capture;

/**
 * The row telling whether the front and the back are of one document type.
 */
public class DocumentSameTypeTask implements Runnable {

    public final DocumentFragment fragment;
    public final boolean sameType;

    public DocumentSameTypeTask(DocumentFragment fragment, boolean sameType) {
        this.fragment = fragment;
        this.sameType = sameType;
    }

    @Override
    public void run() {
        fragment.showRow(fragment.sameTypeText, sameType);
    }
}
