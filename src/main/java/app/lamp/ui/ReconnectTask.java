/*
 * Runnable whose only action is the fragment's finishWrite, so that step can be scheduled.
 */
package app.lamp.ui;

/**
 * 结束当前写入流程的任务。
 */
final class ReconnectTask implements Runnable {

    final LampSingleFragment2 owner;

    ReconnectTask(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.finishWrite();
    }
}
