/*
 * Back button for the scene edit screen. The click only calls MainActivity.goBack(); onClick does
 * not use the stored editor.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_SceneEdit;

public final class EditBackClickListener implements
		android.view.View.OnClickListener {
	final RQ_SceneEdit editor;

	public EditBackClickListener(RQ_SceneEdit e) {
		editor = e;
	}

	public final void onClick(View v) {
		MainActivity.goBack();
	}
}
