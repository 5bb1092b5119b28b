/*
 * Adapter that draws each LampInfo in the scene grid, reusing recycled item views. A lampId of -1
 * shows the add button in place of a lamp. Other entries show the name and a check mark when
 * checked is 1. When isUsed is 1 they also show a selection background and an icon chosen by type,
 * connection state and on/off flags. Item ids are simply positions.
 */
package app.lamp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.List;

public final class SceneLampAdapter extends BaseAdapter {

	Context context;
	private LayoutInflater inflater;
	/**
	 * The list is kept by reference, so changes to it appear after notifyDataSetChanged.
	 */
	private List items;

	public SceneLampAdapter(Context ctx, List items) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup vg;

		// Recycled views are reused as they are, so each branch below sets again the visibilities
		// it depends on.
		if (convertView != null) {
			vg = (ViewGroup) convertView;
		} else {
			vg = (ViewGroup) inflater.inflate(R.layout.item_scenelamp, null);
		}

		RelativeLayout lampView = (RelativeLayout) vg.findViewById(R.id.rl_scenelamp);
		LinearLayout addbtnView = (LinearLayout) vg.findViewById(R.id.ll_scenelamp_add);
		ImageView lampIcon = (ImageView) vg.findViewById(R.id.iv_scenelamp_icon);
		ImageView selbgView = (ImageView) vg.findViewById(R.id.iv_scenelamp_sel);
		ImageView checkBox = (ImageView) vg.findViewById(R.id.iv_scenelamp_checked);
		TextView labelView = (TextView) vg.findViewById(R.id.tv_scenelamp_name);

		LampInfo device = (LampInfo) items.get(position);
		if (device.lampId != -1) {
			lampView.setVisibility(View.VISIBLE);
			addbtnView.setVisibility(View.GONE);
			labelView.setText(device.name);
			if (device.checked == 1) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			// The icon is updated only when isUsed is 1; otherwise the selection background is
			// hidden.
			if (device.isUsed == 1) {
				selbgView.setVisibility(View.VISIBLE);
				int imgId = R.drawable.img_colorlight_init;
				// Type 0 uses the yellowlight icons, 2 sidelight, 3 alllight, and 1 or any other
				// value colorlight. Only state 80 shows open or closed icons; any other state
				// shows the init icon.
				switch (device.type) {
				case 0:
					// Yellow lights show open only when isOpen is 1; the scene-running rule of the
					// other types does not apply to them.
					if (device.state == 80) {
						if (device.isOpen == 1) {
							imgId = R.drawable.img_yellowlight_open;
						} else {
							imgId = R.drawable.img_yellowlight_close;
						}
					} else {
						imgId = R.drawable.img_yellowlight_init;
					}
					break;
				case 2:
					if (device.state == 80) {
						// Side, colour and all lights also show open when colorType is 1 while
						// sceneRunning is set and no scene return is pending. Example: state 80,
						// isOpen 0, colorType 1, sceneRunning true and pendingSceneReturn false
						// gives the open icon.
						if (device.isOpen == 1)
							imgId = R.drawable.img_sidelight_open;
						else if (RQ_SceneIndex.sceneRunning && device.colorType == 1 && !MainActivity.pendingSceneReturn)
							imgId = R.drawable.img_sidelight_open;
						else
							imgId = R.drawable.img_sidelight_close;
					} else {
						imgId = R.drawable.img_sidelight_init;
					}
					break;
				case 1:
				// case 1 shares the default branch, so an unknown type draws as a colour light;
				// case 3 after it is still matched directly.
				default:
					if (device.state == 80) {
						if (device.isOpen == 1)
							imgId = R.drawable.img_colorlight_open;
						else if (RQ_SceneIndex.sceneRunning && device.colorType == 1 && !MainActivity.pendingSceneReturn)
							imgId = R.drawable.img_colorlight_open;
						else
							imgId = R.drawable.img_colorlight_close;
					} else {
						imgId = R.drawable.img_colorlight_init;
					}
					break;
				case 3:
					if (device.state == 80) {
						if (device.isOpen == 1)
							imgId = R.drawable.img_alllight_open;
						else if (RQ_SceneIndex.sceneRunning && device.colorType == 1 && !MainActivity.pendingSceneReturn)
							imgId = R.drawable.img_alllight_open;
						else
							imgId = R.drawable.img_alllight_close;
					} else {
						imgId = R.drawable.img_alllight_init;
					}
					break;
				}
				lampIcon.setImageResource(imgId);
			} else {
				selbgView.setVisibility(View.GONE);
			}
		} else {
			lampView.setVisibility(View.GONE);
			addbtnView.setVisibility(View.VISIBLE);
		}

		return vg;
	}
}
