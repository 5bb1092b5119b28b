package app.lamp.ui;

import android.content.res.TypedArray;

import com.normevo.ble.lamp.RQ_GroupAdd;

/**
 * Turning the group wheel fills the name field and the icon of the chosen entry. The names and
 * icons share order.
 */
public final class GroupIconWheelAdapter implements OnIndexSelectedListener {
    final RQ_GroupAdd activity;
    private final String[] names;
    private final TypedArray icons;

    public GroupIconWheelAdapter(RQ_GroupAdd activity, String[] names, TypedArray icons) {
        this.activity = activity;
        this.names = names;
        this.icons = icons;
    }

    @Override
    public final void onIndexSelected(int index) {
        RQ_GroupAdd.getNameEdit(activity).setText(names[index]);
        RQ_GroupAdd.getIconView(activity).setImageDrawable(icons.getDrawable(index));
    }
}
