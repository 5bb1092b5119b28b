/*
 * Click handler for a scene row's modify button. It broadcasts the scenemodify action with the row
 * position, which SceneEditReceiver uses to open the scene editor.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;

final class ModifyClickListener implements
		android.view.View.OnClickListener {
	final SceneGroupAdapter adapter;
	private final int position;

	ModifyClickListener(SceneGroupAdapter sceneGroupAdapter, int pos) {
		adapter = sceneGroupAdapter;
		position = pos;
	}

	public final void onClick(View v) {
		Intent intent = new Intent("com.normevo.ble.lamp.scenemodify");
		intent.putExtra("com.normevo.ble.lamp.EXTRA_DATA", position);
		adapter.context.sendBroadcast(intent);
	}
}
