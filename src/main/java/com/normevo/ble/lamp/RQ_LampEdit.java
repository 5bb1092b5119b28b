/*
 * Opens an editor for one lamp's settings within a scene. onCreate reads the scene and lamp
 * indices from the launching intent and loads the matching record from GroupDatabase. It fills the
 * name field and the in-use checkbox from that record, then attaches the save, delete and cancel
 * listeners. The static getters give those listeners the name field, the checkbox, the database,
 * the loaded lamp and the name as first shown.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.DeleteClickListener;
import app.lamp.ui.EditSaveClickListener;
import app.lamp.ui.FinishClickListener;
import app.lamp.ui.LampInfo;
import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * RQ_LampEdit - 编辑灯光设置界面
 *
 * 用于场景中的灯光配置
 */
public class RQ_LampEdit extends Activity {

    // ==================== UI 组件 ====================

    private TextView titleText;
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private EditText nameEdit;
    private CheckBox useCheckBox;

    // ==================== 数据 ====================

    private int sceneIndex;
    private int lampIndex;
    private GroupDatabase lampDb;
    private LampInfo lamp;
    /**
     * Stays empty unless a lamp is found. It keeps the name as loaded while nameEdit changes.
     */
    private String originalName = "";

    // ==================== 静态访问方法 ====================

    public static EditText getNameEdit(RQ_LampEdit activity) {
        return activity.nameEdit;
    }

    public static CheckBox getUseCheckBox(RQ_LampEdit activity) {
        return activity.useCheckBox;
    }

    public static GroupDatabase getLampDb(RQ_LampEdit activity) {
        return activity.lampDb;
    }

    public static LampInfo getLamp(RQ_LampEdit activity) {
        return activity.lamp;
    }

    public static String getOriginalName(RQ_LampEdit activity) {
        return activity.originalName;
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lampedit);

        // 初始化 UI 组件
        titleText = (TextView) findViewById(R.id.tvTop);
        saveButton = (Button) findViewById(R.id.btn_lampedit_use);
        deleteButton = (Button) findViewById(R.id.btn_lampedit_del);
        cancelButton = (Button) findViewById(R.id.btn_lampedit_cancel);
        nameEdit = (EditText) findViewById(R.id.et_lampedit_name);
        useCheckBox = (CheckBox) findViewById(R.id.cb_lampedit_use);

        titleText.setText(R.string.title_lampedit);

        // 获取场景和灯光索引
        Bundle extras = getIntent().getExtras();
        // SCENE_INDEX defaults to -1 when absent. A missing LAMP_INDEX reads as 0.
        sceneIndex = extras.getInt("SCENE_INDEX", -1);
        lampIndex = extras.getInt("LAMP_INDEX");

        // 查询数据库获取当前灯光信息
        lampDb = new GroupDatabase(this);
        // The lamp index is passed before the scene index, and only the first matching row is
        // used.
        List<LampInfo> sceneLamps = lampDb.getSceneLamps(lampIndex, sceneIndex);
        lamp = sceneLamps.isEmpty() ? null : sceneLamps.get(0);

        // 参数校验
        if (lamp == null) {
            AppState.showToast(this, R.string.toast_para_error);
            // Returning here skips filling the fields and attaching the listeners.
            MainActivity.goBack();
            return;
        }

        // 刷新界面
        nameEdit.setText(lamp.name);
        // Keeping the loaded name lets listeners compare it against the edited text through
        // getOriginalName.
        originalName = lamp.name;
        // The box is checked only when isUsed equals exactly 1. Any other value leaves it unchecked.
        useCheckBox.setChecked(lamp.isUsed == 1);

        // 注册按钮事件
        saveButton.setOnClickListener(new EditSaveClickListener(this));
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        cancelButton.setOnClickListener(new FinishClickListener(this));
    }
}
