/*
 * Adapts a TaskRunner to Runnable, so running it later calls the target's execute().
 */
package app.lamp.ui;

final class DeferredRunTask implements Runnable {
    final TaskRunner target;

    DeferredRunTask(TaskRunner target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.execute();
    }
}
