/*
 * List adapter that turns each Scene into a row, either a normal entry with name, icon and
 * selected mark or the add entry with the normal part hidden. Rows are reused when convertView is
 * given, so the normal branch sets its visibility, text, color, mark and icon each time.
 */
package app.lamp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

import java.util.List;

public final class SceneListAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater inflater;
    /**
     * Raw list held by reference; getView casts each item to Scene, so any other type throws.
     */
    private List items;

    public SceneListAdapter(Context context, List items) {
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
        // The id is just the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup vg;
        if (convertView != null) {
            vg = (ViewGroup)convertView;
        } else {
            // Inflated with a null parent, so layout params from the row's root are not applied
            // against the list.
            vg = (ViewGroup)this.inflater.inflate(R.layout.item_scene, null);
        }
        ImageView iconView = (ImageView)vg.findViewById(R.id.iv_scene_icon);
        TextView nameView = (TextView)vg.findViewById(R.id.tv_scene_name);
        RelativeLayout commonView = (RelativeLayout)vg.findViewById(R.id.rl_sceneindex_common);
        RelativeLayout addView = (RelativeLayout)vg.findViewById(R.id.rl_sceneindex_add);
        ImageView selectedView = (ImageView)vg.findViewById(R.id.img_sceneindex_selected);
        // Example: a scene with id 4, common 1, selected true and img 2 shows its name in red, the
        // selected mark and the study drawable.
        Scene scene = (Scene)this.items.get(position);
        // an id of -1 marks the "add scene" entry
        if (scene.id != -1) {
            commonView.setVisibility(View.VISIBLE);
            addView.setVisibility(View.GONE);
            nameView.setText(scene.name);
            // A pinned scene has its name drawn in opaque red, 0xFFFF0000; other rows get the
            // light theme's default label colours back, so a reused cell does not keep the red.
            if (scene.common == 1)
                nameView.setTextColor(Color.RED);
            else
                nameView.setTextColor(this.context.getResources().getColorStateList(android.R.color.secondary_text_light));
            // The mark is set in both cases because a reused row may still show it.
            if (scene.selected) {
                selectedView.setVisibility(View.VISIBLE);
            } else {
                selectedView.setVisibility(View.GONE);
            }
            int imgId;
            // Indexes 0 to 5 pick the six drawables in order and match the wheel position saved as
            // img. Any other value passes resource 0, which shows no image.
            switch (scene.img) {
                case 0:
                    imgId = R.drawable.img_scene_common;
                    break;
                case 1:
                    imgId = R.drawable.img_scene_music;
                    break;
                case 2:
                    imgId = R.drawable.img_scene_study;
                    break;
                case 3:
                    imgId = R.drawable.img_scene_party;
                    break;
                case 4:
                    imgId = R.drawable.img_scene_sleep;
                    break;
                case 5:
                    imgId = R.drawable.img_scene_diy;
                    break;
                default:
                    imgId = 0;
                    break;
            }
            iconView.setImageResource(imgId);
        } else {
            // The add entry only swaps which layout is visible; the hidden normal part keeps
            // whatever a reused row had.
            commonView.setVisibility(View.GONE);
            addView.setVisibility(View.VISIBLE);
        }
        return vg;
    }
}
