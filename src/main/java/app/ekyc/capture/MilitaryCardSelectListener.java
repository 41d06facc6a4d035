package app.ekyc.capture;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Hands the MILITARY_CARD choice of the selection screen to its listener.
 */
public class MilitaryCardSelectListener extends DocumentSelectListener {

    public MilitaryCardSelectListener(DocumentSelectFragment fragment) {
        super(fragment, SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue());
    }
}
