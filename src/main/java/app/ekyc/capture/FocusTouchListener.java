package app.ekyc.capture;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on a document screen's camera area asks the camera to focus.
 */
public class FocusTouchListener implements View.OnTouchListener {

    public final BaseFragment fragment;

    public FocusTouchListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.focusCamera();
            v.performClick();
        }
        return true;
    }
}
