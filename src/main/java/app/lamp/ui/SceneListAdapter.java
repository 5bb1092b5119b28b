package app.lamp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

import java.util.List;

/**
 * Adapter for the scene list. An entry with id -1 renders as the add row instead of a scene.
 */
public final class SceneListAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater inflater;
    private List items;

    public SceneListAdapter(Context paramContext, List paramList) {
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
        if (paramView != null) {
            localViewGroup = (ViewGroup)paramView;
        } else {
            localViewGroup = (ViewGroup)this.inflater.inflate(R.layout.item_scene, null);
        }
        ImageView localImageView = (ImageView)localViewGroup.findViewById(R.id.iv_scene_icon);
        TextView localTextView = (TextView)localViewGroup.findViewById(R.id.tv_scene_name);
        RelativeLayout localRelativeLayout1 = (RelativeLayout)localViewGroup.findViewById(R.id.rl_sceneindex_common);
        RelativeLayout localRelativeLayout2 = (RelativeLayout)localViewGroup.findViewById(R.id.rl_sceneindex_add);
        ImageView localImageView2 = (ImageView)localViewGroup.findViewById(R.id.img_sceneindex_selected);
        // Every item must be a Scene or the cast throws.
        Scene localScene = (Scene)this.items.get(paramInt);
        // an id of -1 marks the "add scene" entry
        if (localScene.id != -1) {
            localRelativeLayout1.setVisibility(View.VISIBLE);
            localRelativeLayout2.setVisibility(View.GONE);
            localTextView.setText(localScene.name);
            // A pinned scene has its name drawn in opaque red, 0xFFFF0000; other rows get the
            // light theme's default label colours back, so a reused cell does not keep the red.
            if (localScene.common == 1)
                localTextView.setTextColor(-65536);
            else
                localTextView.setTextColor(this.context.getResources().getColorStateList(android.R.color.secondary_text_light));
            if (localScene.selected) {
                localImageView2.setVisibility(View.VISIBLE);
            } else {
                localImageView2.setVisibility(View.GONE);
            }
            int i;
            // Indexes 0 to 5 pick the six drawables in order and match the wheel position saved as
            // iconIndex. Any other value passes resource 0, which shows no image.
            switch (localScene.img) {
                case 0:
                    i = R.drawable.img_scene_common;
                    break;
                case 1:
                    i = R.drawable.img_scene_music;
                    break;
                case 2:
                    i = R.drawable.img_scene_study;
                    break;
                case 3:
                    i = R.drawable.img_scene_party;
                    break;
                case 4:
                    i = R.drawable.img_scene_sleep;
                    break;
                case 5:
                    i = R.drawable.img_scene_diy;
                    break;
                default:
                    i = 0;
                    break;
            }
            localImageView.setImageResource(i);
        } else {
            // The add row hides the common layout, so name, icon and selection marker are not set
            // for it.
            localRelativeLayout1.setVisibility(View.GONE);
            localRelativeLayout2.setVisibility(View.VISIBLE);
        }
        return localViewGroup;
    }
}
