package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampAdd;

/**
 * Validates the name and verification state, then stores the lamp as a pair lamp unless its group
 * is full or its address is already stored.
 */
public final class AddDeviceClickListener implements View.OnClickListener {
    final RQ_LampAdd lamp;

    public AddDeviceClickListener(RQ_LampAdd activity) {
        this.lamp = activity;
    }

    @Override
    public final void onClick(View view) {
        String name = RQ_LampAdd.getNameEdit(this.lamp).getText().toString().trim();
        // Names must be 1 to 12 characters after trimming. For example, "  Desk  " becomes "Desk"
        // and passes.
        if ((name.isEmpty()) || (name.length() > 12)) {
            AppState.showToast(this.lamp, R.string.toast_search_namelen);
            RQ_LampAdd.getNameEdit(this.lamp).setFocusable(true);
            RQ_LampAdd.getNameEdit(this.lamp).setFocusableInTouchMode(true);
            RQ_LampAdd.getNameEdit(this.lamp).requestFocus();
            // The keyboard is toggled one second later on the UI thread, after focus has been
            // requested.
            RQ_LampAdd.getNameEdit(this.lamp).postDelayed(new ShowKeyboardTask(this), 1000L);
            return;
        }
        // A verifyState of 0 is reported as still verifying. Any value other than 1 is reported as
        // failed.
        if (RQ_LampAdd.getLamp(this.lamp).verifyState == 0) {
            AppState.showToast(this.lamp, R.string.toast_search_verifying);
            return;
        }
        if (RQ_LampAdd.getLamp(this.lamp).verifyState != 1) {
            AppState.showToast(this.lamp, R.string.toast_search_verifyfail);
            return;
        }
        RQ_LampAdd.setLampDb(this.lamp, new GroupDatabase(this.lamp));
        // Adding is refused once the group already has 6 pair lamps.
        if (RQ_LampAdd.getLampDb(this.lamp).countPairLamps(RQ_LampAdd.getLamp(this.lamp).groupId) >= 6) {
            AppState.showToast(this.lamp, R.string.toast_scene_adderror);
            return;
        }
        RQ_LampAdd.getLamp(this.lamp).name = name;
        // An empty MAC lookup means the address is not stored yet. Otherwise the lamp is reported
        // as already existing.
        if (RQ_LampAdd.getLampDb(this.lamp).getPairLampMacs(RQ_LampAdd.getLamp(this.lamp).mac).size() == 0) {
            // Success requires exactly 1. The pending entry is then removed and the link dropped
            // before the add flow ends.
            if (RQ_LampAdd.getLampDb(this.lamp).addPairLamp(RQ_LampAdd.getLamp(this.lamp)) == 1) {
                AppState.showToast(this.lamp, R.string.toast_search_addok);
                AppState.lamps.remove(RQ_LampAdd.getLampIndex(this.lamp));
                // As on a failed check: the disconnect below must not start a rescan for the lamp.
                RQ_LampAdd.markVerifyFailed(this.lamp);
                RQ_LampAdd.getBleService(this.lamp).disconnect2(RQ_LampAdd.getLamp(this.lamp).mac);
                RQ_LampAdd.finishAdd(this.lamp);
                return;
            }
            AppState.showToast(this.lamp, R.string.toast_search_addfail);
            return;
        }
        AppState.showToast(this.lamp, R.string.toast_search_exist);
    }
}
