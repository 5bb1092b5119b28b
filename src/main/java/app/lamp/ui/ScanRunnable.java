/*
 * Picks the next lamp for RQ_LampTime to connect, through its static accessors, as
 * FindLampRunnable does for the fragment. On a match it counts the attempt, records the lamp and
 * its index, arms the timeout before connect and stops searching. With no match, the retry scan is
 * turned off and the timeout disarmed.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampTime;

public final class ScanRunnable implements Runnable {
    final RQ_LampTime time;

    public ScanRunnable(RQ_LampTime time) {
        super();
        this.time = time;
    }

    /**
     * Tries the first lamp in state 7 whose attempts is still 0; connecting stays true only while a
     * connect is in flight.
     */
    public final void run() {
        // Clearing connecting first means it can be true after the loop only if this run started a
        // connect, which is what the final check tests.
        RQ_LampTime.setConnecting(time, false);
        int i = 0;
        do {
            if(i >= AppState.lamps.size()) {
                break;
            }
            if(AppState.lamps.get(i).state == 7) {
                // The selected lamp changes for every state-7 lamp seen, so with no match it is
                // left on the last one examined.
                RQ_LampTime.setSelectedLamp(time, AppState.lamps.get(i));
                if(RQ_LampTime.getSelectedLamp(time).retryCount <= 0) {
                    RQ_LampTime.getSelectedLamp(time).retryCount++;
                    RQ_LampTime.setFoundPending(time, true);
                    RQ_LampTime.setCurrentIndex(time, i);
                    RQ_LampTime.setConnecting(time, true);
                    RQ_LampTime.armTimeoutOf(time);
                    RQ_LampTime.getBleService(time).connect(RQ_LampTime.getSelectedLamp(time).mac);
                    break;
                }
            }
            i++;
        } while (true);
        if(!RQ_LampTime.isConnecting(time)) {
            RQ_LampTime.setRetryScan(time, false);
            RQ_LampTime.disarmTimeoutOf(time);
        }
    }
}
