package com.dinuscxj.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * SKELETON (issue 6): replacement for the CircleProgressBar library (not served).
 */
public class CircleProgressBar extends View {

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartDegree(int degree) {
    }

    public void setProgress(int progress) {
    }

    public int getProgress() {
        return 0;
    }
}
