package app.lamp.ui;

import com.normevo.ble.lamp.view.wheel.WheelAdapter;

/**
 * Wheel items taken from a string array.
 */
public final class StringWheelAdapter implements WheelAdapter {
    private final String[] items;

    /** The byte is not used. */
    public StringWheelAdapter(String[] items, byte unused) {
        this.items = items;
    }

    @Override
    public final int getItemsCount() {
        return items.length;
    }

    @Override
    public final String getItem(int index) {
        return items[index];
    }
}
