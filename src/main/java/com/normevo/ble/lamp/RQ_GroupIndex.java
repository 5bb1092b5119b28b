/*
 * Shows the groups as a grid, binds RQBLEService and registers a receiver for
 * MainActivity.buildActionFilter(). The grid's list copies AppState.groups, refreshes each group's
 * lampCount from GroupDatabase, and adds a trailing Group with id -1. The grid, help icon, service
 * connection and receiver each use a listener class that is given this fragment and reaches the
 * pending group and intent, the list, the BLE service and the connection through the static
 * accessors. onDestroyView removes the receiver and, when bleService is set, unbinds the service.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.AppState;
import app.lamp.ui.Group;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.GroupGridAdapter;
import app.lamp.ui.GroupIndexAddListener;
import app.lamp.ui.GroupIndexScreenReceiver;
import app.lamp.ui.GroupIndexServiceConnection;
import app.lamp.ui.GroupItemClickListener;
import app.lamp.ui.GroupItemLongClickListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.ArrayList;
import java.util.List;

/***
 * @class_name   RQ_GroupIndex.java
 * @class_path   com.normevo.ble.lamp
 * @description  库首页面
 */
public class RQ_GroupIndex extends Fragment
{
  /***
   * 顶部标题栏
   */
  private TextView titleText;
  
  /***
   * 帮助图标
   */
  private ImageView helpIcon;
  
  /***
   * 库列表
   */
  private List groups;
  
  /***
   * 灯库适配器
   */
  private GroupGridAdapter adapter;
  
  /**
   * 灯库网格
   */
  private GridView gridView;
  
 /** 
  *  当前执行操作的灯库
  */
  private Group pendingGroup;
  
  /**
   * Set and read only through setPendingIntent and getPendingIntent.
   */
  private Intent pendingIntent;
  
  /***
   * 连接蓝牙服务到主界面
   */
  private RQBLEService bleService;
    
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
	  View view = inflater.inflate(R.layout.activity_groupindex, container, false);
	  
	  // If any step throws, the trace is printed and the view is still returned, possibly without
	  // its adapter or listeners.
	  try
	  {
		  titleText = (TextView)view .findViewById(R.id.tvTop);

		  titleText.setText(R.string.title_lamplibs);
	      gridView = (GridView)view .findViewById(R.id.grid_LampLibGroup);
	      helpIcon = (ImageView)view .findViewById(R.id.iv_guoupindex_help);
	     
	      //绑定蓝牙服务并注册广播接收器
		  bindServiceAndRegister();
	      
	      // The store is always created here, because lamp counts are recomputed even when the
	      // list is already loaded.
	      GroupDatabase store = new GroupDatabase(getActivity());
		  
		  if(AppState.groups == null)
		  {
			  AppState.groups = store.getGroups(); 
		  }
		  
		  List<Group> groupList = AppState.groups;
		  for(Group g : groupList)
		  {
			  // This writes lampCount into the shared Group objects held by AppState.groups.
			  g.lampCount = store.countPairLamps(g.id);
		  }
		  
		  // A separate list keeps the trailing extra item out of AppState.groups.
		  groups = new ArrayList();
		  for(Group g : groupList)
		  {
			  groups.add(g);
		  }
		            
		  Group group = new Group();
		  // An id of -1 marks it apart from real groups. With 3 groups the grid has 4 cells, and
		  // the extra item is at position 3.
		  group.id = -1;// 列表末尾的附加项
		  groups.add(group);
	      
		  adapter = new GroupGridAdapter(getActivity(),groups);
		  gridView.setAdapter(adapter);
		  
		  // Each listener is given this fragment.
		  gridView.setOnItemClickListener(new GroupItemClickListener(this));
		  gridView.setOnItemLongClickListener(new GroupItemLongClickListener(this));
		  helpIcon.setOnClickListener(new GroupIndexAddListener(this));
	
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }
      
      return view;
  }
  
  @Override
  public final void onResume()
  {
      super.onResume();
  }

  @Override
  public final void onDestroyView()
  {
      // The receiver is unregistered from the activity it was registered on.
      super.onDestroyView();
      // 注销广播接收器
      getActivity().unregisterReceiver(receiver);
      // A screen-off has already unbound the service and cleared bleService.
      if(bleService != null)
      {
    	  // Unbinds through the application context, the same context that bound the service.
    	  getActivity().getApplicationContext().unbindService(serviceConnection);
      }
  }
  
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      super.onActivityResult(requestCode, resultCode, data); 

      switch(requestCode) 
      { 
          case 1:
              if(resultCode == Activity.RESULT_OK)
              {
                  // 刷新组
                  GroupDatabase store = new GroupDatabase(getActivity());
                  
                  // Unlike onCreateView, this always reloads from the database and then replaces
                  // AppState.groups with the new list.
                  List<Group> groupList = store.getGroups(); 
                  
                  for(Group g : groupList)
                  {
                	  g.lampCount = store.countPairLamps(g.id);
                  }
                  AppState.groups = groupList;
                  
                  groups = new ArrayList();
                  for(Group g : groupList)
                  {
                	  groups.add(g);
                  }
                  
                  Group group = new Group();
                  group.id = -1;// 列表末尾的附加项
                  groups.add(group);
                  
        	      adapter = new GroupGridAdapter(getActivity(),groups);
        	      gridView.setAdapter(adapter);
              }
          break;
      }
  }  
  
  /**
   * 连接服务
   */
  private ServiceConnection serviceConnection = new GroupIndexServiceConnection(this); 
	
  /***
   * 绑定蓝牙服务并注册广播接收器
   */
  public static void reconnectService(RQ_GroupIndex index) {
	  // Runs the same bind-and-register sequence as view creation.
	  index.bindServiceAndRegister();
  }

  private void bindServiceAndRegister()
  {
	  // 启动并绑定Service
	  Intent bleIntent = new Intent(getActivity(), RQBLEService.class);
	  // BIND_AUTO_CREATE creates the service if it is not running. Binding and unbinding must use
	  // the same context, so both use the application context.
	  getActivity().getApplicationContext().bindService(bleIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	  
	  // 注册广播接收器
	  getActivity().registerReceiver(receiver, MainActivity.buildActionFilter());
  }

  public static Intent getPendingIntent(RQ_GroupIndex that) {
	  return that.pendingIntent;
  }

  /***
   * 广播接收器
   */
  private final BroadcastReceiver receiver = new GroupIndexScreenReceiver(this); 

  public static void setPendingGroup(RQ_GroupIndex that, Group pendingGroup) {
	  that.pendingGroup = pendingGroup;
  }

  public static Group getPendingGroup(RQ_GroupIndex that) {
	  return that.pendingGroup;
  }

  public static List getGroups(RQ_GroupIndex that) {
	  return that.groups;
  }

  public static void setPendingIntent(RQ_GroupIndex that, Intent pendingIntent) {
	  that.pendingIntent = pendingIntent;
  }

  public static RQBLEService getBleService(RQ_GroupIndex that) {
	  return that.bleService;
  }

  public static void setBleService(RQ_GroupIndex that, RQBLEService bleService) {
	  that.bleService = bleService;
  }

public static ServiceConnection getServiceConnection(RQ_GroupIndex that) {
	// The same connection object is used for both binding and unbinding.
	return that.serviceConnection;
}
    
}
