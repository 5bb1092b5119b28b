/*
 * Deferred task that ends the current RQ_LampTime sync by calling finishSyncOf when it runs.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampTime;

public final class LampTimeStartRunnable implements Runnable {
    final RQ_LampTime time;

    public LampTimeStartRunnable(RQ_LampTime time) {
        super();
        this.time = time;
    }

    public final void run() {
        RQ_LampTime.finishSyncOf(time);
    }
}
