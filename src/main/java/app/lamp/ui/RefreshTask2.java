/*
 * Wraps finishSend of LampSingleFragment as a Runnable so it can be posted to run later.
 */
package app.lamp.ui;

final class RefreshTask2 implements Runnable {
    final LampSingleFragment owner;

    RefreshTask2(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        this.owner.finishSend();
    }
}
