/*
 * Starts a time set, ignored until the READ4 read clears the initial flag and while a write is in
 * progress. Otherwise it marks a time set pending, shows a start toast and sends time set 3, whose
 * WRITE3 acks LampTimeReceiver handles.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampTime;

public final class SetTimeClickListener implements View.OnClickListener {
    final RQ_LampTime lampTime;

    public SetTimeClickListener(RQ_LampTime lampTime) {
        this.lampTime = lampTime;
    }

    @Override
    public final void onClick(View view) {
        if ((!RQ_LampTime.isInitial(lampTime)) && (!RQ_LampTime.isWriting(lampTime))) {
            RQ_LampTime.setTimeSetPending(lampTime);
            AppState.showToast(lampTime.getActivity(), R.string.toast_lamp_timesetbegin);
            RQ_LampTime.sendTimeSet(lampTime, 3);
        }
    }
}
