package app.ekyc.capture;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the PASSPORT choice of the selection screen to its listener.
 */
public class PassportSelectListener extends DocumentSelectListener {

    public PassportSelectListener(DocumentSelectFragment fragment) {
        super(fragment, SDKEnum.DocumentTypeEnum.PASSPORT.getValue());
    }
}
