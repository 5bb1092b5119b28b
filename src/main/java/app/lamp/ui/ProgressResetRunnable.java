/*
 * Runs on the UI thread for StatusReadListener: it sends the colour with code 5, then sets the
 * colour bar to its full 255.
 */
package app.lamp.ui;

final class ProgressResetRunnable implements Runnable {
    final StatusReadListener owner;

    ProgressResetRunnable(StatusReadListener listener) {
        super();
        owner = listener;
    }

    public final void run() {
        owner.owner.sendMode((byte) 5);
        owner.owner.rgbBar.setProgress(255);
    }
}
