/*
 * Supplies a WheelView's item count and each item's text by index.
 */
package com.normevo.ble.lamp.view.wheel;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {
    int getItemsCount();

    String getItem(int index);
}
