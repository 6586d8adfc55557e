/*
 * Animates text by posting one Runnable to a main-thread Handler every mDelay ms. Each run shows
 * one more character, and the last run sets the full text followed by mEndText. animateText
 * removes any pending run before restarting, so a new call replaces the old animation.
 */
package com.quarelia.sqlitemasterpro2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView that types its text out a character at a time, then shows the end text after it. */
public class Typewriter extends AppCompatTextView {
    CharSequence mText = "";
    String mEndText = "";
    int mIndex;
    long mDelay = 50;
    final Handler mHandler = new Handler(Looper.getMainLooper());

    final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // The index is raised before showing. For "abc" the frames are "a", then "ab", then
            // "abc" with the end text. Empty text shows only the end text.
            mIndex++;
            if (mIndex < mText.length()) {
                setText(mText.subSequence(0, mIndex));
                mHandler.postDelayed(characterAdder, mDelay);
            } else {
                setText(mText + mEndText);
            }
        }
    };

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        mText = text;
        mIndex = 0;
        setText("");
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }

    public void setEndtext(String text) {
        mEndText = text;
    }
}
