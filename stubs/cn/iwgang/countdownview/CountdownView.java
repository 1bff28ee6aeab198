// Stand-in for CountdownView (cn.iwgang.countdownview), which no registry here serves: it counts
// down and shows the time left. See README.
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class CountdownView extends TextView {
    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    private OnCountdownEndListener listener;
    private long endAt;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endAt - SystemClock.uptimeMillis();
            show(left);
            if (left <= 0) {
                if (listener != null) {
                    listener.onEnd(CountdownView.this);
                }
            } else {
                postDelayed(this, Math.min(1000, left));
            }
        }
    };

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCountdownEndListener(OnCountdownEndListener listener) {
        this.listener = listener;
    }

    public void start(long millisInFuture) {
        stop();
        endAt = SystemClock.uptimeMillis() + millisInFuture;
        tick.run();
    }

    public void stop() {
        removeCallbacks(tick);
    }

    /**
     * Only minutes and seconds are shown, and minutes go past 59, whereas the library's view can
     * also show days and hours as its attributes ask.
     */
    private void show(long left) {
        long seconds = Math.max(0, (left + 999) / 1000);
        setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
