/*
 * Runnable posted by BrightnessSeekListener3 that asks the owning fragment to resync its seek bars
 * on the UI thread.
 */
package app.lamp.ui;

/**
 * 在UI线程刷新亮度显示。
 */
final class BrightnessUpdateTask implements Runnable {

    final BrightnessSeekListener3 seekListener;

    BrightnessUpdateTask(BrightnessSeekListener3 seekListener) {
        this.seekListener = seekListener;
    }

    @Override
    public final void run() {
        seekListener.owner.syncSeekBars();
    }
}
