/*
 * Shows whether the document has expired, as text and a colour, and increments the shared
 * SdkConfig.validationCount only when it has not expired.
 */
package app.ekyc.capture;

import com.telviren.idg.sdk.R;

import ekyc.sdk.internal.core.util.SdkConfig;

public class ExpiryTextUpdater implements Runnable {

    public final DocumentFragment fragment;
    public final boolean isExpired;

    public ExpiryTextUpdater(DocumentFragment fragment, boolean isExpired) {
        this.fragment = fragment;
        this.isExpired = isExpired;
    }

    @Override
    public void run() {
        if (isExpired) {
            // The expired branch leaves the shared count as it is.
            fragment.expiryStatusText.setText(R.string.rs_het_han);
            fragment.expiryStatusText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
        } else {
            // Every non-expired run increments the shared count; refreshUi runs this once per check.
            SdkConfig.validationCount++;
            fragment.expiryStatusText.setText(R.string.rs_con_han);
            fragment.expiryStatusText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
        }
    }
}
