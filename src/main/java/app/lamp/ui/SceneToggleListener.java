/*
 * Reacts to the scene on/off switch by recording its state in MainActivity. Unless sending, scene
 * changing and sceneRunning are all set, it then cancels pending connects, enters group mode and
 * applies the new state to every lamp.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.Iterator;

public final class SceneToggleListener implements ToggleListener {
	final RQ_SceneIndex sceneIndex;
	
	public SceneToggleListener(RQ_SceneIndex ref) {
		sceneIndex = ref;
	}
	
	@Override
	public final void onStateChanged(boolean toggleState) {
		// State 1 for on and 2 for off is recorded before any check.
		MainActivity.sceneSwitchState = toggleState?1:2;
		// Skipped only when sending, changingScene and sceneRunning are all true.
		if ((!RQ_SceneIndex.isSendingScene(sceneIndex)) || (!RQ_SceneIndex.isChangingScene(sceneIndex)) || (!RQ_SceneIndex.sceneRunning)) {
            // With no lamps a toast is shown and nothing else changes, though sceneSwitchState was
            // already updated.
            if (AppState.lamps.size() == 0) {
            	AppState.showToast(sceneIndex.getActivity(), R.string.toast_device_nolamp);
            } else {
            	RQ_SceneIndex.cancelConnect(sceneIndex);
            	RQ_SceneIndex.setGroupMode(sceneIndex,true);
            	RQ_SceneIndex.resetEventCounter(sceneIndex);
            	RQ_SceneIndex.markSkipNext(sceneIndex);
            	AppState.selectedLampIds.clear();
            	Iterator iterator = AppState.lamps.iterator();
                // The loop body is empty: applyLampState runs in the update clause, once per lamp,
                // after the cancel, group mode and counter reset above.
                for (;iterator.hasNext(); RQ_SceneIndex.applyLampState(sceneIndex,(LampInfo)iterator.next(), toggleState));
            }
        }
	}

}
