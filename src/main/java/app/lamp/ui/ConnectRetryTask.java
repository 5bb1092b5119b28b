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
        owner.cancelSaveTimer();
        // Status 80 and 21 are left as they are; any other status is disconnected and forced to
        // 21.
        if (owner.targetLamp.status != 80 && owner.targetLamp.status != 21) {
            owner.service.disconnect2(owner.targetLamp.address);
            owner.targetLamp.status = 21;
        }
        owner.countLamps();
        // Acts only while fewer lamps are connected than are listed.
        if (owner.connectedCount < owner.listSize) {
            if (owner.showFailure) {
                owner.refreshUi();
            } else if (owner.onlineCount + owner.connectedCount + owner.pendingCount >= owner.listSize) {
                LampSingleFragment2.access$3800(owner);
                owner.rescanRequested = true;
                LampSingleFragment2.access$5800(owner, true);
            } else {
                LampSingleFragment2.access$6300(owner, true);
            }
        } else if (owner.showFailure) {
            owner.showFailure = false;
        }
    }
}
