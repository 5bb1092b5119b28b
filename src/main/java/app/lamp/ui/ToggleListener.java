package app.lamp.ui;

/**
 * Told the new state when the user flips a SwitchButton.
 */
public interface ToggleListener {
    void onStateChanged(boolean state);
}
