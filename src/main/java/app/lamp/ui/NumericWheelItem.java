package app.lamp.ui;

import com.normevo.ble.lamp.view.wheel.WheelAdapter;

/**
 * Wheel items 0..max, each shown through the format (e.g. "%02d" shows 5 as "05"). The index is
 * the value.
 */
public final class NumericWheelItem implements WheelAdapter {
    private final int max;
    private final String format;

    public NumericWheelItem(int max, String format) {
        this.max = max;
        this.format = format;
    }

    @Override
    public final int getItemsCount() {
        return max + 1;
    }

    @Override
    public final String getItem(int index) {
        return String.format(format, index);
    }
}
