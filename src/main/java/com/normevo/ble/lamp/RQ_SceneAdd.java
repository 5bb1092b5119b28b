/*
 * Adds or renames a scene, depending on the OP_TYPE extra. Mode 0 offers the names of array_scene
 * on a wheel and starts with the first name and icon. Mode 1 finds the scene in AppState.scenes
 * whose id equals SCENE_INDEX, then fills the name, icon and common checkbox and hides the wheel.
 * Any other mode closes the screen; with GROUP_INDEX 0 it first shows an error and opens
 * MainActivity. Only modes 0 and 1 reach the OK and Cancel listeners. The static accessors expose
 * the views, database, scene, mode and group to outside code.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.SceneIconSelectListener;
import app.lamp.ui.SaveSceneClickListener;
import app.lamp.ui.FinishActivityClickListener;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.Scene;
import app.lamp.ui.AppState;
import app.lamp.ui.StringWheelAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.ble.lamp.view.wheel.WheelView;

/**
 * Activity for adding or modifying a scene.
 * Adding picks the scene from a wheel; modifying edits the name of an existing scene.
 */
public class RQ_SceneAdd extends Activity {
    private GroupDatabase db;
    private int GROUP_INDEX;
    private Intent intent;
    private TextView tvTop, tv_groupadd_info;
    private Button btnOK, btnCancel;
    private EditText et_name;
    private ImageView img_icon;
    private WheelView wheelView;
    /**
     * Null in add mode unless setScene sets it; in modify mode it is the matching element of
     * AppState.scenes itself.
     */
    private Scene mScene;
    /**
     * OP_TYPE from the intent; -1 when the extra is missing, which falls into the default branch.
     */
    private int addType;
    /**
     * Compared with Scene.id, not used as a list position; set only in mode 1.
     */
    private int sceneId;
    private CheckBox ckb_common;

    public static WheelView getWheelView(RQ_SceneAdd add) {
        return add.wheelView;
    }

    public static EditText getNameEdit(RQ_SceneAdd add) {
        return add.et_name;
    }

    public static ImageView getIconView(RQ_SceneAdd add) {
        return add.img_icon;
    }

    public static CheckBox getCommonCheckBox(RQ_SceneAdd add) {
        return add.ckb_common;
    }

    public static void setRepository(RQ_SceneAdd add, GroupDatabase db) {
        add.db = db;
    }

    public static GroupDatabase getRepository(RQ_SceneAdd add) {
        return add.db;
    }

    public static void setScene(RQ_SceneAdd add, Scene scene) {
        add.mScene = scene;
    }

    public static Scene getScene(RQ_SceneAdd add) {
        return add.mScene;
    }

    public static int getAddType(RQ_SceneAdd add) {
        return add.addType;
    }

    public static int getGroupIndex(RQ_SceneAdd add) {
        return add.GROUP_INDEX;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(this, R.layout.activity_groupadd, null);
        setContentView(view);
        tvTop = (TextView) findViewById(R.id.tvTop);
        wheelView = (WheelView) findViewById(R.id.wheel_group);
        et_name = (EditText) findViewById(R.id.et_groupadd_name);
        img_icon = (ImageView) findViewById(R.id.img_groupadd_icon);
        btnOK = (Button) findViewById(R.id.btn_groupadd_ok);
        btnCancel = (Button) findViewById(R.id.btn_groupadd_cancel);
        ckb_common = (CheckBox) findViewById(R.id.cb_groupadd_common);
        // Get parameters passed via Intent
        Bundle params = getIntent().getExtras();
        addType = params.getInt("OP_TYPE", -1);
        // Besides being exposed through getGroupIndex, this chooses the default branch's path: 0,
        // also the value for a missing extra, shows an error and opens MainActivity.
        GROUP_INDEX = params.getInt("GROUP_INDEX", 0);
        String[] names = getResources().getStringArray(R.array.array_scene);
        // Indexed in parallel with names: wheel item 0 pairs names[0] with icon 0, and in modify
        // mode mScene.img picks the entry.
        TypedArray icons = getResources().obtainTypedArray(R.array.arrya_sceneicon);

        // Choose layout based on mode (add/edit) and title bar text
        switch (addType) {
            case 0:
                tvTop.setText(R.string.title_sceneadd);
                wheelView.setAdapter(new StringWheelAdapter(names, (byte) 0));
                wheelView.addChangingListener(new SceneIconSelectListener(this, names, icons));
                wheelView.setCurrentItem(0);
                // The name and icon are set by hand to match item 0, since no change is reported
                // for the initial item.
                et_name.setText(names[0]);
                img_icon.setImageDrawable(icons.getDrawable(0));
                break;
            case 1:
                sceneId = params.getInt("SCENE_INDEX", -1);
                // A missing SCENE_INDEX, or a scene list not loaded, closes the screen instead.
                // The return skips attaching the OK and Cancel listeners.
                if (sceneId == -1 || AppState.scenes == null) {
                    AppState.showToast(this, R.string.toast_para_error);
                    finish();
                    return;
                } else {
                    tvTop.setText(R.string.title_scenemodify);
                    tv_groupadd_info = (TextView) findViewById(R.id.tv_groupadd_info);

                    // Hide the wheel and the common checkbox when editing
                    ckb_common.setVisibility(View.GONE);
                    tv_groupadd_info.setVisibility(View.GONE);
                    wheelView.setVisibility(View.GONE);
                    // Lookup is by scene id, not by list position. If no scene matches, the
                    // screen closes as for a missing SCENE_INDEX.
                    for (Scene s : AppState.scenes) {
                        if (s.id == sceneId) {
                            mScene = s;
                            break;
                        }
                    }
                    if (mScene == null) {
                        AppState.showToast(this, R.string.toast_para_error);
                        finish();
                        return;
                    }
                    img_icon.setImageDrawable(icons.getDrawable(mScene.img));
                    et_name.setText(mScene.name);
                    // Only the value 1 checks the box; any other value leaves it unchecked, even
                    // though the box is hidden in this mode.
                    boolean common = (mScene.common == 1) ? true : false;
                    ckb_common.setChecked(common);
                }
                break;
            default:
                if (GROUP_INDEX == 0) {
                    AppState.showToast(this, R.string.toast_para_error);
                    intent = new Intent(this, MainActivity.class);
                } else {
                    finish();
                    return;
                }
                // Reached only when GROUP_INDEX is 0, since the else branch returns; intent has
                // just been set to open MainActivity.
                startActivity(intent);
                finish();
                return;
        }

        btnOK.setOnClickListener(new SaveSceneClickListener(this));
        btnCancel.setOnClickListener(new FinishActivityClickListener(this));
    }
}
