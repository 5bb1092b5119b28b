/*
 * Runnable wrapper that lets RQ_LampSingle4.finishSetting for one page be scheduled as a task.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 结束当前设置流程的任务。
 */
public final class ReadStatusTask implements Runnable {

    final RQ_LampSingle4 lamp;

    public ReadStatusTask(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void run() {
        RQ_LampSingle4.finishSetting(lamp);
    }
}
