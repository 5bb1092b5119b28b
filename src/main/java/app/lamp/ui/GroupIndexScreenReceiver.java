package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_GroupIndex;

public final class GroupIndexScreenReceiver extends BroadcastReceiver {
	final RQ_GroupIndex activity;
	
	public GroupIndexScreenReceiver(RQ_GroupIndex groupIndexActivity) {
		activity = groupIndexActivity;
	}

	/**
	 * Screen off: lamps in state 80 are disconnected, set to 21 with retryCount cleared, then the
	 * service is unbound. All of this is skipped when no service is held, so a repeated screen-off
	 * does nothing.
	 */
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			if (RQ_GroupIndex.getBleService(activity) != null) {
				if (AppState.lamps != null
						&& AppState.lamps.size() > 0) {
					for (LampInfo lamp : AppState.lamps) {
						if (lamp.state == 80) {
							RQ_GroupIndex.getBleService(activity).disconnect(lamp.mac);
							lamp.state = 21;
							lamp.retryCount = 0;
						}
					}
				}
				activity.getActivity().getApplicationContext()
						.unbindService(RQ_GroupIndex.getServiceConnection(activity));
				// Cleared here because a normal unbind does not call onServiceDisconnected.
				RQ_GroupIndex.setBleService(activity, null);
				MainActivity.reset();
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			RQ_GroupIndex.reconnectService(activity);
		}
	}
}
