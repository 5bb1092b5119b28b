package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampAdd;

/**
 * Validates the name and verification state, then stores the lamp as a pair lamp unless its group
 * is full or its address is already stored.
 */
public final class AddDeviceClickListener implements View.OnClickListener {
    final RQ_LampAdd activity;

    public AddDeviceClickListener(RQ_LampAdd activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String name = RQ_LampAdd.getNameEdit(this.activity).getText().toString().trim();
        // Names must be 1 to 12 characters after trimming. For example, "  Desk  " becomes "Desk"
        // and passes.
        if ((name.isEmpty()) || (name.length() > 12)) {
            AppState.showToast(this.activity, R.string.toast_search_namelen);
            RQ_LampAdd.getNameEdit(this.activity).setFocusable(true);
            RQ_LampAdd.getNameEdit(this.activity).setFocusableInTouchMode(true);
            RQ_LampAdd.getNameEdit(this.activity).requestFocus();
            // The keyboard is toggled one second later on the UI thread, after focus has been
            // requested.
            RQ_LampAdd.getNameEdit(this.activity).postDelayed(new ShowKeyboardTask(this), 1000L);
            return;
        }
        // A verifyState of 0 is reported as still verifying. Any value other than 1 is reported as
        // failed.
        if (RQ_LampAdd.getLamp(this.activity).verifyState == 0) {
            AppState.showToast(this.activity, R.string.toast_search_verifying);
            return;
        }
        if (RQ_LampAdd.getLamp(this.activity).verifyState != 1) {
            AppState.showToast(this.activity, R.string.toast_search_verifyfail);
            return;
        }
        RQ_LampAdd.setLampDb(this.activity, new GroupDatabase(this.activity));
        // Adding is refused once the group already has 6 pair lamps.
        if (RQ_LampAdd.getLampDb(this.activity).countPairLamps(RQ_LampAdd.getLamp(this.activity).groupId) >= 6) {
            AppState.showToast(this.activity, R.string.toast_scene_adderror);
            return;
        }
        RQ_LampAdd.getLamp(this.activity).name = name;
        // An empty MAC lookup means the address is not stored yet. Otherwise the lamp is reported
        // as already existing.
        if (RQ_LampAdd.getLampDb(this.activity).getPairLampMacs(RQ_LampAdd.getLamp(this.activity).mac).size() == 0) {
            // Success requires exactly 1. The pending entry is then removed and the link dropped
            // before the add flow ends.
            if (RQ_LampAdd.getLampDb(this.activity).addPairLamp(RQ_LampAdd.getLamp(this.activity)) == 1) {
                AppState.showToast(this.activity, R.string.toast_search_addok);
                AppState.lamps.remove(RQ_LampAdd.getLampIndex(this.activity));
                // As on a failed check: the disconnect below must not start a rescan for the lamp.
                RQ_LampAdd.markVerifyFailed(this.activity);
                RQ_LampAdd.getBleService(this.activity).disconnect(RQ_LampAdd.getLamp(this.activity).mac);
                RQ_LampAdd.finishAdd(this.activity);
                return;
            }
            AppState.showToast(this.activity, R.string.toast_search_addfail);
            return;
        }
        AppState.showToast(this.activity, R.string.toast_search_exist);
    }
}
