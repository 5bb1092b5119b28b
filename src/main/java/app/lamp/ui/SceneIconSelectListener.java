package app.lamp.ui;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.normevo.ble.lamp.RQ_SceneAdd;

/**
 * Fills the name field and icon for a chosen index. The names array and the icon array must share
 * order and cover every index the wheel can return.
 */
public final class SceneIconSelectListener implements OnIndexSelectedListener {
    final RQ_SceneAdd sceneAdd;
    private final TypedArray icons;
    private final String[] names;

    public SceneIconSelectListener(RQ_SceneAdd sceneAdd, String[] paramArrayOfString, TypedArray paramTypedArray) {
        this.sceneAdd = sceneAdd;
        this.names = paramArrayOfString;
        this.icons = paramTypedArray;
    }

    @Override
    public final void onIndexSelected(int paramInt) {
        RQ_SceneAdd.getNameEdit(this.sceneAdd).setText(this.names[paramInt]);
        Drawable localDrawable = this.icons.getDrawable(paramInt);
        RQ_SceneAdd.getIconView(this.sceneAdd).setImageDrawable(localDrawable);
    }
}
