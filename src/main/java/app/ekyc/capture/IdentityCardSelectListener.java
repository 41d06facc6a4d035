package app.ekyc.capture;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the IDENTITY_CARD choice of the selection screen to its listener.
 */
public class IdentityCardSelectListener extends DocumentSelectListener {

    public IdentityCardSelectListener(DocumentSelectFragment fragment) {
        super(fragment, SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue());
    }
}
