package app.lamp.ui;

/**
 * Told when the user picks a new colour on the colour wheel.
 */
public interface ResultListener {
    void onResult();
}
