package com.normevo.ble.lamp.view;

import android.content.Context;
import android.util.AttributeSet;

import app.lamp.ui.ToggleListener;

/**
 * An on/off switch drawn like SlipButton. Only a user tap tells the ToggleListener the new state;
 * setChecked is silent.
 */
public class SwitchButton extends SlipButton {
    private ToggleListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(ToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onStateChanged(isChecked());
        }
        return handled;
    }
}
