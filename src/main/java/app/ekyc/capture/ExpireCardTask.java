package app.ekyc.capture;

import com.telviren.idg.sdk.R;

/**
 * Shows on the information tab whether the document has expired: red when expired, green when
 * still valid.
 */
public class ExpireCardTask implements Runnable {

    public final FaceAddFragment fragment;
    public final boolean expired;

    public ExpireCardTask(FaceAddFragment fragment, boolean expired) {
        this.fragment = fragment;
        this.expired = expired;
    }

    @Override
    public void run() {
        fragment.expired = expired;
        fragment.expiryText.setText(expired ? R.string.rs_het_han : R.string.rs_con_han);
        fragment.expiryText.setTextColor(fragment.getResources().getColor(expired ? R.color.md_red_600 : R.color.md_green_600));
    }
}
