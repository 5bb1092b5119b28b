package app.lamp.ui;

import android.content.Context;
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
    private List items;

    public MultiColorAdapter(Context paramContext, List paramList) {
        this.context = paramContext;
        this.inflater = LayoutInflater.from(paramContext);
        this.items = paramList;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int paramInt) {
        return this.items.get(paramInt);
    }

    @Override
    public final long getItemId(int paramInt) {
        return paramInt;
    }

    @Override
    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        ViewGroup localViewGroup;
        // Recycled rows come back with another position's values, so both branches below set the
        // icon, background and text.
        if (paramView != null) {
            localViewGroup = (ViewGroup)paramView;
        } else {
            localViewGroup = (ViewGroup)this.inflater.inflate(R.layout.item_multicolor, null);
        }
        LinearLayout localLinearLayout = (LinearLayout)localViewGroup.findViewById(R.id.ll_multi_color);
        ImageView localImageView = (ImageView)localViewGroup.findViewById(R.id.iv_multi_checked);
        TextView localTextView = (TextView)localViewGroup.findViewById(R.id.tv_Multi_time);
        // Every item must be a ColorSlot or the cast throws.
        ColorSlot localLampState = (ColorSlot)this.items.get(paramInt);
        if (localLampState.selected) {
            localImageView.setVisibility(0);
            if (localLampState.enabled) {
                localImageView.setImageResource(R.drawable.img_multicolor_yes);
            } else {
                localImageView.setImageResource(R.drawable.img_multicolor_no);
            }
            // black is shown as a white background
            if (localLampState.key == -16777216) {
                localLinearLayout.setBackgroundColor(-1);
            } else {
                localLinearLayout.setBackgroundColor(localLampState.key);
            }
            // An empty label falls back to the default time text; a null label would throw here.
            if (localLampState.label.isEmpty()) {
                localTextView.setText(R.string.tv_multicolor_time);
            } else {
                localTextView.setText(localLampState.label);
            }
        } else {
            // Unselected rows still show an icon, the unused image, and keep their raw color, with
            // no white substitution for black.
            localImageView.setVisibility(0);
            localImageView.setImageResource(R.drawable.img_multicolor_unuse);
            localLinearLayout.setBackgroundColor(localLampState.key);
            localTextView.setText(R.string.tv_multicolor_time);
        }
        return localViewGroup;
    }
}
