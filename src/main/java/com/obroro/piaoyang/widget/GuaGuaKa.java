/*
 * Implements the scratch card with a grey bitmap layered over the text. onSizeChanged builds that
 * cover, and finger moves erase lines from it with a CLEAR-mode paint. On finger up, scratched()
 * samples the cover's transparent share, and at 60% or more the card completes. From then on
 * onDraw leaves the cover out and touches are ignored.
 */
package com.obroro.piaoyang.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A scratch card: a grey cover over the text that a finger rubs away. Once most of it is gone the
 * cover clears and the listener hears that the card is complete.
 */
public class GuaGuaKa extends View {
    public interface OnGuaGuaKaCompleteListener {
        void complete();
    }

    /** share of the cover that must be rubbed away */
    private static final float DONE = 0.6f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Off-screen cover and the canvas that draws into it; both stay null until the view has a
     * non-zero size.
     */
    private Bitmap cover;
    private Canvas coverCanvas;
    private String text = "";
    private float lastX, lastY;
    /**
     * Once true it is never reset here: touches are swallowed and the cover is not drawn, even
     * after setText or a resize.
     */
    private boolean complete;
    private OnGuaGuaKaCompleteListener listener;

    public GuaGuaKa(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        textPaint.setTextAlign(Paint.Align.CENTER);
        scratchPaint.setStyle(Paint.Style.STROKE);
        scratchPaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR mode makes every stroke set the cover's pixels to fully transparent instead of
        // painting colour.
        scratchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setOnGuaGuaKaCompleteListener(OnGuaGuaKaCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A size change builds a fresh, fully grey cover, so any scratching done before it is
            // lost.
            cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            coverCanvas = new Canvas(cover);
            coverCanvas.drawColor(Color.LTGRAY);
            // The eraser is a quarter of the card's height: a 200 px tall card rubs a 50 px wide
            // line.
            scratchPaint.setStrokeWidth(h / 4f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Still returns true, so the view keeps receiving the gesture's events even while it
        // ignores them.
        if (coverCanvas == null || complete) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drawing a line from the last point, not a dot, leaves no gaps when the finger
                // moves fast between events.
                coverCanvas.drawLine(lastX, lastY, event.getX(), event.getY(), scratchPaint);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Checked only when the finger lifts, so the listener fires once, at the end of
                // the stroke that crosses the share.
                if (scratched() >= DONE) {
                    complete = true;
                    if (listener != null) {
                        listener.complete();
                    }
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private float scratched() {
        int clear = 0, total = 0;
        // Samples every fourth pixel each way: a 400×200 cover gives 100×50, so 5000 samples.
        for (int y = 0; y < cover.getHeight(); y += 4) {
            for (int x = 0; x < cover.getWidth(); x += 4) {
                total++;
                if (Color.alpha(cover.getPixel(x, y)) == 0) {
                    clear++;
                }
            }
        }
        // Guards against division by zero; with any cover of at least one pixel, total is at least
        // 1.
        return total == 0 ? 0 : clear / (float) total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text size is a third of the height, and the baseline sits a third of that size below
        // centre, so the text looks roughly centred.
        textPaint.setTextSize(getHeight() / 3f);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
        if (cover != null && !complete) {
            // Drawn last, so the cover hides the text until the card completes.
            canvas.drawBitmap(cover, 0, 0, null);
        }
    }
}
