/*
 * When an index is selected, replaces whatever is in the scene name box with the name at that
 * index and shows the icon at the same index; both arrays need at least index plus one entries or
 * the lookup fails.
 */
package app.lamp.ui;

import android.content.res.TypedArray;

import com.normevo.ble.lamp.RQ_SceneAdd;

public final class SceneIconSelectListener implements OnIndexSelectedListener {
    final RQ_SceneAdd sceneAdd;
    private final TypedArray icons;
    private final String[] names;

    public SceneIconSelectListener(RQ_SceneAdd sceneAdd, String[] names, TypedArray icons) {
        this.sceneAdd = sceneAdd;
        this.names = names;
        this.icons = icons;
    }

    @Override
    public final void onIndexSelected(int index) {
        RQ_SceneAdd.getNameEdit(this.sceneAdd).setText(this.names[index]);
        RQ_SceneAdd.getIconView(this.sceneAdd).setImageDrawable(this.icons.getDrawable(index));
    }
}
