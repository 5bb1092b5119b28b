/*
 * Lists the groups in AppState.groups in a ListView through GroupEditAdapter, loading them from
 * GroupDatabase only when the shared list is still null. An empty list shows a notice. While the
 * view exists it receives groupdel and groupmodify broadcasts through GroupEditReceiver, which is
 * given this fragment and uses the static accessors for the adapter, the notice, the selected
 * group and the store. A result with request code 1 and RESULT_OK reloads the list from the
 * database.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.AppState;
import app.lamp.ui.Group;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.GroupEditAdapter;
import app.lamp.ui.GroupEditBackListener;
import app.lamp.ui.GroupEditReceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

/**
 * @class_name   RQ_GroupEdit.java
 * @class_path   com.normevo.ble.lamp
 * @description  查看、编辑灯库
 */
public class RQ_GroupEdit extends Fragment
{
	
	/**
	 * 灯库列表
	 */
	private ListView groupList;
	
	/**
	 * 灯库适配器
	 */
	private GroupEditAdapter adapter;
	
	/**
	 * 灯库数据库
	 */
	private GroupDatabase groupStore;
	
	/**
	 * 选中的灯库
	 */
	private Group selectedGroup;
	
	/**
	 * 上一步操作索引
	 */
	public int pendingPosition = -1;
	
	/**
	 * 提示信息
	 */
	private TextView emptyText;
	
	/**
	 * 是否发生操作
	 */
	public boolean changed = false;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.activity_groupedit, container, false);
		
		TextView titleText = (TextView)view.findViewById(R.id.tvTop);
		ImageButton backButton = (ImageButton) view.findViewById(R.id.ibtn_Index);
		titleText.setText(R.string.title_groupedit);
		groupList = (ListView)view.findViewById(R.id.list_groupedit);
		emptyText = (TextView)view.findViewById(R.id.tv_edit_noinfo);
		
		// The store is created only on this path, so getGroupStore returns null until
		// onActivityResult or setGroupStore assigns it.
		if(AppState.groups == null)
		{
			groupStore = new GroupDatabase(getActivity());
			AppState.groups = groupStore.getGroups();
		}
		adapter = new GroupEditAdapter(getActivity(),AppState.groups);
		groupList.setAdapter(adapter);
		
		// The notice is only ever made visible here; nothing in this class hides it again.
		if(AppState.groups.size() == 0)
			emptyText.setVisibility(View.VISIBLE);
		
		// 注册广播
		IntentFilter filter = new IntentFilter();
		// These two action strings must match what the broadcasting screens send.
		filter.addAction("com.normevo.ble.lamp.groupdel");
		filter.addAction("com.normevo.ble.lamp.groupmodify");
		// This registration is paired with the unregisterReceiver call in onDestroyView().
		view.getContext().registerReceiver(groupReceiver, filter);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new GroupEditBackListener(this));
		
		return view;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data); 

	    switch(requestCode) 
	    { 
	        // Only request code 1 with RESULT_OK acts; any other code or result is ignored.
	        case 1:
	            if(resultCode == Activity.RESULT_OK)
	            {
	            	// A new adapter is built because AppState.groups now refers to a freshly
	            	// loaded list, not the one the old adapter holds.
	            	groupStore = new GroupDatabase(getActivity());
					AppState.groups = groupStore.getGroups();
					adapter = new GroupEditAdapter(getActivity(),AppState.groups);
					groupList.setAdapter(adapter);
	            }
	        break;
	    }
	}	
	
    /**
     * 反注册广播接收器
     */
    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        
        // Unregisters the same final receiver object that onCreateView registered.
        getView().getContext().unregisterReceiver(groupReceiver);
    }
    
    /**
     * 广播接收器，接收编辑页面广播
     */
    private final BroadcastReceiver groupReceiver = new GroupEditReceiver(this);

	public static GroupEditAdapter getAdapter(RQ_GroupEdit that) {
		return that.adapter;
	}

	public static TextView getEmptyText(RQ_GroupEdit that) {
		return that.emptyText;
	}

	public static Group getSelectedGroup(RQ_GroupEdit that) {
		return that.selectedGroup;
	}

	public static void setSelectedGroup(RQ_GroupEdit that, Group selectedGroup) {
		that.selectedGroup = selectedGroup;
	}

	public static void setGroupStore(RQ_GroupEdit that, GroupDatabase groupStore) {
		that.groupStore = groupStore;
	}

	public static GroupDatabase getGroupStore(RQ_GroupEdit that) {
		return that.groupStore;
	}
}
