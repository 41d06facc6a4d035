/*
 * A touch-down on the help video shows its progress layout and hides the auto seek bar.
 */
package app.ekyc.capture;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the help video shows its controls again.
 */
public class TouchListener implements View.OnTouchListener {

    public final HelpVideoFragment fragment;

    public TouchListener(HelpVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.progressLayout.setVisibility(View.VISIBLE);
            fragment.autoSeekBar.setVisibility(View.GONE);
        }
        // Returning true for every action keeps the rest of the gesture on this view.
        return true;
    }
}
