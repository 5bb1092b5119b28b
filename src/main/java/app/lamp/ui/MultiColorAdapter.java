/*
 * List adapter that draws one row per slot from a list the caller keeps by reference, so the
 * caller's changes appear after the adapter is notified. Rows are reused when convertView is
 * given, so each branch of getView sets the icon, background and label again.
 */
package app.lamp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

import java.util.List;

/**
 * Adapter over ColorSlot items; each row shows a status icon, a background color and a time label.
 */
public final class MultiColorAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater inflater;
    /**
     * Raw list expected to hold only ColorSlot objects; the adapter never changes it.
     */
    private List items;

    public MultiColorAdapter(Context context, List items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so ids are not stable across list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row;
        if (convertView != null) {
            row = (ViewGroup)convertView;
        } else {
            // Inflated with a null parent, so layout params from the row's root are not applied
            // against the list.
            row = (ViewGroup)this.inflater.inflate(R.layout.item_multicolor, null);
        }
        LinearLayout colorLayout = (LinearLayout)row.findViewById(R.id.ll_multi_color);
        ImageView checkedImage = (ImageView)row.findViewById(R.id.iv_multi_checked);
        TextView timeText = (TextView)row.findViewById(R.id.tv_Multi_time);
        // Every item must be a ColorSlot or the cast throws.
        ColorSlot slot = (ColorSlot)this.items.get(position);
        // Selected slots show a yes or no mark by enabled; unselected slots show the unused mark,
        // their raw color even when black, and the default time text. Example: selected, enabled,
        // black key, empty label gives the yes icon, a white background and the default time
        // string.
        if (slot.selected) {
            checkedImage.setVisibility(View.VISIBLE);
            if (slot.enabled) {
                checkedImage.setImageResource(R.drawable.img_multicolor_yes);
            } else {
                checkedImage.setImageResource(R.drawable.img_multicolor_no);
            }
            // black is shown as a white background
            if (slot.key == Color.BLACK) {
                colorLayout.setBackgroundColor(Color.WHITE);
            } else {
                colorLayout.setBackgroundColor(slot.key);
            }
            // An empty label falls back to the default time string; label must not be null.
            if (slot.label.isEmpty()) {
                timeText.setText(R.string.tv_multicolor_time);
            } else {
                timeText.setText(slot.label);
            }
        } else {
            checkedImage.setVisibility(View.VISIBLE);
            checkedImage.setImageResource(R.drawable.img_multicolor_unuse);
            colorLayout.setBackgroundColor(slot.key);
            timeText.setText(R.string.tv_multicolor_time);
        }
        return row;
    }
}
