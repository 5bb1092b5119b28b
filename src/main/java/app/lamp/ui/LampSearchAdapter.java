/*
 * Backs the lamp search list, where each row shows a lamp's name, its type as a number and an icon
 * chosen from the type and the state. Rows are recycled through convertView, and every shown field
 * is set again on each bind.
 */
package app.lamp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.List;

public final class LampSearchAdapter extends BaseAdapter {
	/**
	 * Public and read by getCount, getItem and getView; its elements must be LampInfo.
	 */
	public List lamps;
	private static boolean enabledFlag = false;
	Context context;
	private LayoutInflater inflater;
	private RQBLEService service;

	public LampSearchAdapter(Context c, List lampList, RQBLEService rqService) {
		this.context = c;
		this.inflater = LayoutInflater.from(c);
		this.lamps = lampList;
		this.service = rqService;
	}

	public final int getCount() {
		return this.lamps.size();
	}

	public final Object getItem(int position) {
		return this.lamps.get(position);
	}

	public final long getItemId(int position) {
		return (long) position;
	}

	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		ViewGroup itemLayout;
		if (convertView != null) {
			itemLayout = (ViewGroup) convertView;
		} else {
			itemLayout = (ViewGroup) this.inflater.inflate(
					R.layout.item_lampsearch, null);
		}
		final ImageView lampImg = (ImageView) itemLayout
				.findViewById(R.id.img_LampIcon);
		final TextView lamptype = (TextView) itemLayout
				.findViewById(R.id.tv_LampType);
		final TextView lampName = (TextView) itemLayout
				.findViewById(R.id.tv_lampNameEdit);
		itemLayout.findViewById(R.id.img_LampAdd);
		final LampInfo lampItem = (LampInfo) this.lamps.get(position);
		int lampAddimg = 0;
		// 80 marks a lamp in its normal state; other states show the "init" image
		switch (lampItem.type) {
		case 2: {
			if (lampItem.state != 80) {
				lampAddimg = R.drawable.img_sidelight_init;
			} else {
				lampAddimg = lampItem.isOn ? R.drawable.img_sidelight_open
						: R.drawable.img_sidelight_close;
			}
			break;
		}
		case 0: {
			if (lampItem.state != 80) {
				lampAddimg = R.drawable.img_yellowlight_init;
			} else {
				lampAddimg = lampItem.isOn ? R.drawable.img_yellowlight_open
						: R.drawable.img_yellowlight_close;
			}
			break;
		}
		// For example, type 3 in state 80 with isOn false gives img_alllight_close, and type 5 in
		// state 21 gives img_colorlight_init.
		case 3: {
			if (lampItem.state != 80) {
				lampAddimg = R.drawable.img_alllight_init;
			} else {
				lampAddimg = lampItem.isOn ? R.drawable.img_alllight_open
						: R.drawable.img_alllight_close;
			}
			break;
		}
		default: {
			if (lampItem.state != 80) {
				lampAddimg = R.drawable.img_colorlight_init;
			} else {
				lampAddimg = lampItem.isOn ? R.drawable.img_colorlight_open
						: R.drawable.img_colorlight_close;
			}
			break;
		}
		}
		
		lampName.setText(lampItem.name);
		lampImg.setImageResource(lampAddimg);
		// The int becomes a String first because TextView.setText(int) would treat it as a string
		// resource id; type 3 shows as "3".
		lamptype.setText(new StringBuilder(String.valueOf(lampItem.type))
				.toString());
		return itemLayout;
		
		
	}
}
