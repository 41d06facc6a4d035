/*
 * Starts the SDK activity through Robolectric with different intents and reads the options it
 * stores in the static fields of SdkConfig. A second start with no extras must bring the defaults
 * back instead of keeping the values from the first start.
 */
package ekyc.sdk.internal.core.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ekyc.sdk.internal.core.util.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class BaseSdkActivityOptionsTest {

    @Test
    public void eachStartReadsItsIntentOverTheDefaults() {
        start(new Intent().putExtra(KeyIntentConstants.DOCUMENT_TYPE, SDKEnum.DocumentTypeEnum.PASSPORT.getValue()));
        assertEquals(SDKEnum.DocumentTypeEnum.PASSPORT.getValue(), SdkConfig.documentType);
        assertEquals(SDKEnum.LanguageEnum.VIETNAMESE.getValue(), SdkConfig.language);

        // The first start set PASSPORT, so getting IDENTITY_CARD back here shows each start
        // overwrites the stored document type, even when the extra is absent.
        start(new Intent());
        assertEquals(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), SdkConfig.documentType);
    }

    private static void start(Intent intent) {
        // The intent is built bare, so it needs its target class before Robolectric can create the
        // activity and run it through setup.
        intent.setClass(RuntimeEnvironment.getApplication(), VnptIdentityActivity.class);
        Robolectric.buildActivity(VnptIdentityActivity.class, intent).setup();
    }
}
