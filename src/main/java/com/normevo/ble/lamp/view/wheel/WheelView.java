/*
 * Draws rows of adapter text around the vertical centre, shifted by a drag offset, over a band
 * that marks the current row. Each time a drag carries the offset past half a row, currentItem
 * steps by one and moveTo tells every listener. On release the offset goes back to zero.
 * setAdapter and setCurrentItem change state without a drag and clamp the index into the adapter's
 * range. The measured size fits the widest item plus the label, with five rows of height.
 */
package com.normevo.ble.lamp.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.lamp.ui.OnIndexSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker over a WheelAdapter, drawn in code. Five rows show; the centre row is the
 * current item, highlighted, with the label drawn to its right. Dragging scrolls, release snaps to
 * the nearest item, and every change of the current item tells the listeners.
 */
public class WheelView extends View {
    /**
     * Sets the measured height. The draw loop also paints one extra row above and below, so rows
     * sliding in during a drag are not blank.
     */
    private static final int VISIBLE_ROWS = 5;

    private WheelAdapter adapter;
    private int currentItem;
    private String label = "";
    private final List<OnIndexSelectedListener> listeners = new ArrayList<OnIndexSelectedListener>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    /**
     * Twice the 20sp text size, fixed at construction; for example 40 px when 20sp is 20 px.
     */
    private final int rowHeight;
    /** Drag offset of the rows in pixels, within half a row of the current item. */
    private float offset;
    /**
     * The Y of the previous touch event, so each move adds only the change since then.
     */
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint.setColor(0xFFCCE8FF);
        rowHeight = (int) (textPaint.getTextSize() * 2);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // The old index may lie past the end of a shorter adapter. This clamps it quietly, without
        // calling moveTo, so listeners are not told.
        currentItem = clamp(currentItem);
        offset = 0;
        // New items can change the widest text, so a new measure is requested as well as a redraw.
        refresh();
    }

    public void addChangingListener(OnIndexSelectedListener listener) {
        listeners.add(listener);
    }

    public void setCurrentItem(int index) {
        offset = 0;
        // moveTo tells listeners only if the clamped index differs from the current one.
        moveTo(clamp(index));
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    private int count() {
        // A null adapter counts as empty, so drawing, measuring and touch all treat it as having
        // no items.
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clamp(int index) {
        // Keeps an index inside 0..count-1: with 5 items, 7 gives 4 and -2 gives 0. With no items
        // the result is 0, because min gives -1 and max lifts it back to 0.
        return Math.max(0, Math.min(index, count() - 1));
    }

    private void moveTo(int index) {
        // Repeats are dropped, so listeners hear each new index once.
        if (index == currentItem) {
            return;
        }
        currentItem = index;
        // Listeners run in the order they were added, and currentItem already holds the new index
        // when they run.
        for (OnIndexSelectedListener listener : listeners) {
            listener.onIndexSelected(index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (int i = 0; i < count(); i++) {
            widest = Math.max(widest, textPaint.measureText(adapter.getItem(i)));
        }
        // Adds the widest item, the label counted on both sides of the centred items, and one row
        // height of spacing, plus padding.
        int width = (int) (widest + 2 * textPaint.measureText(label) + rowHeight) + getPaddingLeft() + getPaddingRight();
        // Exactly five rows plus padding; resolveSize may cut this down to fit the parent's spec.
        int height = rowHeight * VISIBLE_ROWS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centreY = getHeight() / 2f;
        float centreX = getWidth() / 2f;
        // A band one row high across the full width, centred, drawn first so the current item's
        // text sits on top of it.
        canvas.drawRect(0, centreY - rowHeight / 2f, getWidth(), centreY + rowHeight / 2f, bandPaint);
        // The shift from a row's centre line to a baseline that centres the glyphs. Ascent is
        // negative: ascent -18 and descent 5 give 6.5.
        float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
        // Integer division makes -VISIBLE_ROWS / 2 equal -2, so the loop runs over rows -3..3.
        // Indices outside the adapter are skipped, which leaves blank rows at the ends of the
        // list.
        for (int row = -VISIBLE_ROWS / 2 - 1; row <= VISIBLE_ROWS / 2 + 1; row++) {
            int index = currentItem + row;
            if (index < 0 || index >= count()) {
                continue;
            }
            // The offset moves every row together; a positive offset draws rows lower, following a
            // downward drag.
            float y = centreY + row * rowHeight + offset;
            boolean centre = row == 0;
            // The paint is shared, so colour and boldness are set on every row, not only the
            // centre one.
            textPaint.setColor(centre ? Color.BLACK : Color.GRAY);
            textPaint.setFakeBoldText(centre);
            canvas.drawText(adapter.getItem(index), centreX, y + baseline, textPaint);
        }
        if (label.length() > 0) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // The label follows the current item's own text width, so it sits a quarter row past
            // that text's right edge. With no items, the empty string measures as zero width.
            float valueWidth = textPaint.measureText(adapter == null || count() == 0 ? "" : adapter.getItem(currentItem));
            canvas.drawText(label, centreX + valueWidth / 2 + rowHeight / 4f, centreY + baseline, textPaint);
            // Puts back centre alignment, because the same paint draws the rows on the next frame.
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means no further events of that gesture reach this view.
        if (!isEnabled() || count() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up makes the offset negative, which brings later items toward
                // the centre.
                offset += event.getY() - lastY;
                lastY = event.getY();
                // A row dragged past the half-way mark becomes the current item.
                while (offset <= -rowHeight / 2f && currentItem < count() - 1) {
                    offset += rowHeight;
                    moveTo(currentItem + 1);
                }
                while (offset >= rowHeight / 2f && currentItem > 0) {
                    offset -= rowHeight;
                    moveTo(currentItem - 1);
                }
                // At the first or last item the loops cannot step. The cap then stops the rows
                // from being dragged more than half a row past the end.
                offset = Math.max(-rowHeight / 2f, Math.min(offset, rowHeight / 2f));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snap: the nearest item is already the current one.
                offset = 0;
                invalidate();
                return true;
            default:
                // Other actions are consumed too, so the view keeps getting the gesture.
                return true;
        }
    }
}
