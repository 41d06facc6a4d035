/*
 * Renders a blue ring centred in the view whose radius is 90% of half the view's height. All three
 * constructors call initPaint, so the paint exists before any draw.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.telviren.idg.sdk.R;

public class CircleBorderBlueView extends View {

    public Path path = new Path();
    public Paint paint;

    public CircleBorderBlueView(Context context) {
        super(context);
        initPaint();
    }

    public CircleBorderBlueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleBorderBlueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * The colour is read from resources, so a context with resources is needed at construction.
     * Width 10 in stroke mode draws the outline only.
     */
    public final void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.color_blue));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // Only the height sets the radius: with height 200 the radius is 90, so, counting half of
        // the 10-pixel stroke, a view narrower than about 190 pixels clips the ring at its sides.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (float) ((canvas.getHeight() * 0.9) / 2), paint);
    }
}
