package app.ekyc.capture;

import android.view.View;

/**
 * A document choice of the selection screen: hands its SDKEnum.DocumentTypeEnum value to the
 * screen's listener.
 */
public class DocumentSelectListener implements View.OnClickListener {

    public final DocumentSelectFragment fragment;
    public final int documentType;

    public DocumentSelectListener(DocumentSelectFragment fragment, int documentType) {
        this.fragment = fragment;
        this.documentType = documentType;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectionListener != null) {
            fragment.selectionListener.onDocumentSelected(documentType);
        }
    }
}
