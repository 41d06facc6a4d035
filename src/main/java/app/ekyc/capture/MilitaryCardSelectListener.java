package app.ekyc.capture;

import android.view.View;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the MILITARY_CARD choice of the selection screen to its listener.
 */
public class MilitaryCardSelectListener implements View.OnClickListener {

    public final DocumentSelectFragment fragment;

    public MilitaryCardSelectListener(DocumentSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectionListener != null) {
            fragment.selectionListener.onDocumentSelected(SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue());
        }
    }
}
