/*
 * Deferred task that completes the fragment's current send by calling finishSend.
 */
package app.lamp.ui;

final class RefreshRunnable implements Runnable {
    final LampSingleFragment3 owner;

    RefreshRunnable(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void run() {
        owner.finishSend();
    }
}
