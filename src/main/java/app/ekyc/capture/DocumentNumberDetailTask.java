package app.ekyc.capture;

/**
 * SKELETON (issue 9).
 */
public class DocumentNumberDetailTask implements Runnable {

    public final DocumentFragment fragment;

    public DocumentNumberDetailTask(DocumentFragment fragment, boolean birthYearValid, boolean issueDateValid, boolean expireDateValid, boolean idLengthValid, boolean provinceCodeValid, boolean genderCodeValid) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
    }
}
