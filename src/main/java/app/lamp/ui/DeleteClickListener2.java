/*
 * Click handler for a scene row's delete button. It broadcasts the scenedel action with the row
 * position as the int extra, and SceneEditReceiver reads that position back to pick the scene.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;

final class DeleteClickListener2 implements
		android.view.View.OnClickListener {
	final SceneGroupAdapter adapter;
	private final int position;

	DeleteClickListener2(SceneGroupAdapter sceneGroupAdapter, int pos) {
		adapter = sceneGroupAdapter;
		position = pos;
	}

	public final void onClick(View v) {
		Intent intent = new Intent("com.normevo.ble.lamp.scenedel");
		intent.putExtra("com.normevo.ble.lamp.EXTRA_DATA", position);
		adapter.context.sendBroadcast(intent);
	}
}
