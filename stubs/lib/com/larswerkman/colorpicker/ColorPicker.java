/*
 * Stand-in: a small replacement for an outside colour-picker library that is not served. Own code
 * written from the app's calls: a hue wheel where a touch picks a colour and the listener is told.
 */
package com.larswerkman.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.lamp.ui.ResultListener;

/**
 * A ring of all hues with the current colour filled in the middle and a knob on the ring at its
 * hue. A touch on the view picks the fully saturated colour of the touched angle.
 */
public class ColorPicker extends View {
    /** Least hue change, in degrees, between two listener calls while a finger drags. */
    public int d;

    private int color = 0xFFFF0000;
    private float hue;
    private float toldHue;
    private ResultListener listener;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public int getColor() {
        return color;
    }

    /** Shows the given colour (made opaque) and moves the knob to its hue; the listener is not told. */
    public void setColor(int color) {
        this.color = color | 0xFF000000;
        float[] hsv = new float[3];
        Color.colorToHSV(this.color, hsv);
        hue = hsv[0];
        invalidate();
    }

    /** Sets the listener told of each colour the user picks. */
    public void setOnColorChangedListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        int side = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = Math.min(cx, cy) / 5;
        float radius = Math.min(cx, cy) - stroke / 2;
        ringPaint.setStrokeWidth(stroke);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] {i * 60f, 1f, 1f});
        }
        ringPaint.setShader(new SweepGradient(cx, cy, hues, null));
        canvas.drawCircle(cx, cy, radius, ringPaint);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius / 2, paint);
        double angle = Math.toRadians(hue);
        float kx = cx + (float) (radius * Math.cos(angle));
        float ky = cy + (float) (radius * Math.sin(angle));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(kx, ky, stroke / 2, paint);
        paint.setColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
        canvas.drawCircle(kx, ky, stroke / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return true;
        }
        // The sweep starts at 3 o'clock and turns clockwise, as the hue does.
        double degrees = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        hue = (float) ((degrees + 360) % 360);
        color = Color.HSVToColor(new float[] {hue, 1f, 1f});
        invalidate();
        float moved = Math.abs(hue - toldHue);
        if (action != MotionEvent.ACTION_MOVE || Math.min(moved, 360 - moved) >= d) {
            toldHue = hue;
            if (listener != null) {
                listener.onResult();
            }
        }
        return true;
    }
}
