/*
 * Per-row touch handler for the scene list. It moves the shown buttons from row to row through the
 * adapter's selected-button fields, which getView also sets.
 */
package app.lamp.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

final class SceneItemTouchListener implements
		android.view.View.OnTouchListener {
	final SceneGroupAdapter adapter;
	private final ViewGroup itemView;
	private final TextView moveView;
	private final  Button deleteButton, modifyButton;

	SceneItemTouchListener(SceneGroupAdapter sceneAdapter, ViewGroup group, TextView moveText,
			Button btn_delete, Button btn_modify) {
		adapter = sceneAdapter;
		itemView = group;
		moveView = moveText;
		deleteButton = btn_delete;
		modifyButton = btn_modify;
	}

	/**
	 * ACTION_DOWN hides the previously selected row's buttons. Any other action
	 * shows this row's buttons, hides moveView and records them as selected.
	 */
	public final boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The two selected fields are only assigned together, in getView and below, so these
			// two calls act on one row's pair.
			if (adapter.selectedDeleteButton != null
					|| adapter.selectedModifyButton != null) {
				adapter.selectedDeleteButton
						.setVisibility(View.GONE);
				adapter.selectedModifyButton
						.setVisibility(View.GONE);
			}
		} else {
			// Any non-down event, such as a move, up or cancel, marks this row: its background is
			// reset and the move hint is hidden.
			itemView.setBackgroundResource(R.drawable.listitem_simple);
			moveView.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			modifyButton.setVisibility(View.VISIBLE);
			adapter.selectedDeleteButton = deleteButton;
			adapter.selectedModifyButton = modifyButton;
		}
		// Returning true consumes every event, so the row's own click handling does not run.
		return true;
	}
}
