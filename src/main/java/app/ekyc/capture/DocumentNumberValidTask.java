/*
 * Marks DocumentFragment's number status row as passed or failed through showRow, using the flag
 * fixed when the task was built.
 */
package app.ekyc.capture;

/**
 * The row of the document's number rules.
 */
public class DocumentNumberValidTask implements Runnable {

    public final DocumentFragment fragment;
    public final boolean valid;

    public DocumentNumberValidTask(DocumentFragment fragment, boolean valid) {
        this.fragment = fragment;
        this.valid = valid;
    }

    @Override
    public void run() {
        fragment.showRow(fragment.numberStatusText, valid);
    }
}
