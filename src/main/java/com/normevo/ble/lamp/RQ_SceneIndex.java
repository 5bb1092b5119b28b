/*
 * Shows one scene of a lamp group and drives that scene's Bluetooth LE lamps. The screen holds a
 * horizontal strip of the group's scenes and a grid of the scene's lamps. Scenes and lamps are
 * loaded from GroupDatabase into AppState. The fragment then scans for lamps and connects them one
 * at a time through the bound RQBLEService. It writes a command frame to each connected lamp in
 * use, reads the frame back, and resends it on mismatch up to three times. The listener, receiver,
 * scan-callback and task objects are each built with this fragment, and the public static methods
 * expose its private state and steps to them. Those methods share one set of flags and counters
 * with the instance methods, and Handler timers bound the connect, scan and info waits.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.AllDevicesNotFoundTask;
import app.lamp.ui.BleScanner;
import app.lamp.ui.SelectLampTask;
import app.lamp.ui.DismissDialogTask;
import app.lamp.ui.Group;
import app.lamp.ui.LampBroadcastReceiver5;
import app.lamp.ui.LampInfo;
import app.lamp.ui.SendSceneCommandTask;
import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LegacyScanCallback;
import app.lamp.ui.MainClickListener;
import app.lamp.ui.ModernScanCallback;
import app.lamp.ui.RefreshSceneTask;
import app.lamp.ui.ResetSceneTask;
import app.lamp.ui.ScanListener;
import app.lamp.ui.ScanNextLampTask;
import app.lamp.ui.Scene;
import app.lamp.ui.SceneIndexConnection;
import app.lamp.ui.SceneItemClickListener;
import app.lamp.ui.SceneItemClickListener2;
import app.lamp.ui.SceneItemLongClickListener;
import app.lamp.ui.SceneItemLongClickListener2;
import app.lamp.ui.SceneLampAdapter;
import app.lamp.ui.SceneListAdapter;
import app.lamp.ui.SceneRefreshListener;
import app.lamp.ui.SceneToggleListener;
import app.lamp.ui.SendSceneDataTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.normevo.ble.lamp.sys.RQBLEService;
import com.normevo.ble.lamp.view.HorizontalListView;
import com.normevo.ble.lamp.view.SwitchButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment built with an arguments Bundle holding GROUP_INDEX, SCENE_INDEX and OP_TYPE. Lamp state
 * 80 marks a connected lamp and 7 a lamp seen in a scan.
 */
public class RQ_SceneIndex extends Fragment
{
    /**
     * Id of the shown scene, not a position in scenes. It stays -1 until loadGroupScenes takes the
     * first scene's id.
     */
    private int sceneIndex = -1;
    /**
     * Group id from the arguments, default 0. It is matched against Group.id to find groupName.
     */
    private int groupIndex;
    private int opType;
    /**
     * Filled by loadGroupScenes from the matching group. If it is still empty after that search,
     * the arguments are reported as wrong.
     */
    private String groupName = "";
    /**
     * Lamp that the connect, write and read callbacks are working on. Each callback sets it before
     * acting, mostly by looking up the event's MAC address.
     */
    public LampInfo currentLamp = null;
    private ImageButton backButton;
    private TextView titleView;
    private Intent returnIntent;
    private SwitchButton switchButton;
    private SceneListAdapter listAdapter;
    private SceneLampAdapter gridAdapter;
    private HorizontalListView sceneListView;
    private PullToRefreshGridView lampGridView;
    /**
     * The group's scenes in database order, followed by one placeholder Scene with id -1.
     */
    private List scenes;
    /**
     * Backing list of the grid adapter. Depending on the lamp count it is a copy or AppState.lamps
     * itself, as set in reloadLamps.
     */
    private List lampList;
    private GroupDatabase sceneStore;
    private Scene currentScene;
    private LampInfo selectedLamp;
    private RQBLEService bleService;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanner bleScanner;
    private boolean scanning = false;
    private boolean timeoutActive = false;
    private boolean infoPending = false;
    private int lastIndex = -1;
    private int connectedCount = 0;
    private int currentPosition = 0;
    private int foundCount = 0;
    private int lampCount = 0;
    /**
     * Counts write and read events in group mode against minOnlineCount, and during a loop pass
     * against the size of connectedAddresses. Several paths reset it to 0.
     */
    private int eventCounter = 0;
    private int inUseCount = 0;
    /**
     * Set by tallyLamps to the smaller of the in-use and connected counts.
     */
    private int minOnlineCount = 0;
    /**
     * The five Handler/Runnable pairs below are set and cleared together. A null handler means
     * nothing of that kind is posted from here.
     */
    private Handler timeoutHandler = null;
    private Runnable timeoutRunnable = null;
    private Handler stepHandler = null;
    private Runnable stepRunnable = null;
    private Handler scanTimeoutHandler = null;
    private Runnable scanTimeoutRunnable = null;
    private Handler connectHandler = null;
    private Runnable connectRunnable = null;
    private Handler infoHandler = null;
    private Runnable infoRunnable = null;
    private boolean connectPending = false;
    private boolean stopRequested = false;
    private boolean sendingScene = false;
    private boolean paused = false;
    private boolean lampRemovalPending = false;
    private boolean reconnectPending = false;
    private boolean changingScene = false;
    private boolean finished = false;
    private boolean groupRecount = false;
    private boolean dialogSuppressed = false;
    private boolean overrideActive = false;
    private ProgressDialog connectDialog = null;
    /**
     * MACs of connected lamps with colorType 1, each added once by tallyLamps. The list is cleared
     * when the lamps are reloaded.
     */
    private List connectedAddresses = new ArrayList();
    private int readyLampCount = 0;
    /**
     * Scan starts since the last reset. toggleScan(true) starts a scan only while this is 0.
     */
    private int scanAttempts = 0;
    private boolean restartScan = false;
    private boolean loopPending = false;
    private boolean finalPass = false;
    private boolean groupMode = false;
    /**
     * Scratch buffers for colour program frames built in applyLampState. rgbData is then copied
     * into the lamp's lastData.
     */
    private byte[] rgbData;
    private byte[] brightnessData;
    private boolean resendPending = false;
    private boolean skipNext = false;
    private byte[] responseData;
    /**
     * Five-byte buffer handed out by getStatusBuffer. This class does not write to it.
     */
    private byte[] statusBuffer = new byte[5];
    private int doneCount = 0;
    private int targetCount = 0;
    /**
     * Readback resend counter for the whole fragment, separate from LampInfo.retryCount. It is
     * shared by all lamps and reset to 0 after each matching reply or after giving up at 3.
     */
    private int retryCount = 0;
    private int idleCounter = 0;
    private long lastTimestamp = 0;
    /**
     * Static, so the value is shared by every instance of this fragment and by the other classes
     * that read it.
     */
    public static boolean sceneRunning = false;

    /**
     * Each callback object below is created with this fragment when the fragment is constructed.
     */
    private ServiceConnection serviceConnection = new SceneIndexConnection(this);

    private final BroadcastReceiver bluetoothReceiver = new LampBroadcastReceiver5(this);

    private BluetoothAdapter.LeScanCallback leScanCallback = new LegacyScanCallback(this);

    private ScanListener scanResultListener = new ModernScanCallback(this);

    /**
     * The static methods from here give outside classes direct access to private fields. The
     * setters store the value as given, with no checks.
     */
    public static void setBleService(RQ_SceneIndex index, RQBLEService service) {
        index.bleService = service;
    }

    public static RQBLEService getBleService(RQ_SceneIndex index) {
        return index.bleService;
    }

    public static TextView getTitleView(RQ_SceneIndex index) {
        return index.titleView;
    }

    public static int getSceneIndex(RQ_SceneIndex index) {
        return index.sceneIndex;
    }

    public static void setSceneIndex(RQ_SceneIndex index, int sceneIndex) {
        index.sceneIndex = sceneIndex;
    }

    public static int getGroupIndex(RQ_SceneIndex index) {
        return index.groupIndex;
    }

    public static String getGroupName(RQ_SceneIndex index) {
        return index.groupName;
    }

    public static SwitchButton getSwitchButton(RQ_SceneIndex index) {
        return index.switchButton;
    }

    public static Intent getReturnIntent(RQ_SceneIndex index) {
        return index.returnIntent;
    }

    public static void setReturnIntent(RQ_SceneIndex index, Intent intent) {
        index.returnIntent = intent;
    }

    public static SceneListAdapter getListAdapter(RQ_SceneIndex index) {
        return index.listAdapter;
    }

    public static SceneLampAdapter getGridAdapter(RQ_SceneIndex index) {
        return index.gridAdapter;
    }

    public static List getScenes(RQ_SceneIndex index) {
        return index.scenes;
    }

    public static List getLampList(RQ_SceneIndex index) {
        return index.lampList;
    }

    public static PullToRefreshGridView getLampGridView(RQ_SceneIndex index) {
        return index.lampGridView;
    }

    public static void setCurrentScene(RQ_SceneIndex index, Scene scene) {
        index.currentScene = scene;
    }

    public static Scene getCurrentScene(RQ_SceneIndex index) {
        return index.currentScene;
    }

    public static LampInfo getSelectedLamp(RQ_SceneIndex index) {
        return index.selectedLamp;
    }

    public static void setSelectedLamp(RQ_SceneIndex index, LampInfo lamp) {
        index.selectedLamp = lamp;
    }

    /**
     * Sets only the flag and posts no timer. While it is set, startTimeout does nothing, because
     * startTimeout requires timeoutActive to be false.
     */
    public static void markTimeoutActive(RQ_SceneIndex index) {
        index.timeoutActive = true;
    }

    public static boolean isTimeoutActive(RQ_SceneIndex index) {
        return index.timeoutActive;
    }

    public static boolean isScanning(RQ_SceneIndex index) {
        return index.scanning;
    }

    public static int getFoundCount(RQ_SceneIndex index) {
        return index.foundCount;
    }

    public static void setCurrentPosition(RQ_SceneIndex index, int position) {
        index.currentPosition = position;
    }

    public static void resetConnectedCount(RQ_SceneIndex index) {
        index.connectedCount = 0;
    }

    public static int getConnectedCount(RQ_SceneIndex index) {
        return index.connectedCount;
    }

    public static void resetEventCounter(RQ_SceneIndex index) {
        index.eventCounter = 0;
    }

    public static int getLampCount(RQ_SceneIndex index) {
        return index.lampCount;
    }

    public static Handler getConnectHandler(RQ_SceneIndex index) {
        return index.connectHandler;
    }

    /**
     * Drops the reference only. A runnable already posted on that handler still runs unless it was
     * removed first.
     */
    public static void clearConnectHandler(RQ_SceneIndex index) {
        index.connectHandler = null;
    }

    public static Runnable getConnectRunnable(RQ_SceneIndex index) {
        return index.connectRunnable;
    }

    public static void clearConnectRunnable(RQ_SceneIndex index) {
        index.connectRunnable = null;
    }

    public static boolean isSendingScene(RQ_SceneIndex index) {
        return index.sendingScene;
    }

    public static void setConnectPending(RQ_SceneIndex index, boolean connectPending) {
        index.connectPending = connectPending;
    }

    public static void setStopRequested(RQ_SceneIndex index, boolean stopRequested) {
        index.stopRequested = stopRequested;
    }

    public static void markPaused(RQ_SceneIndex index) {
        index.paused = true;
    }

    public static boolean isLampRemovalPending(RQ_SceneIndex index) {
        return index.lampRemovalPending;
    }

    public static void clearLampRemovalPending(RQ_SceneIndex index) {
        index.lampRemovalPending = false;
    }

    public static boolean isPaused(RQ_SceneIndex index) {
        return index.paused;
    }

    public static void markReconnectPending(RQ_SceneIndex index) {
        index.reconnectPending = true;
    }

    public static boolean isChangingScene(RQ_SceneIndex index) {
        return index.changingScene;
    }

    public static void setChangingScene(RQ_SceneIndex index, boolean changingScene) {
        index.changingScene = changingScene;
    }

    public static void markGroupRecount(RQ_SceneIndex index) {
        index.groupRecount = true;
    }

    public static void setFinished(RQ_SceneIndex index, boolean finished) {
        index.finished = finished;
    }

    public static boolean isFinished(RQ_SceneIndex index) {
        return index.finished;
    }

    public static boolean isOverrideActive(RQ_SceneIndex index) {
        return index.overrideActive;
    }

    public static void markDialogSuppressed(RQ_SceneIndex index) {
        index.dialogSuppressed = true;
    }

    public static void setOverrideActive(RQ_SceneIndex index, boolean overrideActive) {
        index.overrideActive = overrideActive;
    }

    public static ProgressDialog getConnectDialog(RQ_SceneIndex index) {
        return index.connectDialog;
    }

    public static void clearConnectDialog(RQ_SceneIndex index) {
        index.connectDialog = null;
    }

    /**
     * Returns the field itself, so changes made by the caller show up here.
     */
    public static List getConnectedAddresses(RQ_SceneIndex index) {
        return index.connectedAddresses;
    }

    public static void resetScanAttempts(RQ_SceneIndex index) {
        index.scanAttempts = 0;
    }

    public static int getReadyLampCount(RQ_SceneIndex index) {
        return index.readyLampCount;
    }

    public static void markFinalPass(RQ_SceneIndex index) {
        index.finalPass = true;
    }

    public static void markLoopPending(RQ_SceneIndex index) {
        index.loopPending = true;
    }

    public static void setRestartScan(RQ_SceneIndex index, boolean restartScan) {
        index.restartScan = restartScan;
    }

    public static boolean isRestartScan(RQ_SceneIndex index) {
        return index.restartScan;
    }

    public static void markSkipNext(RQ_SceneIndex index) {
        index.skipNext = true;
    }

    public static void setGroupMode(RQ_SceneIndex index, boolean groupMode) {
        index.groupMode = groupMode;
    }

    public static byte[] getStatusBuffer(RQ_SceneIndex index) {
        return index.statusBuffer;
    }

    public static void resetDoneCount(RQ_SceneIndex index) {
        index.doneCount = 0;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain every view id looked up below, or the casts and setters fail.
        View view = inflater.inflate(R.layout.activity_sceneindex, container, false);

        //获得本地蓝牙适配器
        bluetoothManager = (BluetoothManager)view.getContext().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();
        // From Lollipop on, scans go through BleScanner and scanResultListener. Older releases use
        // BluetoothAdapter.startLeScan with leScanCallback, as chosen again in toggleScan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = new BleScanner(getActivity());
            //判断是否支持蓝牙搜索
            if (!bleScanner.initialize()) {
                MainActivity.goBack();
            }
            //获得设备搜索的回调
            bleScanner.setScanListener(scanResultListener);
        }
        // getArguments() must not be null here. A SCENE_INDEX of -1 lets loadGroupScenes pick the
        // first scene of the group.
        groupIndex = getArguments().getInt("GROUP_INDEX",0);
        sceneIndex = getArguments().getInt("SCENE_INDEX",-1);
        opType = getArguments().getInt("OP_TYPE");

        titleView = (TextView)view.findViewById(R.id.tvTop);
        backButton = (ImageButton)view.findViewById(R.id.ibtn_sceneindex_back);
        switchButton = (SwitchButton)view.findViewById(R.id.sb_sceneindex);
        sceneListView = (HorizontalListView)view.findViewById(R.id.list_sceneindex);
        lampGridView = (PullToRefreshGridView)view.findViewById(R.id.grid_scenelamps);
        // The switch starts in the on position, before any lamp state is known.
        switchButton.setChecked(true);
        paused = false;

        Intent intent = new Intent(getActivity(), RQBLEService.class);
        // The binding uses the application context. unbindService in onDestroyView must use that
        // same context for the pair to match.
        getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Registered here and unregistered in onDestroyView(); the two calls must stay paired.
        getActivity().registerReceiver(bluetoothReceiver, MainActivity.buildActionFilter());
        paused = false;

        // The scene strip and the lamp grid each get their own click and long-click listeners, all
        // bound to this fragment.
        sceneListView.setOnItemClickListener(new SceneItemClickListener2(this));
        sceneListView.setOnItemLongClickListener(new SceneItemLongClickListener2(this));

        backButton.setOnClickListener(new MainClickListener(this));

        switchButton.setOnChangedListener(new SceneToggleListener(this) );

        lampGridView.setOnRefreshListener(new SceneRefreshListener(this));

        lampGridView.setOnItemClickListener(new SceneItemClickListener(this));
        lampGridView.setOnItemLongClickListener(new SceneItemLongClickListener(this));

        return view;

    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // The reconnect flag arms the 5 s connect timeout only when fewer GATT connections are
        // open than there are scene lamps and no timeout is running.
        if (!timeoutActive && reconnectPending && RQBLEService.gatts != null)
        {
            if (RQBLEService.gatts.size() < AppState.lamps.size())
                startTimeout();
        }
        // The flag is cleared on every resume, whether or not the timeout was started.
        reconnectPending = false;
    }

    @Override
    public final void onStop()
    {
        super.onStop();

        // The connect timeout and any scan are stopped when the fragment leaves the screen, so
        // neither keeps running in the background.
        if (timeoutActive)
            stopTimeout();

        if (scanning)
            toggleScan(false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Setting paused makes every later toggleScan(true) return at once.
        paused = true;
        // On a pending group return without a stop request, GATT connections are closed for every
        // lamp whose state is not 80.
        if (MainActivity.pendingGroupReturn&&!stopRequested&&bleService!=null)
        {
            for(LampInfo info:AppState.lamps)
                if (info.state!= 80)
                    bleService.closeDevice(info.mac);
        }
        // Undoes the registration and binding made in onCreateView. Calling this without them
        // having run would throw.
        getActivity().unregisterReceiver(bluetoothReceiver);
        getActivity().getApplicationContext().unbindService(serviceConnection);

    }

    //加载分组场景
    public static void loadGroupScenes(RQ_SceneIndex index)
    {
        // Finds the group name by id. The first match wins.
        for(Group g:AppState.groups)
        {
            if (g.id==index.groupIndex)
            {
                index.groupName = g.name;
                break;
            }
        }
        if (!index.groupName.isEmpty())
        {
            //获取场景数据（滚动图标）
            index.sceneStore = new GroupDatabase(index.getActivity());
            // Replaces AppState.scenes with this group's scenes before the local list is built
            // from it.
            AppState.scenes = index.sceneStore.getScenes(index.groupIndex);
            index.scenes = new ArrayList();
            for (int i = 0; i < AppState.scenes.size(); i++) {
                index.scenes.add(AppState.scenes.get(i));
                // With no scene id given, the first scene's id is used, so the match below selects
                // that scene.
                if (i==0&&index.sceneIndex==-1) index.sceneIndex = ((Scene) index.scenes.get(0)).id;
                if (((Scene) index.scenes.get(i)).id==index.sceneIndex)
                {
                    index.currentScene = (Scene) index.scenes.get(i);
                    index.currentScene.selected = true;
                    // The title is built from the group name and the scene name. For example,
                    // group "Bedroom" and scene "Night" give "Bedroom(Night)".
                    index.titleView.setText(makeTitle(index.groupName,index.currentScene.name));
                }
            }
            // A placeholder scene with id -1 is always appended after the real scenes.
            Scene newScene = new Scene();
            newScene.id=-1;
            newScene.groupId=index.groupIndex;
            index.scenes.add(newScene);

            index.listAdapter = new SceneListAdapter(index.getActivity(),index.scenes);
            index.sceneListView.setAdapter(index.listAdapter);
            // reloadLamps reads sceneStore and sceneIndex, so it must run after both are set
            // above.
            index.reloadLamps();
            return;
        }
        // If no group matched, the user gets a parameter-error toast and MainActivity is started.
        AppState.showToast(index.getActivity(),R.string.toast_para_error);

        index.returnIntent =  new Intent(index.getActivity(),MainActivity.class);
        index.startActivity(index.returnIntent);
    }

    //刷新已连接状态
    private  void syncConnectedLamps()
    {
        // Each open GATT connection is matched to a scene lamp by MAC address. The match is marked
        // connected (80) both in AppState.lamps and in the grid list.
        if (RQBLEService.gatts.size()>0)
        {
            for (BluetoothGatt g:(List<BluetoothGatt>) RQBLEService.gatts)
                for (int i = 0; i < AppState.lamps.size(); i++) {
                    if (g.getDevice().getAddress().equals(AppState.lamps.get(i).mac)) {
                        // Index i is also valid in lampList. The copy keeps the order of
                        // AppState.lamps with the placeholder last, or it is the same list.
                        currentLamp = (LampInfo) lampList.get(i);
                        AppState.lamps.get(i).state = 80;
                        currentLamp.state = 80;
                        // Only lamps in use get a command. Each GATT stops its inner search at the
                        // first lamp with a matching MAC.
                        if(currentLamp.isUsed==1) {
                            // On return to a scene, the switch shows the scene's state, where
                            // state 2 means off. Lamps listed in selectedLampIds are driven by
                            // their own stored isOpen instead.
                            if (MainActivity.pendingSceneReturn) {
                                boolean scene_onOff = MainActivity.sceneSwitchState == 2 ? false : true;
                                switchButton.setChecked(scene_onOff);
                                //特殊房间时同步开关状态
                                for (int lampId : AppState.selectedLampIds) {
                                    if (lampId == currentLamp.lampId) {
                                        scene_onOff = currentLamp.isOpen == 0 ? false : true;
                                        break;
                                    }
                                }
                                // The return path uses batchMode false, so the switch state or the
                                // lamp's own isOpen decides on or off.
                                applyLampState(currentLamp, scene_onOff, false);
                                break;
                            }
                            // Outside a scene return, batch mode lets each lamp with a stored
                            // isOpen keep that state.
                            applyLampState(currentLamp, true, true);
                        }
                        break;
                    }
                }
        }

    }

    public static void reloadLamps(RQ_SceneIndex index) {
        index.reloadLamps();
    }

    //刷新界面
    private void reloadLamps() {
        //获取场景清单（场景内所有灯具）
        sceneRunning=true;
        doneCount=0;
        eventCounter=0;
        int initialRetryCount =0;
        // AppState.lamps is replaced here, so lampCount, the counters and connectedAddresses
        // are reset to match it.
        AppState.lamps = sceneStore.getSceneLamps(-1,sceneIndex);
        lampCount=AppState.lamps.size();
        connectedAddresses.clear();

        // Under six lamps, the grid gets a copy with a trailing placeholder (lampId -1) and every
        // retryCount reset to 0. With six or more, it shares AppState.lamps itself with no
        // placeholder.
        if (AppState.lamps.size() < 6) {
            lampList = new ArrayList();

            for (LampInfo lamp : AppState.lamps) {
                lamp.retryCount = initialRetryCount;
                lampList.add(lamp);
            }

            LampInfo addLamp = new LampInfo();
            addLamp.lampId = -1;
            lampList.add(addLamp);
        }
        else
            lampList = AppState.lamps;

        //关联列表适配器
        gridAdapter = new SceneLampAdapter(getActivity(),lampList);

        // groupMode and the connected-lamp sync run only when the scene has lamps. With none,
        // groupMode keeps its earlier value.
        if (lampCount>0) {
            groupMode=true;
            syncConnectedLamps();
        }
        // The adapter is set after the sync, so the grid first draws with the states the sync has
        // just marked.
        lampGridView.setAdapter(gridAdapter);
    }

    public static void showConnectDialog(RQ_SceneIndex index, boolean adaptive)
    {

        // Only one dialog is shown at a time, and a call while one is showing does nothing. The
        // timer is posted only if no connect handler is already waiting.
        if (index.connectDialog==null) {
            index.connectDialog = ProgressDialog.show(index.getActivity(), "",index.getResources().getString(R.string.dialog_conn), true, true);
            index.connectDialog.setCanceledOnTouchOutside(false);
            //防止重入导致悬念
            if (index.connectHandler == null) {
                index.connectHandler = new Handler();

                index.connectRunnable = new DismissDialogTask(index);


                // Adaptive mode waits 3 s. Otherwise the wait follows the number of lamps not yet
                // connected: 0 gives 0, 1 or 2 give 8 s, 3 or 4 give 12 s, 5 gives 15 s and 6
                // gives 18 s. Any other count keeps the default of 15 s. For example, 5 lamps with
                // 2 connected leave 3, so the wait is 12000 ms.
                int delay = 15000;
                if (adaptive) {
                    delay = 3000;
                } else {
                    switch ((index.lampCount - index.connectedCount)) {
                        case 0:
                            delay = 0;
                            break;
                        case 1:
                            delay = 8000;
                            break;
                        case 2:
                            delay = 8000;
                            break;
                        case 3:
                            delay = 12000;
                            break;
                        case 4:
                            delay = 12000;
                            break;
                        case 5:
                            delay = 15000;
                            break;
                        case 6:
                            delay = 18000;
                            break;
                    }
                }

                // DismissDialogTask runs after the delay unless checkSceneDone or cancelConnect
                // removes it first.
                index.connectHandler.postDelayed(index.connectRunnable, delay);
            }
        }
    }

    /**
     * Public wrapper so other classes can build titles the same way.
     */
    public static String formatTitle(String sceneName,String lampName)
    {
        return makeTitle(sceneName, lampName);
    }

    private static String makeTitle(String sceneName,String lampName)
    {
        // Names are cut to 8 characters with "..." added. A wide scene name is cut to 6 and a wide
        // lamp name to 4 when AppState.isWide is true. Example with isWide false: scene
        // "LivingRoomMain" and lamp "Desk" give "LivingRo...(Desk)".
        return (sceneName.length() > (AppState.isWide(sceneName)?6:8) ? (sceneName.substring(0,(AppState.isWide(sceneName)?6:8))+ "...") :sceneName) + "(" + (lampName.length() > (AppState.isWide(lampName)?4:8) ? (lampName.substring(0,(AppState.isWide(lampName)?4:8))+ "...") :lampName) + ")";
    }

    /**
     * 接收从编辑界面返回的数据，并处理
     * */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result clears the scene-return flag, so later lamp syncs take the path that does not
        // depend on the scene switch state.
        MainActivity.pendingSceneReturn=false;
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    //获取场景数据（滚动图标）
                    sceneStore = new GroupDatabase(getActivity());
                    AppState.scenes = sceneStore.getScenes(groupIndex);
                    scenes = new ArrayList();
                    for (Scene oScene : AppState.scenes) {
                        scenes.add(oScene);
                    }

                    Scene newScene = new Scene();
                    newScene.id=-1;
                    newScene.groupId=groupIndex;
                    scenes.add(newScene);

                    // The entry second from the end is the last real scene before the placeholder.
                    // This needs at least one real scene in the group.
                    currentScene = (Scene) scenes.get(scenes.size() - 2);
                    titleView.setText(makeTitle(groupName, currentScene.name));
                    currentScene.selected=true;
                    // The selected scene's id becomes sceneIndex, so the reloadLamps call below
                    // loads that scene's lamps.
                    sceneIndex = currentScene.id;

                    listAdapter = new SceneListAdapter(getActivity(),scenes);
                    sceneListView.setAdapter(listAdapter);
                    reloadLamps();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    reloadLamps(); //刷新灯
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // An OP_TYPE of 1 disconnects the selected lamp and marks it for refresh. Here
                    // data must be non-null and selectedLamp must be set.
                    if (data.getIntExtra("OP_TYPE",0)==1) {
                        lampRemovalPending = true;
                        bleService.disconnect(selectedLamp.mac);
                        selectedLamp.needsRefresh = true;
                    }
                    reloadLamps(); //刷新灯
                }
                break;
            default:
                break;
        }
    }

    public static void toggleScan(RQ_SceneIndex index, boolean start)
    {
        index.toggleScan(start);
    }

    private void toggleScan(boolean start)
    {
        try
        {
            if (start)
            {
                // A start request is ignored while paused, so onDestroyView() blocks later scans.
                if (paused) return ;
                // Only one scan runs per reset of scanAttempts. A second start stops scanning,
                // closes the connect dialog and sends the status buffer instead.
                if (scanAttempts>0)
                {
                    toggleScan(false);
                    if(connectDialog!=null)
                    {
                        connectDialog.dismiss();
                        connectDialog=null;
                    }
                    sendStatusBuffer(false);
                    return;
                }
                else
                    scanAttempts++;
                // AllDevicesNotFoundTask is posted on the main looper to run 5 s after the scan
                // starts, unless a stop removes it first.
                scanTimeoutHandler = new Handler(getActivity().getMainLooper());
                scanTimeoutRunnable = new AllDevicesNotFoundTask(this);
                scanTimeoutHandler .postDelayed(scanTimeoutRunnable, 5000L);

                // foundCount starts again from 0 for each scan. tallyLamps recounts it as lamps
                // are found.
                foundCount = 0;
                scanning = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.startLeScan(leScanCallback);
                } else {
                    bleScanner.startScan();
                }
            }
            else
            {
                // A stop clears the scanning flag and removes the 5 s scan task before stopping
                // the scan with the API matching the release.
                scanning = false;
                if (scanTimeoutHandler!=null)
                {
                    scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
                    scanTimeoutRunnable = null;
                    scanTimeoutHandler = null;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    bluetoothAdapter.stopLeScan(leScanCallback);
                else
                    bleScanner.stopScan();
            }
        }
        catch (Exception ex)
        {
            // Any exception from starting or stopping is printed and swallowed, so the caller goes
            // on as if the call had succeeded.
            ex.printStackTrace();
        }
    }

    //扫描到场景内的灯时标记为已发现
    public static void onDeviceFound(RQ_SceneIndex index, BluetoothDevice device)
    {
        String address = device.getAddress();
        boolean found = false;
        // Only the first lampCount lamps are searched. A matching lamp is marked found (7) and its
        // position becomes currentPosition.
        for (int i = 0; i < index.lampCount; i++) {
            if (AppState.lamps.get(i).mac.equals(address)) {
                index.currentPosition = i;
                AppState.lamps.get(i).state = 7;
                found = true;
                break;
            }
        }
        if (found) {
            index.tallyLamps();
            // Scanning stops once every lamp is either found or connected. For example, 4 lamps
            // with 1 connected and 3 found gives 1 + 3 = 4, which stops the scan.
            if (index.foundCount == index.lampCount || index.connectedCount + index.foundCount == index.lampCount) {
                index.toggleScan(false);
            }
            // No connect to a found lamp is posted while the connect timeout is armed.
            if (!index.timeoutActive) {
                index.connectFoundLamp();
            }
        }
    }

    public static void connectNextLamp(RQ_SceneIndex index, boolean continuous)
    {
        index.connectNextLamp(continuous);
    }

    private void connectNextLamp(boolean continuous)
    {
        // Each call clears restartScan. Only the scan restart at the end of this method sets it
        // again.
        restartScan=false;
        int index = 0;
        // Continuous mode moves currentPosition one step forward and searches from there. At the
        // end of the list, the search starts again at 0 without moving currentPosition.
        // Non-continuous mode always starts at 0.
        if (continuous)
        {
            if ((currentPosition + 1) >= AppState.lamps.size()) //已是列表最后项
                index = 0;
            else //列表前移
            {
                currentPosition += 1;
                index = currentPosition;
            }
        }

        for (int i = index; i < AppState.lamps.size(); i++) {
            //历遍，直至发现待连接项
            if (AppState.lamps.get(i).state != 80) {
                currentLamp = AppState.lamps.get(i);
                //尝试连接
                if (currentLamp.retryCount < 0) {
                    currentLamp.retryCount++;
                    connectPending = true;
                    currentPosition = i;
                    if (!timeoutActive)
                        startTimeout();

                    currentLamp.needsRefresh = false;
                    bleService.connect(currentLamp.mac);
                    break;
                }
            }
        }

        // If no connect started, no scan runs, the search began at 0 and no timeout is armed, the
        // lamps are recounted. For example, 5 lamps with 2 connected, 3 ready and 0 found give 2 +
        // 3 + 0 = 5, which meets the total and starts a fresh scan.
        if (!connectPending && !scanning && index == 0&&!timeoutActive) {
            tallyLamps();
            if  (connectedCount < lampCount&&readyLampCount+connectedCount+foundCount >= lampCount)
            {
                scanAttempts=0; restartScan=true;
                toggleScan(true);
            }
        }
    }

    public static void startTimeout(RQ_SceneIndex index)
    {
        index.startTimeout();
    }

    private void startTimeout()
    {
        // A second call while a timeout is armed does nothing. RefreshSceneTask runs 5 s after the
        // first call unless stopTimeout removes it.
        if (!timeoutActive && timeoutHandler == null)
        {
            timeoutActive = true;
            timeoutHandler = new Handler(getActivity().getMainLooper());
            timeoutRunnable = new RefreshSceneTask(this);
            timeoutHandler .postDelayed(timeoutRunnable, 5000L);
        }
    }

    public static void stopTimeout(RQ_SceneIndex index)
    {
        index.stopTimeout();
    }

    private void stopTimeout()
    {
        // The flag is cleared even when no handler exists. This also undoes markTimeoutActive,
        // which sets the flag without posting a task.
        timeoutActive = false;
        if (timeoutHandler != null)
        {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
            timeoutHandler = null;
        }
    }

    //连接状态改变
    public static void onConnectionStateChanged(RQ_SceneIndex index, int state, String address)
    {
        // SelectLampTask is posted for every event, before the guard below. So it runs even when
        // the scene has no lamps.
        index.getActivity().runOnUiThread(new SelectLampTask(index, address, state));
        if (index.lampCount == 0 || index.currentLamp == null) return;
        switch (state) {
            // For state 10, the switch is enabled and SendSceneCommandTask is posted with
            // currentLamp.firm and the event's address.
            case 10:
            {
                index.switchButton.setEnabled(true);
                index.getActivity().runOnUiThread(new SendSceneCommandTask(index, index.currentLamp.firm, address));
                break;
            }
            case 21:
                if (!index.stopRequested) {
                    if (index.timeoutActive) {
                        index.stopTimeout();
                    }
                    index.connectPending = false;
                    sceneRunning = true;
                    // tallyLamps sets connectedCount itself, and the returned value is stored
                    // again here.
                    index.connectedCount = index.tallyLamps();
                    if (index.connectedCount == 0) {
                        index.switchButton.setEnabled(false);
                    }
                    // While paused, a connect event only updates the counts and moves on to no
                    // further lamp.
                    if (!index.paused) {
                        // With overrideActive set, the next found lamp is handled by
                        // ScanNextLampTask instead of walking the lamp list.
                        if (index.overrideActive) {
                            index.connectFoundLamp();
                            break;
                        }
                        // A lamp without positive retryCount moves on to the next lamp, and its
                        // count is reset to 0 unless it needs a refresh. A positive count sends
                        // the status buffer instead.
                        if (index.currentLamp.retryCount <= 0) {
                            if (!index.currentLamp.needsRefresh) {
                                index.currentLamp.retryCount = 0;
                            }
                            index.connectNextLamp(true);
                            break;
                        }
                        index.sendStatusBuffer(false);
                    }
                }
                break;
            case 80:
                // State 80 applies the scene to currentLamp, which is not looked up by the event's
                // address here. Batch mode keeps the lamp's stored on/off state.
                index.applyLampState(index.currentLamp, true, true);
                index.tallyLamps();
                break;
            default:
                break;
        }
    }

    //写入完成后回读校验
    public static void onCharacteristicWritten(RQ_SceneIndex index, int charIndex, String address)
    {
        // The writing lamp becomes currentLamp and its retryCount is reset to 0.
        for (int i = 0; i < index.lampCount; i++) {
            if (AppState.lamps.get(i).mac.equals(address)) {
                index.currentLamp = AppState.lamps.get(i);
                index.currentLamp.retryCount = 0;
                index.currentPosition = i;
                break;
            }
        }
        // Characteristics 1, 2 and 7 are the ones applyLampState writes. Writes to any other index
        // are ignored here.
        switch (charIndex) {
            case 1:
            case 2:
            case 7:
                index.connectedCount = index.tallyLamps();
                if (index.timeoutActive) {
                    index.stopTimeout();
                }
                // After a readback resend, the resent frame is read back once more before any
                // other counting happens.
                if (index.resendPending) {
                    index.resendPending = false;
                    index.requestStatus(charIndex, address);
                    break;
                }
                if (index.sendingScene) {
                    // In group mode, every connected lamp in use is read back, but only once per
                    // minOnlineCount write events. With minOnlineCount 0, every event triggers it.
                    // Each lamp is read back for its own last frame: a program (over 5 bytes) on
                    // 7, a level frame on 5.
                    if (index.groupMode) {
                        index.eventCounter++;
                        if (index.eventCounter >= index.minOnlineCount) {
                            index.eventCounter = 0;
                            for (LampInfo lamp : AppState.lamps) {
                                if (lamp.state == 80 && lamp.isUsed == 1) {
                                    index.requestStatus(lamp.lastData.length > 5 ? 7 : 1, lamp.mac);
                                }
                            }
                        }
                    } else {
                        index.requestStatus(charIndex, address);
                    }
                }
                // In a loop pass, write events are counted until there is one for each colour-mode
                // lamp. The final pass then ends the scene through checkSceneDone. Any other pass
                // cancels the info timer and sends the status buffer as the last pass.
                if (sceneRunning && index.loopPending) {
                    index.eventCounter++;
                    if (index.eventCounter >= index.connectedAddresses.size()) {
                        index.dialogSuppressed = false;
                        if (index.finalPass) {
                            index.finalPass = false;
                            index.loopPending = false;
                            sceneRunning = false;
                            index.checkSceneDone();
                            break;
                        }
                        index.cancelInfoTimer();
                        index.sendStatusBuffer(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void requestStatus(int charIndex,String address)
    {
        // A program frame written on 7 is read back on 7. Frames on 1 or 2, and any other index,
        // are read back on characteristic 5.
        switch (charIndex)
        {
            case 7: //彩色灯控制
                bleService.readCharacteristic(7, address);
                break;
            default:
                bleService.readCharacteristic(5, address);
                break;
        }
    }

    /**
     * The static entry point always uses batchMode false, so checkSceneSelect alone decides on or
     * off.
     */
    public static void applyLampState(RQ_SceneIndex index, LampInfo lamp, boolean checkSceneSelect)
    {
        index.applyLampState(lamp, checkSceneSelect, false);
    }

    private void applyLampState(LampInfo lamp,boolean checkSceneSelect,boolean batchMode)
    {
        // Only lamps that are connected (80) and in use receive a command. Others return before
        // the grid is refreshed.
        if (lamp.state != 80 || lamp.isUsed != 1) return;

        byte[] commandBytes = new byte[3];
        boolean shouldActivate=checkSceneSelect;
        // In batch mode, a lamp with a known isOpen (not -1) keeps its stored on/off state
        // instead of checkSceneSelect. Colour mode 1 always switches on.
        if (batchMode&&lamp.isOpen!=-1) {
            shouldActivate = lamp.isOpen==0?false:true;
            if (lamp.colorType==1) shouldActivate = true;
        }

        // isOpen is stored before the write, so it holds the requested state whatever the write's
        // outcome.
        lamp.isOpen = (shouldActivate) ? 1 : 0;

        // The info dialog and its 1.5 s timer start only if none is pending. cancelInfoTimer
        // clears the pending flag.
        if  (!infoPending) showInfoDialog();

        // sendingScene stays set until checkSceneDone or a readback clears it.
        sendingScene = true;
        // Type 0 lamps take a 3-byte frame on characteristic 1. Types 1, 2 and 3 take a 5-byte
        // frame on characteristic 2, or a colour program frame on 7.
        switch (lamp.type) {
            case 0:
                // When switching off, bytes 0 and 1 stay 0 and only the delay byte is set.
                if  (shouldActivate)
                {
                    if (lamp.brightness != -1 && lamp.color != -1) {
                        int  y = lamp.brightness * lamp.color;
                        if (y > 0xFF) y = 0xFF;
                        // Example: brightness 8 and color 4 give y = 32 and r = 8*16 - 32 = 96.
                        // brightness and color both 16 give y capped to 255 and r forced to 0.
                        int  r = lamp.brightness==0x10&&lamp.color==0x10?0: lamp.brightness * 0x10 - y;
                        if (r > 0xFF) r = 0xFF;
                        commandBytes[0] = (byte)y;
                        commandBytes[1] = (byte) r;
                    } else {
                        // With brightness or colour unknown, all three bytes become 0xFF, and then
                        // byte 2 is overwritten by the delay.
                        Arrays.fill(commandBytes, (byte)-1);
                    }
                }

                // The last byte of every frame carries isOpenDelay, and -1 is sent as 0. The
                // (byte) cast keeps only the low 8 bits.
                if (lamp.isOpenDelay == -1) {
                    commandBytes[2] = 0;
                } else {
                    commandBytes[2] = (byte)lamp.isOpenDelay;
                }
                // The frame is copied into lastData, which onCharacteristicRead compares with the
                // reply and resends as it is.
                lamp.lastData =new byte [commandBytes.length];
                System.arraycopy(commandBytes,0,lamp.lastData,0,commandBytes.length);
                bleService.writeCharacteristic(1,lamp.mac,commandBytes);
                break;
            case 1:
            case 3:
                if  (shouldActivate)
                {
                    switch (lamp.colorType) {
                        case 1:
                            // Colour mode 1 with no program string sends 0xFF in bytes 0 to 3 plus
                            // the delay byte.
                            if (lamp.change.isEmpty()) {
                                byte[] rgbBytes = new byte[5];
                                Arrays.fill(rgbBytes, (byte) -1);
                                if (lamp.isOpenDelay == -1) {
                                    rgbBytes[4] = 0;
                                } else {
                                    rgbBytes[4] = (byte) lamp.isOpenDelay;
                                }
                                lamp.lastData =new byte [rgbBytes.length];
                                System.arraycopy(rgbBytes,0,lamp.lastData,0,rgbBytes.length);
                                bleService.writeCharacteristic(2, lamp.mac, rgbBytes);
                                break;
                            }
                            else //彩光模式changeProcess.
                            {
                                // change and changeProcess are hex strings. Each byte i of
                                // changeProcess scales the three bytes at 4i+3 to 4i+5 of the
                                // program. For example, a channel of 200 at brightness 128 gives
                                // 200*128/255 = 100 after truncation. The program must be at least
                                // 4n+2 bytes long for n brightness bytes.
                                rgbData = AppState.hexToBytes(lamp.change);
                                brightnessData=AppState.hexToBytes(lamp.changeProcess);
                                for(int i=0,j=brightnessData.length;i<j;i++)
                                {
                                    rgbData[4*i+3] = (byte)((rgbData[4*i+3]&0xFF)*((int)brightnessData[i]&0xFF)/0xFF);
                                    rgbData[4*i+4] =(byte)((rgbData[4*i+4]&0xFF)*((int)brightnessData[i]&0xFF)/0xFF);
                                    rgbData[4*i+5] =(byte)((rgbData[4*i+5]&0xFF)*((int)brightnessData[i]&0xFF)/0xFF);
                                }
                                lamp.lastData =new byte [rgbData.length];
                                System.arraycopy(rgbData,0,lamp.lastData,0,rgbData.length);
                                bleService.writeCharacteristic(7, lamp.mac, rgbData);
                                break;
                            }
                        default:
                            byte[] rgbBytes = new byte[5];
                            // With all three channels zero, only byte 0 carries brightness. Non-zero
                            // channels are sent scaled only when brightness is 0; otherwise bytes 0 to
                            // 3 are 0xFF.
                            if (lamp.red == 0 && lamp.green==0 && lamp.blue==0) {
                                rgbBytes[0] = (byte) lamp.brightness;
                            } else {
                                // Colour channels go into bytes 1 to 3 in the order green, blue,
                                // red.
                                if (lamp.brightness == 0) {
                                    rgbBytes[0] = (byte)0;
                                    // Each channel is scaled by rgbProcess out of 255, so red 255
                                    // at rgbProcess 128 becomes 128.
                                    rgbBytes[1] = (byte)(lamp.green * lamp.rgbProcess / 0xFF);
                                    rgbBytes[2] = (byte)(lamp.blue * lamp.rgbProcess / 0xFF);
                                    rgbBytes[3] = (byte)(lamp.red * lamp.rgbProcess / 0xFF);
                                } else {
                                    Arrays.fill(rgbBytes, (byte) -1);
                                }
                            }
                            if (lamp.isOpenDelay == -1) {
                                rgbBytes[4] = 0;
                            } else {
                                rgbBytes[4] = (byte) lamp.isOpenDelay;
                            }
                            lamp.lastData =new byte [rgbBytes.length];
                            System.arraycopy(rgbBytes,0,lamp.lastData,0,rgbBytes.length);
                            bleService.writeCharacteristic(2, lamp.mac, rgbBytes);
                            break;
                    }
                }
                else
                {
                    // Switching off sends zeros in bytes 0 to 3, so only the delay byte can be
                    // non-zero.
                    byte[] rgbBytes = new byte[5];
                    if (lamp.isOpenDelay == -1) {
                        rgbBytes[4] = 0;
                    } else {
                        rgbBytes[4] = (byte) lamp.isOpenDelay;
                    }
                    lamp.lastData =new byte [rgbBytes.length];
                    System.arraycopy(rgbBytes,0,lamp.lastData,0,rgbBytes.length);
                    bleService.writeCharacteristic(2, lamp.mac, rgbBytes);
                }
                break;
            // Type 2 builds the same frames as types 1 and 3 except for the default colour mode,
            // which sends brightness together with the scaled channels.
            case 2:
                if  (shouldActivate) {
                    switch (lamp.colorType) {
                        case 1:
                            if (lamp.change.isEmpty()) {
                                byte[] rgbBytes = new byte[5];
                                Arrays.fill(rgbBytes, (byte) -1);
                                if (lamp.isOpenDelay == -1) {
                                    rgbBytes[4] = 0;
                                } else {
                                    rgbBytes[4] = (byte) lamp.isOpenDelay;
                                }
                                lamp.lastData =new byte [rgbBytes.length];
                                System.arraycopy(rgbBytes,0,lamp.lastData,0,rgbBytes.length);
                                bleService.writeCharacteristic(2, lamp.mac, rgbBytes);
                                break;
                            }
                            else //彩光模式changeProcess.
                            {
                                rgbData = AppState.hexToBytes(lamp.change);
                                brightnessData=AppState.hexToBytes(lamp.changeProcess);
                                for(int i=0,j=brightnessData.length;i<j;i++)
                                {
                                    rgbData[4*i+3] = (byte)((rgbData[4*i+3]&0xFF)*((int)brightnessData[i]&0xFF)/0xFF);
                                    rgbData[4*i+4] =(byte)((rgbData[4*i+4]&0xFF)*((int)brightnessData[i]&0xFF)/0xFF);
                                    rgbData[4*i+5] =(byte)((rgbData[4*i+5]&0xFF)*((int)brightnessData[i]&0xFF)/0xFF);
                                }
                                lamp.lastData =new byte [rgbData.length];
                                System.arraycopy(rgbData,0,lamp.lastData,0,rgbData.length);
                                bleService.writeCharacteristic(7, lamp.mac, rgbData);
                                break;
                            }
                        default:
                            byte[] rgbBytes = new byte[5];
                            // If blue or brightness is -1, bytes 0 to 3 are 0xFF. Otherwise brightness and
                            // the scaled channels are sent.
                            if (lamp.blue == -1 || lamp.brightness == -1) {
                                Arrays.fill(rgbBytes, (byte) -1);
                            } else {
                                rgbBytes[0] = (byte) lamp.brightness;
                                rgbBytes[1] = (byte) (lamp.green * lamp.rgbProcess / 0xFF);
                                rgbBytes[2] = (byte) (lamp.blue * lamp.rgbProcess / 0xFF);
                                rgbBytes[3] = (byte) (lamp.red * lamp.rgbProcess / 0xFF);
                            }
                            if (lamp.isOpenDelay == -1) {
                                rgbBytes[4] = 0;
                            } else {
                                rgbBytes[4] = (byte) lamp.isOpenDelay;
                            }
                            lamp.lastData =new byte [rgbBytes.length];
                            System.arraycopy(rgbBytes,0,lamp.lastData,0,rgbBytes.length);
                            bleService.writeCharacteristic(2, lamp.mac, rgbBytes);
                            break;
                    }
                }
                else
                {
                    byte[] rgbBytes = new byte[5];
                    if (lamp.isOpenDelay == -1) {
                        rgbBytes[4] = 0;
                    } else {
                        rgbBytes[4] = (byte) lamp.isOpenDelay;
                    }
                    lamp.lastData =new byte [rgbBytes.length];
                    System.arraycopy(rgbBytes,0,lamp.lastData,0,rgbBytes.length);
                    bleService.writeCharacteristic(2, lamp.mac, rgbBytes);
                }
                break;
            // Other lamp types get no write. isOpen and sendingScene have already been set above,
            // and the grid is still refreshed.
            default:
                break;
        }
        gridAdapter.notifyDataSetChanged();
    }

    public static int tallyLamps(RQ_SceneIndex index)
    {
        return index.tallyLamps();
    }

    //统计灯具状态：80为已连接，7为已扫描到
    private int tallyLamps()
    {
        // Lamps in state 80 count as connected and lamps in state 7 as found. A lamp counts as
        // ready only when it is in neither state and its retryCount is 0 or more. inUseCount
        // counts lamps in use (isUsed 1) whatever their state.
        int connectCount=0,inUseLamps=0,readyCount=0,foundLamps=0;
        // The fields are zeroed first and then written from the local counts after the loop.
        connectedCount =  readyLampCount = minOnlineCount=foundCount = 0;
        for(LampInfo l:AppState.lamps)
        {
            if (l.isUsed==1) ++inUseLamps;
            if (l.state==80)
            {
                ++connectCount;
                // A connected lamp is added to connectedAddresses only if it is in colour mode 1
                // and its MAC is not yet listed.
                if (l.colorType==1&&!connectedAddresses.contains(l.mac)) connectedAddresses.add(l.mac);
                continue;
            }
            else if (l.state==7) {++foundLamps;continue;}
            if (l.retryCount >= 0) ++readyCount;
        }
        inUseCount =  inUseLamps;
        connectedCount = connectCount;
        readyLampCount =readyCount;
        foundCount = foundLamps;
        // minOnlineCount is the smaller of the in-use count and the connected count, so 4 lamps in
        // use with 3 connected gives 3. It is the number of write or read events awaited before
        // a group step.
        minOnlineCount = inUseCount<connectedCount?inUseCount:connectedCount;
        return connectCount;
    }

    public static void connectFoundLamp(RQ_SceneIndex index)
    {
        index.connectFoundLamp();
    }

    private void connectFoundLamp()
    {
        // The next step is posted as ScanNextLampTask on the UI thread, so it runs after the
        // current callback returns.
        getActivity().runOnUiThread(new ScanNextLampTask(this)) ;
    }

    private void sendStatusBuffer(boolean lastPass)
    {

        // The status buffer is sent only when at least two colour-mode lamps are connected.
        if (connectedAddresses.size()>=2)
            //更新完整状态
            getActivity().runOnUiThread(new SendSceneDataTask(this,lastPass));
    }

    public static void showInfoDialog(RQ_SceneIndex index)
    {
        index.showInfoDialog();
    }

    private void showInfoDialog()
    {
        // The pending flag is set even when no dialog is shown, so applyLampState starts no second
        // timer until cancelInfoTimer runs.
        infoPending = true;
        // The connect dialog and the info dialog share one field, so an open connect dialog also
        // stands in for the info dialog.
        if (connectDialog==null)
            if (groupMode&&!dialogSuppressed) {
                String message = getResources().getString(R.string.dialog_info);
                connectDialog = ProgressDialog.show(getActivity(), "",message, true, true);
            }

        // The 1.5 s ResetSceneTask is armed on every call. A previous one is cancelled only if
        // cancelInfoTimer ran first.
        infoHandler = new Handler();
        infoRunnable = new ResetSceneTask(this);
        int delay = 1500;
        infoHandler.postDelayed(infoRunnable, delay);
    }

    private void cancelInfoTimer()
    {
        // Removes only the most recently posted ResetSceneTask. A task whose handler was replaced
        // by a later showInfoDialog call stays posted.
        infoPending = false;
        if (infoHandler!=null)
        {
            infoHandler.removeCallbacks(infoRunnable);
            infoRunnable= null ;
            infoHandler = null;
        }
    }

    public static void checkSceneDone(RQ_SceneIndex index)
    {
        index.checkSceneDone();
    }

    private void checkSceneDone()
    {
        // While a connect is pending or dialogs are suppressed, the dialog closes only once every
        // scene lamp is connected, which also cancels the connect and refresh timers. Otherwise
        // any dialog closes at once.
        if (connectPending||dialogSuppressed)
        {
            if (connectedCount >= AppState.lamps.size()) //全部回复
            {
                connectPending = false;
                //取消超时检测
                if (connectHandler!=null)
                {
                    // The connect dialog's timer is removed before the timeout, so
                    // DismissDialogTask does not run after all lamps have answered.
                    connectHandler.removeCallbacks(connectRunnable);
                    connectRunnable = null ;
                    connectHandler = null;
                }
                if (timeoutActive)
                {
                    stopTimeout();
                }
                dialogSuppressed = false;
                loopPending = false;
                if(connectDialog!=null)
                {
                    connectDialog.dismiss();
                    connectDialog=null;
                }
            }
        }
        else
            if (connectDialog!=null)
            {
                connectDialog.dismiss();
                connectDialog=null;
            }

        // On every path, sending ends and the info timer is cancelled, even when the dialog stays
        // open waiting for lamps.
        if (sendingScene) sendingScene = false;

        cancelInfoTimer();
    }

    //回读结果与发送数据比较，不一致时重发（最多3次）
    public static void onCharacteristicRead(RQ_SceneIndex index, int charIndex, byte[] data, String address)
    {
        // The replying lamp becomes currentLamp, but its own retryCount is not reset here, unlike
        // in onCharacteristicWritten.
        for (int i = 0; i < index.lampCount; i++) {
            if (AppState.lamps.get(i).mac.equals(address)) {
                index.currentLamp = AppState.lamps.get(i);
                index.currentPosition = i;
                break;
            }
        }
        switch (charIndex) {
            case 5:
                switch (index.currentLamp.type) {
                    case 0:
                        // Type 0 compares the two bytes written on characteristic 1. A resend
                        // happens only when both bytes differ. It is skipped when both sent bytes
                        // were zero and reply byte 4 is zero.
                        if (data[0] != index.currentLamp.lastData[0] && data[1] != index.currentLamp.lastData[1]
                                && (index.currentLamp.lastData[0] != 0 || index.currentLamp.lastData[1] != 0 || data[4] != 0)) {
                            // After 3 resends the fragment gives up on this reply. It closes the
                            // step through checkSceneDone and resets the shared counter, so the
                            // next lamp starts again from 0.
                            if (index.retryCount >= 3) {
                                index.checkSceneDone();
                                index.retryCount = 0;
                                return;
                            }
                            // Only the type 0 resend path takes back the event counted for this
                            // reply.
                            index.eventCounter--;
                            index.retryCount++;
                            index.resendPending = true;
                            index.bleService.writeCharacteristic(1, address, index.currentLamp.lastData);
                            return;
                        }
                        break;
                    default:
                        // Other types compare the four bytes written on characteristic 2. A resend
                        // needs all four to differ, and is skipped when sent byte 0 and reply byte
                        // 4 are both zero.
                        if (data[0] != index.currentLamp.lastData[0] && data[1] != index.currentLamp.lastData[1]
                                && data[2] != index.currentLamp.lastData[2] && data[3] != index.currentLamp.lastData[3]
                                && (index.currentLamp.lastData[0] != 0 || data[4] != 0)) {
                            if (index.retryCount >= 3) {
                                index.checkSceneDone();
                                index.retryCount = 0;
                                return;
                            }
                            index.retryCount++;
                            index.resendPending = true;
                            index.bleService.writeCharacteristic(2, address, index.currentLamp.lastData);
                            return;
                        }
                        break;
                }
                break;
            case 7:
                // The reply's first byte gives the frame length, clamped between 0 and the reply
                // length, and a negative first byte gives 0. For example, a 10-byte reply starting
                // with 6 compares its first 6 bytes with lastData.
                int responseLength = data.length == 0 ? 0 : Math.max(0, Math.min(data[0], data.length));
                index.responseData = new byte[responseLength];
                System.arraycopy(data, 0, index.responseData, 0, responseLength);
                // A program readback must equal the stored frame byte for byte, length included.
                // Otherwise the frame is resent on characteristic 7.
                if (!Arrays.equals(index.responseData, index.currentLamp.lastData)) {
                    if (index.retryCount >= 3) {
                        index.checkSceneDone();
                        index.retryCount = 0;
                        return;
                    }
                    index.retryCount++;
                    index.resendPending = true;
                    index.bleService.writeCharacteristic(7, address, index.currentLamp.lastData);
                    return;
                }
                break;
            default:
                break;
        }
        // A reply that matches, or one that is not compared, resets the shared resend counter.
        index.retryCount = 0;
        if (index.groupMode) {
            index.eventCounter++;
            // Once minOnlineCount replies are counted, sending ends and the info timer stops.
            // checkSceneDone runs only when sceneRunning is off and there are two or fewer colour
            // lamps or skipNext is set. eventCounter is not reset on this path.
            if (index.eventCounter >= index.minOnlineCount) {
                if (index.connectedAddresses.size() > 2 && !index.skipNext) {
                    if (index.sendingScene) {
                        index.sendingScene = false;
                    }
                    index.cancelInfoTimer();
                } else {
                    if (sceneRunning) {
                        if (index.sendingScene) {
                            index.sendingScene = false;
                        }
                        index.cancelInfoTimer();
                    } else {
                        index.checkSceneDone();
                    }
                    index.skipNext = false;
                }
            }
        } else {
            index.checkSceneDone();
        }
        if (sceneRunning && !MainActivity.pendingSceneReturn) {
            // With more than two colour-mode lamps, each of their replies counts toward
            // targetCount. targetCount is the number of such lamps after groupRecount, otherwise
            // lampCount. Reaching it resets the count and sends the status buffer; until then the info
            // timer restarts.
            if (index.connectedAddresses.size() > 2 && !index.loopPending) {
                if (!index.infoPending) {
                    index.showInfoDialog();
                }
                if (index.connectedAddresses.contains(address)) {
                    index.doneCount++;
                    if (index.groupRecount) {
                        index.targetCount = index.connectedAddresses.size();
                    } else {
                        index.targetCount = index.lampCount;
                    }
                    if (index.doneCount >= index.targetCount) {
                        index.doneCount = 0;
                        index.groupRecount = false;
                        index.cancelInfoTimer();
                        if (index.sendingScene) {
                            index.sendingScene = false;
                        }
                        index.sendStatusBuffer(false);
                    } else {
                        if (index.infoPending) {
                            index.cancelInfoTimer();
                        }
                        index.showInfoDialog();
                    }
                }
            } else {
                // A reply from a colour-mode lamp still counts toward doneCount, and then the step
                // closes through checkSceneDone.
                if (index.connectedAddresses.contains(address)) {
                    index.doneCount++;
                }
                index.checkSceneDone();
            }
        }
        // A reply ends a pending connect. While lamps remain unconnected, the next one comes from
        // ScanNextLampTask after a scan restart, or otherwise from the next position in the list.
        if (index.connectPending) {
            index.connectPending = false;
            if (index.connectedCount < index.lampCount) {
                if (index.restartScan) {
                    index.connectFoundLamp();
                } else {
                    index.connectNextLamp(true);
                }
            }
        }
    }

    //取消连接等待
    public static void cancelConnect(RQ_SceneIndex index)
    {
        // Clears every wait at once: the connect dialog timer, the connect timeout, the loop
        // flags, the shared sceneRunning flag and any open dialog.
        index.connectPending = false;
        if (index.connectHandler != null) {
            index.connectHandler.removeCallbacks(index.connectRunnable);
            index.connectRunnable = null;
            index.connectHandler = null;
        }
        if (index.timeoutActive) {
            index.stopTimeout();
        }
        index.dialogSuppressed = false;
        sceneRunning = false;
        index.loopPending = false;
        if (index.connectDialog != null) {
            index.connectDialog.dismiss();
            index.connectDialog = null;
        }
    }

}
