/*
 * Carries a device reported by the legacy LE scan callback onto the UI thread, then hands it to
 * RQ_LampTime.onDeviceFound with the owning screen.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampTime;

final class DeviceFoundRunnable2 implements Runnable{
    final LeScanCallbackImpl scanner;
    private final BluetoothDevice device;
    DeviceFoundRunnable2(LeScanCallbackImpl scanner,BluetoothDevice bDevice){
        this.scanner=scanner;
        this.device=bDevice;
    }
    @Override
    public final void run() {
        RQ_LampTime.onDeviceFound(this.scanner.lampTime,this.device);
    }
}
