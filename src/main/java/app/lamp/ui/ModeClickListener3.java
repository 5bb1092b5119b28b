/*
 * Handles the white-mode button unless the fragment is loading or sending. It switches currentMode
 * to 1, marks a send pending and gives a zero white level the default 220. It then animates the
 * button and sends with code 2.
 */
package app.lamp.ui;

import android.view.View;

final class ModeClickListener3 implements android.view.View.OnClickListener {
    final LampSingleFragment3 owner;

    ModeClickListener3(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onClick(View v) {
        if(!owner.loading) {
            if(!owner.sending) {
                owner.currentMode = 1;
                owner.pendingOn = true;
                if(owner.whiteLevel == 0) {
                    // 220 stored as a signed byte
                    owner.whiteLevel = (byte) -36;
                    // The bar moves to 220 so it matches the default level just set.
                    owner.brightnessBar.setProgress(220);
                }
                owner.animateWhiteButton();
                owner.sendMode((byte) 2);
            }
        }
    }
}
