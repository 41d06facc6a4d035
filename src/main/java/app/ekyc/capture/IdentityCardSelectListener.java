package app.ekyc.capture;

import android.view.View;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the IDENTITY_CARD choice of the selection screen to its listener.
 */
public class IdentityCardSelectListener implements View.OnClickListener {

    public final DocumentSelectFragment fragment;

    public IdentityCardSelectListener(DocumentSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectionListener != null) {
            fragment.selectionListener.onDocumentSelected(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue());
        }
    }
}
