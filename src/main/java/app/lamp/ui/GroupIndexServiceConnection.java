/*
 * Keeps the group index screen's BLE service reference in step with the binding: it is set from
 * the LampBinder on connect and cleared on disconnect.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.normevo.ble.lamp.RQ_GroupIndex;

public final class GroupIndexServiceConnection implements ServiceConnection {
	final RQ_GroupIndex activity;
	
	public GroupIndexServiceConnection(RQ_GroupIndex groupIndexActivity) {
		activity = groupIndexActivity;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		RQ_GroupIndex.setBleService(activity, ((LampBinder) service).getService());
	}

	public final void onServiceDisconnected(ComponentName className) {
		// GroupIndexScreenReceiver skips its screen-off teardown while this reference is null.
		RQ_GroupIndex.setBleService(activity, null);
	}
}
