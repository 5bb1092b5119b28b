/*
 * Stops the wait timer and disconnects the target lamp unless its state is 80 or 21. It then
 * recounts lamps and, while some are still unconnected, connects a found lamp, starts a fresh scan
 * or advances to the next lamp.
 */
package app.lamp.ui;

/**
 * 连接超时后断开目标灯并继续处理剩余的灯。
 */
final class ConnectRetryTask implements Runnable {

    final LampSingleFragment2 owner;

    ConnectRetryTask(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.cancelWaitTimer();
        // Any state other than 80 or 21 is disconnected and overwritten with 21, the code the
        // disconnect broadcast posts.
        if (owner.targetLamp.state != 80 && owner.targetLamp.state != 21) {
            owner.service.disconnect(owner.targetLamp.mac);
            owner.targetLamp.state = 21;
        }
        owner.countLamps();
        if (owner.connectedCount < owner.listSize) {
            if (owner.reconnectOnDrop) {
                owner.connectFoundLamp();
            } else if (owner.offlineCount + owner.connectedCount + owner.pendingCount >= owner.listSize) {
                owner.scanAttempts = 0;
                owner.rescanRequested = true;
                owner.setScanning(true);
            } else {
                owner.connectNextLamp(true);
            }
        } else if (owner.reconnectOnDrop) {
            owner.reconnectOnDrop = false;
        }
    }
}
