package app.ekyc.capture;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the DRIVER_LICENSE choice of the selection screen to its listener.
 */
public class DriverLicenseSelectListener extends DocumentSelectListener {

    public DriverLicenseSelectListener(DocumentSelectFragment fragment) {
        super(fragment, SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue());
    }
}
