package app.ekyc.capture;

import android.view.View;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the PASSPORT choice of the selection screen to its listener.
 */
public class PassportSelectListener implements View.OnClickListener {

    public final DocumentSelectFragment fragment;

    public PassportSelectListener(DocumentSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectionListener != null) {
            fragment.selectionListener.onDocumentSelected(SDKEnum.DocumentTypeEnum.PASSPORT.getValue());
        }
    }
}
