/*
 * Turns a tap on a row's modify button into a groupmodify broadcast with the row position captured
 * at bind time, which GroupEditReceiver handles.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;

final class GroupModifyClickListener implements View.OnClickListener {
	final GroupEditAdapter adapter;
	
	private final int index;

	GroupModifyClickListener(final GroupEditAdapter groupEditAdapter, final int pos) {
		adapter = groupEditAdapter;
		index = pos;
	}

	public final void onClick(final View v) {
		Intent intentModify = new Intent("com.normevo.ble.lamp.groupmodify");
		intentModify.putExtra("com.normevo.ble.lamp.EXTRA_DATA", index);
		adapter.context.sendBroadcast(intentModify);
	}
}
