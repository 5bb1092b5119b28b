package app.lamp.ui;

/** Type of RQBLEService's request callback field. */
public interface RqRequestCallback {
}
