package app.ekyc.capture;

import android.view.View;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the DRIVER_LICENSE choice of the selection screen to its listener.
 */
public class DriverLicenseSelectListener implements View.OnClickListener {

    public final DocumentSelectFragment fragment;

    public DriverLicenseSelectListener(DocumentSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectionListener != null) {
            fragment.selectionListener.onDocumentSelected(SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue());
        }
    }
}
