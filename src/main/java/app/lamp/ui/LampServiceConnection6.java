/*
 * Finishes setting up the single-lamp screen once RQBLEService binds. It stores the service and
 * loads the scene lamp. It copies that lamp's connection state from AppState.lamps and counts its
 * group. It then applies or reads the lamp's levels, or starts connecting to it. On unbinding it
 * only drops the service reference.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;

import java.util.List;

final class LampServiceConnection6 implements ServiceConnection {
    final LampSingleFragment3 fragment;

    LampServiceConnection6(LampSingleFragment3 f3) {
        fragment = f3;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder localBinder) {
        fragment.service = ((LampBinder) localBinder).getService();
        fragment.lampDatabase = new GroupDatabase(fragment.getActivity());
        List<LampInfo> sceneLamps = fragment.lampDatabase.getSceneLamps(fragment.lampIndex, fragment.sceneIndex);
        // Only the first scene lamp is used. An empty result shows the parameter-error toast and
        // calls MainActivity.goBack.
        fragment.lamp = sceneLamps.isEmpty() ? null : sceneLamps.get(0);
        if (fragment.lamp == null) {
            AppState.showToast(fragment.getActivity(), R.string.toast_para_error);
            MainActivity.goBack();
            return;
        }
        fragment.connectedCount = 0;
        fragment.groupSize = 0;
        fragment.totalLamps = AppState.lamps.size();
        // The entry whose lampId equals lampIndex lends its state to the scene lamp and becomes
        // focusedLamp. Used lamps sharing its groupId are counted: three members with two in state
        // 80 give groupSize 3 and connectedCount 2.
        for (LampInfo item : AppState.lamps) {
            if (item.lampId == fragment.lampIndex) {
                fragment.lamp.state = item.state;
                fragment.focusedLamp = fragment.lamp;
            }
            if (item.isUsed == 1 && item.groupId == fragment.lamp.groupId) {
                fragment.groupSize++;
                if (item.state == 80)
                    fragment.connectedCount++;
            }
            // Every lamp's retryCount restarts at 0 for this screen.
            item.retryCount = 0;
        }
        fragment.updateSelectedLamps(fragment.lamp.lampId, false);

        fragment.nameText.setText(fragment.lamp.name);
        // Controls stay disabled until applyStatus enables them.
        fragment.setControlsEnabled(false);
        if (fragment.lamp.state == 80) {
            fragment.countLamps();
            // Stored levels are applied directly unless red or brightness is -1, in which case a
            // status read is requested from the lamp instead.
            if (!(fragment.lamp.red == -1 || fragment.lamp.brightness == -1)) {
                fragment.applyStatus(null);
            } else
                fragment.requestStatus(fragment.lamp.mac);
        } else {
            // Otherwise connect and start the 5000 ms wait timer.
            fragment.service.connect(fragment.lamp.mac);
            fragment.startWaitTimer();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Cleared so onDestroyView skips closing devices once the service is gone.
        fragment.service = null;
    }
}
