/*
 * Toggles the lamp once loading and any send are over. It flips switchOn and sends command 3 (all
 * channels 0xff) for on or command 0 (an all-zero frame) for off. It also sets timeSetting and
 * switchAnimPending, so finishSend animates the switch and shows the toast.
 */
package app.lamp.ui;

import android.view.View;

final class PowerClickListener2 implements View.OnClickListener {
    final LampSingleFragment3 fragment;

    PowerClickListener2(LampSingleFragment3 f3) {
        fragment = f3;
    }

    @Override
    public final void onClick(View view){
        if(!fragment.loading && !fragment.sending) {
            fragment.timeSetting = true;
            fragment.switchAnimPending=true;
            fragment.switchOn=!fragment.switchOn;
            byte dataItem=(byte) (fragment.switchOn?3:0);

            fragment.sendMode(dataItem);
        }
    }
}
