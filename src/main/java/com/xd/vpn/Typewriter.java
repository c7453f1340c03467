/*
 * Reveals a text one character at a time on the main thread. animateText stores the text, resets
 * the position and schedules a runnable that sets a longer prefix and reposts itself until the
 * whole text is shown. setCharacterDelay changes the gap for every later post, including those of
 * a run already going.
 */
package com.xd.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a text one more character every character delay.
 */
public class Typewriter extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence fullText = "";
    private int index;
    private long delay = 150;

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // index++ comes after the prefix is taken, so the first run shows nothing. For "abc"
            // the runs show "", "a", "ab", "abc" and then stop, four runs 150 ms apart by default.
            setText(fullText.subSequence(0, index++));
            if (index <= fullText.length()) {
                handler.postDelayed(this, delay);
            }
        }
    };

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        fullText = text;
        index = 0;
        // A pending run is dropped first, so a second call restarts the reveal instead of two
        // chains adding characters in turn.
        handler.removeCallbacks(characterAdder);
        handler.postDelayed(characterAdder, delay);
    }

    public void setCharacterDelay(long millis) {
        delay = millis;
    }
}
