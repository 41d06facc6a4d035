package app.ekyc.capture;

import android.view.View;

/**
 * Warns on the information tab that the card is a sample or a photocopy.
 */
public class SampleCardTask implements Runnable {

    public final FaceAddFragment fragment;

    public SampleCardTask(FaceAddFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.sampleCard = true;
        fragment.sampleText.setVisibility(View.VISIBLE);
    }
}
