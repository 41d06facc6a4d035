/*
 * Records the number check on FaceAddFragment and colours its number text green or red. The
 * overall status picks up numberInvalid on the fragment's next refreshResult.
 */
package app.ekyc.capture;

import com.telviren.idg.sdk.R;

/**
 * Shows on the information tab whether the document's number keeps the number rules.
 */
public class NumberCardValidTask implements Runnable {

    public final FaceAddFragment fragment;
    public final boolean valid;

    public NumberCardValidTask(FaceAddFragment fragment, boolean valid) {
        this.fragment = fragment;
        this.valid = valid;
    }

    @Override
    public void run() {
        // Stored inverted, because refreshResult needs numberInvalid false for a pass.
        fragment.numberInvalid = !valid;
        fragment.numberText.setText(valid ? R.string.ekyc_number_valid : R.string.ekyc_number_invalid);
        fragment.numberText.setTextColor(fragment.getResources().getColor(valid ? R.color.md_green_600 : R.color.md_red_600));
    }
}
