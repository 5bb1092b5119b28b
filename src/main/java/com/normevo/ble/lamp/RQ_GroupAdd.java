/*
 * Screen for creating a group or editing an existing one; the mode depends on whether the starting
 * Intent has extras. In edit mode it finds the group whose id equals GROUP_INDEX in
 * AppState.groups, shows that group's name and common flag, and hides the icon wheel. In add mode
 * it fills the wheel from the array_group names and array_groupicon drawables and starts on the
 * first entry. The save and cancel listeners are given this activity and read or replace editMode,
 * the fields, the group and the store through the static accessors.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.AppState;
import app.lamp.ui.Group;
import app.lamp.ui.GroupAddCancelListener;
import app.lamp.ui.GroupAddSaveListener;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.GroupIconWheelAdapter;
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

import java.util.List;

/**
 * @class_name   RQ_GroupAdd.java
 * @class_path   com.normevo.ble.lamp
 * @description  新建/修改库
 */
public class RQ_GroupAdd extends Activity 
{
	/**
	 * 灯库名称
	 */
	private EditText nameEdit;
	
	/**
	 * 灯库图标
	 */
	private ImageView iconView;
	
	/**
	 * 保存按钮
	 */
	private Button okButton;
	
	/**
	 * 取消按钮
	 */
	private Button cancelButton;
	
	/**
	 * 选中提示
	 */
	private TextView infoText;
	
	/**
	 * 当前是否为编辑模式
	 */
	private int editMode = 0;
	
	/**
	 * 机身灯库复选框
	 */
	private CheckBox commonCheckBox;
	
	/**
	 * 图标滚轮容器
	 */
	private WheelView wheel;
		
	/**
	 * 灯库数据库
	 */
	private GroupDatabase groupStore;
	
	/**
	 * 当前修改的灯库
	 */
	private Group group;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(View.inflate(this, R.layout.activity_groupadd, null));
        
        TextView titleText = (TextView)findViewById(R.id.tvTop);
        wheel = (WheelView) findViewById(R.id.wheel_group);
        nameEdit = (EditText) findViewById(R.id.et_groupadd_name);
        iconView = (ImageView) findViewById(R.id.img_groupadd_icon);
        okButton = (Button) findViewById(R.id.btn_groupadd_ok);
        cancelButton = (Button) findViewById(R.id.btn_groupadd_cancel);
        commonCheckBox = (CheckBox)findViewById(R.id.cb_groupadd_common);
        
        // Any non-null extras, even without GROUP_INDEX, lead into the edit branch.
        Bundle bundle = getIntent().getExtras();
        if(bundle !=null)
        {
        	// A missing GROUP_INDEX gives 0, which the check below rejects.
        	int index = bundle.getInt("GROUP_INDEX",0);
        	// Index 0 is rejected: a toast is shown, MainActivity is started and this screen
        	// closes. The return skips the listener setup at the end of onCreate.
        	if(index == 0)
        	{
        		AppState.showToast(this, R.string.toast_para_error);
        		startActivity(new Intent(this, MainActivity.class));
        		finish();
        		return;
        	}
        	// 1 marks edit mode; a new group keeps the default 0.
        	editMode = 1;
        	
        	titleText.setText(R.string.title_groupmodify);
        	// infoText is looked up only here, so it stays null in add mode.
        	infoText = (TextView)findViewById(R.id.tv_groupadd_info);
        	commonCheckBox.setVisibility(View.VISIBLE);
        	infoText.setVisibility(View.GONE);
        	wheel.setVisibility(View.GONE);
        	
        	List<Group> groups = AppState.groups;
        	// Linear search by id; the first match wins.
        	for(Group g : groups)
        	{
        		if(g.id == index)
        		{
        			group = g;
        			break;
        		}
        	}
        	
        	nameEdit.setText(group.name);
        	// common is stored as an int: 1 checks the box and any other value leaves it
        	// unchecked.
        	boolean isChecked = group.common == 1;
        	commonCheckBox.setChecked(isChecked);
        }
        else
        {
        	titleText.setText(R.string.title_groupadd);
        	String[] arrGroupName = getResources().getStringArray(R.array.array_group);
            // Names and icons are read at the same index, so entry i of each array describes the
            // same wheel choice.
            TypedArray resIds = getResources().obtainTypedArray(R.array.array_groupicon);
            
            wheel.setAdapter(new StringWheelAdapter(arrGroupName, (byte) 0));
            wheel.addChangingListener(new GroupIconWheelAdapter(this, arrGroupName, resIds));
            
            // The wheel position, name field and icon are set directly so the screen matches entry
            // 0 before any wheel change.
            wheel.setCurrentItem(0);
            nameEdit.setText(arrGroupName[0]);
            iconView.setImageDrawable(resIds.getDrawable(0));
        }
        
        // Reached in add mode and in edit mode with a non-zero index.
        okButton.setOnClickListener(new GroupAddSaveListener(this));
        cancelButton.setOnClickListener(new GroupAddCancelListener(this));
	}

	public static WheelView getWheel(RQ_GroupAdd that) {
		return that.wheel;
	}

	public static EditText getNameEdit(RQ_GroupAdd that) {
		return that.nameEdit;
	}

	public static ImageView getIconView(RQ_GroupAdd that) {
		return that.iconView;
	}
	public static CheckBox getCommonCheckBox(RQ_GroupAdd that) {
		return that.commonCheckBox;
	}

	/**
	 * 0 for a new group and 1 when editing.
	 */
	public static int getEditMode(RQ_GroupAdd that) {
		return that.editMode;
	}

	public static void setGroupStore(RQ_GroupAdd that, GroupDatabase groupStore) {
		that.groupStore = groupStore;
	}

	public static GroupDatabase getGroupStore(RQ_GroupAdd that) {
		return that.groupStore;
	}

	public static void setGroup(RQ_GroupAdd that, Group group) {
		that.group = group;
	}

	public static Group getGroup(RQ_GroupAdd that) {
		return that.group;
	}
}
