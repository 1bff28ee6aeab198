/*
 * Draws a faint full ring with a brighter quarter arc that advances every frame, making it turn.
 * onDraw moves the arc's start angle and schedules the next frame while the view is visible.
 */
package com.obroro.piaoyang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obroro.piaoyang.R;

/**
 * The turning ring on the unlock screen, shown while the lock opens.
 */
public class RingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float start;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Uses the app's style colour; the alpha is changed per draw, so the same paint serves
        // both the ring and the arc.
        paint.setColor(getResources().getColor(R.color.app_style));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side: a 120 px view gets a 10 px ring.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        // Inset by a whole stroke, so the stroke's outer half stays inside the view.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Alpha 60 of 255 draws the faint full ring under the opaque 90° arc drawn next.
        paint.setAlpha(60);
        canvas.drawOval(bounds, paint);
        paint.setAlpha(255);
        canvas.drawArc(bounds, start, 90, false, paint);
        // Moves 6° per frame; at the 16 ms delay below, that is 60 frames, about one second, per
        // turn.
        start = (start + 6) % 360;
        // The loop stops when the view is not VISIBLE and only restarts when something invalidates
        // it again.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(16);
        }
    }
}
