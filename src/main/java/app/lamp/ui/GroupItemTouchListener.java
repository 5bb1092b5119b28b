package app.lamp.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

final class GroupItemTouchListener implements View.OnTouchListener {
	final GroupEditAdapter adapter;
	
	private final TextView moveView;
	private final Button delButton;
	private final Button modifyButton;

	GroupItemTouchListener(final GroupEditAdapter groupEditAdapter, final TextView move, final Button del, final Button modify) {
		adapter = groupEditAdapter;
		moveView = move;
		delButton = del;
		modifyButton = modify;
	}

	/**
	 * ACTION_DOWN hides the buttons of the previously selected row and shows its label again. Any
	 * other action hides the given label and shows this row's buttons, making it the selected row.
	 * Returning true consumes every touch on the row.
	 */
	public final boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (adapter.selectedDelButton != null || adapter.selectedModifyButton != null) {
				adapter.selectedDelButton.setVisibility(View.GONE);
				adapter.selectedModifyButton.setVisibility(View.GONE);
				((View) adapter.selectedDelButton.getParent()).findViewById(R.id.tv_groupMove).setVisibility(View.VISIBLE);
			}
		} else {
			moveView.setVisibility(View.GONE);
			delButton.setVisibility(View.VISIBLE);
			modifyButton.setVisibility(View.VISIBLE);
			adapter.selectedDelButton = delButton;
			adapter.selectedModifyButton = modifyButton;
		}
		return true;
	}
}
