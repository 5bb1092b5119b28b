/*
 * Turns a stock SeekBar on its side by swapping width and height when measuring and sizing,
 * rotating the canvas before the stock drawing, and working out progress itself from the touch's
 * Y. The listener is kept in this class and never handed to the superclass, so every callback
 * comes from setValue and onTouchEvent. setValue is the one path that writes progress: it calls
 * the stock setter, moves the thumb and reports a change.
 */
package com.normevo.ble.lamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the minimum at the bottom, the maximum at the top. A touch calls
 * onStartTrackingTouch, onProgressChanged(.., true) as the finger moves and onStopTrackingTouch on
 * release; setProgress calls onProgressChanged(.., false) when the value changes.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Null means no one is told; the stock SeekBar never holds this listener, so it fires no
     * callbacks of its own.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // A value set from code reports fromUser as false.
        setValue(progress, false);
    }

    private void setValue(int progress, boolean fromUser) {
        // The stock setter clamps into 0..max, so the listener is told only when the stored value
        // really moves. A repeat, or an out-of-range value that clamps to the same progress, stays
        // silent.
        int old = getProgress();
        super.setProgress(progress);
        // Before the first layout the width is 0 and there is no track yet; layout's own
        // onSizeChanged places the thumb then.
        if (getWidth() > 0) {
            // Moves the thumb along the turned track.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
        if (listener != null && getProgress() != old) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs swapped, then swaps the result back, so the
        // bar's length follows the height spec and its thickness the width spec.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stock bar lays its track along its width, so it is given the height as its width and
        // the track runs the view's full height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // A point the stock code draws at (x, y) lands at (y, height - x) after these two steps.
        // Its left end, the minimum, therefore lands at the bottom and its right end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Y counts from the top, so it is subtracted from max to put max at the top. For example,
        // max 100 and height 400 with a touch at y=100 gives 100 - 25 = 75. Math.max(1, ...)
        // avoids dividing by a zero height. A touch above or below the view gives a value outside
        // 0..max, which the stock setter clamps.
        int value = getMax() - (int) (getMax() * event.getY() / Math.max(1, getHeight()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setValue(value, true);
                break;
            case MotionEvent.ACTION_MOVE:
                setValue(value, true);
                break;
            // Release writes the last value and then shares the cancel branch, so
            // onStopTrackingTouch is sent once for either ending.
            case MotionEvent.ACTION_UP:
                setValue(value, true);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every action is consumed, so the view keeps getting the rest of the gesture.
        return true;
    }
}
