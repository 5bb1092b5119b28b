/*
 * Turns a tap on a row's delete button into a groupdel broadcast that carries the row position
 * captured at bind time; GroupEditReceiver picks it up and asks for confirmation.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;

final class GroupDeleteClickListener implements View.OnClickListener {
	final GroupEditAdapter adapter;

	private final int index;
	
	GroupDeleteClickListener(final GroupEditAdapter groupEditAdapter, final int pos) {
		adapter = groupEditAdapter;
		index = pos;
	}

	public final void onClick(final View v) {
		Intent intentDel = new Intent("com.normevo.ble.lamp.groupdel");
		intentDel.putExtra("com.normevo.ble.lamp.EXTRA_DATA", index);
		adapter.context.sendBroadcast(intentDel);
	}
}
