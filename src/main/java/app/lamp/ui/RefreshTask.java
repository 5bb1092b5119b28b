/*
 * Runnable that, when run, only calls finishSend on the control fragment.
 */
package app.lamp.ui;

final class RefreshTask implements Runnable {

    final LampControlFragment owner;

    RefreshTask(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        this.owner.finishSend();
    }
}
