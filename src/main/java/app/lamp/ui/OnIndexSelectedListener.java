package app.lamp.ui;

/**
 * Told the new index when a wheel's current item changes.
 */
public interface OnIndexSelectedListener {
    void onIndexSelected(int index);
}
