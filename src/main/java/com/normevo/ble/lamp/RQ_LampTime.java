/*
 * Shows and edits one lamp's open and close timer, and keeps the lamps in the shared registry
 * AppState.lamps connected over BLE so the timer can be read from them and written to them.
 * onCreateView binds RQBLEService and registers a broadcast receiver, and the listener, receiver
 * and runnable classes call back into the static accessors and the *Of wrappers below.
 * initFromList must run before startSync, because it sets mDbHelper and currentLamp. A cycle of
 * scanning, connecting under a 5000 ms wait, and state reports through onLampStateChanged leads to
 * startSync once the current lamp reaches state 80. Saving sends an open command (code 3) and a
 * close command (code 4); each echo is compared and resent up to three times, and finishSync then
 * clears the write state, while onStop saves the on-screen values to GroupDatabase.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.BleScanner;
import app.lamp.ui.LampInfo;
import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampServiceConnection7;
import app.lamp.ui.LampTimeReceiver;
import app.lamp.ui.LampTimeStartRunnable;
import app.lamp.ui.ConnectRunnable;
import app.lamp.ui.EndTimePickerListener;
import app.lamp.ui.LeScanCallbackImpl;
import app.lamp.ui.MainActivityClickListener;
import app.lamp.ui.ScanListener;
import app.lamp.ui.ScanResultCallback6;
import app.lamp.ui.ScanRunnable;
import app.lamp.ui.ScanTimeoutRunnable;
import app.lamp.ui.SetTimeClickListener;
import app.lamp.ui.StartTimePickerListener;
import app.lamp.ui.TimeEnableChangeListener;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.normevo.ble.lamp.sys.RQBLEService;
import com.normevo.ble.lamp.view.SlipButton;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A Fragment whose private state is reached by helper classes through static methods that take the
 * fragment as their first argument.
 */
public class RQ_LampTime extends Fragment {

	private LampInfo 						currentLamp;
	private BleScanner						scanner;
	/**
	 * Used only below LOLLIPOP, with startLeScan and stopLeScan. scanResultCallback is handed to
	 * scanner on LOLLIPOP and later.
	 */
	private BluetoothAdapter.LeScanCallback callback = new LeScanCallbackImpl(this);
	private ScanListener					scanResultCallback = new ScanResultCallback6(this);
	/**
	 * True while startSync brings the screen up. It is cleared when the stored timer is applied,
	 * or through clearInitial.
	 */
	private boolean							initialize = true;
	/**
	 * Set through setTimeSetPending. finishSync shows the timer-set toast only while this is set,
	 * and a state-21 report clears it.
	 */
	private boolean 						isSetTime = false;
	/**
	 * True from sendTimeSet until finishSync or a state-21 report.
	 */
	private boolean							isWrite = false;
	/**
	 * Set only through markStopped. Once set, a state-21 report disables the controls instead of
	 * scanning on, onDestroyView leaves connections open, and finishSync shows no toasts.
	 */
	private boolean							isStopped = false;
	/**
	 * Set in onDestroyView. It stops setScanning from starting a scan and stops the state-21 path
	 * from moving on.
	 */
	private boolean							isPaused = false;
	private boolean							isScanning = false;
	private ImageButton                     ibtn_index;
	private Handler							sendHandler;
	private Handler							scanHandler;
	private Runnable							sendTimeoutTask;
	private Runnable							scanTimeoutTask;
	private BluetoothManager				bluetoothManager;
	private BluetoothAdapter				bluetoothAdapter;
	/**
	 * Counts matching echoes while the "all" box is checked, and is compared with sReadyCount.
	 */
	private int								receivedAckCountTime = 0;
	/**
	 * The int copies of the times feed sendTimeSet, and the two-digit string copies feed the
	 * display and onStop. onActivityResult and applyTimeText update both together.
	 */
	private int                             startRestHour = 18, startRestMinute = 00;
	private int                             endRestHour = 23, endRestMinute = 00;
	private String							startHour = "18";
	private String							startMinute = "00";
	private String							endHour = "23";
	private String							endMinute = "00";
	/**
	 * sReadyCount and sAllCount count only lamps with isUsed 1 in the current lamp's group.
	 * iLampCount is the size of the whole registry, set in initFromList.
	 */
	private int								sReadyCount = 0;
	private int                             sAllCount = 0;
	private int                             iLampCount = 0;
	private GroupDatabase                  mDbHelper;
	private TextView						tv_time_Top;
	private Button							btn_lamptime_save;
	private CheckBox 						cb_lamptime_all, cb_lamptime_delay;
	private TextView						tv_lamptime_opentime;
	private TextView						tv_lamptime_closetime;
	private TextView						tv_time_name;
	private SlipButton 						sb_open_switch,  sb_close_switch, sb_open_repeat, sb_close_repeat;
	private RQBLEService					mBleService;                 // 连接管理器
	private ServiceConnection				bleConnection = new LampServiceConnection7(this);
	private Handler							waitHandler = null;
	private Runnable							waitTimeoutTask = null;
	private boolean							timeoutArmed = false;
	/**
	 * Position in AppState.lamps of the lamp last matched by onDeviceFound or last picked by
	 * scanNext.
	 */
	private int								index = 0;
	private LampInfo 						selectedLamp;
	/**
	 * foundCount, pendingCount and foundPending feed the scan and rescan decisions in
	 * onDeviceFound and scanNext.
	 */
	private int								foundCount = 0;
	private int								pendingCount = 0;
	private boolean							foundPending = false;
	private int 							groupIndex;
	private int								sceneIndex;
	private int								lampId;
	/**
	 * The last command bytes sent, kept so that each echo can be compared against them and resent.
	 */
	private byte[]                           openTimecmd;
	private byte[]                           closeTimecmd;
	private int                             scanRetries = 0;
	/**
	 * Shared by the open and close echo checks. It is reset on a match, or after the limit of
	 * three resends.
	 */
	private int                             resendCount = 0;
	private boolean                         rescanning = false;
	private boolean                         resending = false;
	private boolean                         connecting = false;
	/**
	 * A fixed 10-byte buffer that the first 10 bytes of each echo are copied into.
	 */
	private byte[]                          ackEcho = new byte[10];
	private final BroadcastReceiver			mGattUpdateReceiver = new LampTimeReceiver(this);

	/**
	 * Each static accessor below reads or writes exactly one field of the given fragment and does
	 * no other work.
	 */
	public static void setBleService(RQ_LampTime fragment, RQBLEService rqbleService) {
		fragment.mBleService = rqbleService;
	}

	public static RQBLEService getBleService(RQ_LampTime fragment) {
		return fragment.mBleService;
	}

	public static int getGroupIndex(RQ_LampTime fragment) {
		return fragment.groupIndex;
	}

	public static int getSceneIndex(RQ_LampTime fragment) {
		return fragment.sceneIndex;
	}

	public static TextView getCloseTimeText(RQ_LampTime fragment) {
		return fragment.tv_lamptime_closetime;
	}

	public static TextView getOpenTimeText(RQ_LampTime fragment) {
		return fragment.tv_lamptime_opentime;
	}

	public static CheckBox getAllCheckBox(RQ_LampTime fragment) {
		return fragment.cb_lamptime_all;
	}

	public static LampInfo getCurrentLamp(RQ_LampTime fragment) {
		return fragment.currentLamp;
	}

	public static SlipButton getCloseSwitch(RQ_LampTime fragment) {
		return fragment.sb_close_switch;
	}

	public static SlipButton getOpenRepeat(RQ_LampTime fragment) {
		return fragment.sb_open_repeat;
	}

	public static SlipButton getOpenSwitch(RQ_LampTime fragment) {
		return fragment.sb_open_switch;
	}

	public static SlipButton getCloseRepeat(RQ_LampTime fragment) {
		return fragment.sb_close_repeat;
	}

	public static void clearInitial(RQ_LampTime fragment) {
		fragment.initialize = false;
	}

	public static boolean isInitial(RQ_LampTime fragment) {
		return fragment.initialize;
	}

	public static void setTimeSetPending(RQ_LampTime fragment) {
		fragment.isSetTime = true;
	}

	public static boolean isWriting(RQ_LampTime fragment) {
		return fragment.isWrite;
	}

	public static boolean isTimeSetPending(RQ_LampTime fragment) {
		return fragment.isSetTime;
	}

	public static void markStopped(RQ_LampTime fragment) {
		fragment.isStopped = true;
	}

	public static boolean isScanning(RQ_LampTime fragment) {
		return fragment.isScanning;
	}

	public static void setStartHour(RQ_LampTime fragment, int hour) {
		fragment.startRestHour = hour;
	}

	public static void setStartMinute(RQ_LampTime fragment, int minute) {
		fragment.startRestMinute = minute;
	}

	public static void setEndHour(RQ_LampTime fragment, int hour) {
		fragment.endRestHour = hour;
	}

	public static void setEndMinute(RQ_LampTime fragment, int minute) {
		fragment.endRestMinute = minute;
	}

	public static void setStartHourText(RQ_LampTime fragment, String hour) {
		fragment.startHour = hour;
	}

	public static void setStartMinuteText(RQ_LampTime fragment, String minute) {
		fragment.startMinute = minute;
	}

	public static void setEndHourText(RQ_LampTime fragment, String hour) {
		fragment.endHour = hour;
	}

	public static String getStartHourText(RQ_LampTime fragment) {
		return fragment.startHour;
	}

	public static String getStartMinuteText(RQ_LampTime fragment) {
		return fragment.startMinute;
	}

	public static String getEndHourText(RQ_LampTime fragment) {
		return fragment.endHour;
	}

	public static String getEndMinuteText(RQ_LampTime fragment) {
		return fragment.endMinute;
	}

	public static void setEndMinuteText(RQ_LampTime fragment, String minute) {
		fragment.endMinute = minute;
	}

	public static void setAckCount(RQ_LampTime fragment, int count) {
		fragment.receivedAckCountTime = count;
	}

	public static int getAckCount(RQ_LampTime fragment) {
		return fragment.receivedAckCountTime;
	}

	public static int getDoneCount(RQ_LampTime fragment) {
		return fragment.sReadyCount;
	}

	public static boolean isWaitingTimeout(RQ_LampTime fragment) {
		return fragment.timeoutArmed;
	}

	public static void setCurrentIndex(RQ_LampTime fragment, int currentIndex) {
		fragment.index = currentIndex;
	}

	public static LampInfo getSelectedLamp(RQ_LampTime fragment) {
		return fragment.selectedLamp;
	}

	public static void setSelectedLamp(RQ_LampTime fragment, LampInfo lampInfo) {
		fragment.selectedLamp = lampInfo;
	}

	public static int getDiscoveredCount(RQ_LampTime fragment) {
		return fragment.foundCount;
	}

	public static int getPendingCount(RQ_LampTime fragment) {
		return fragment.pendingCount;
	}

	public static void resetScanRetries(RQ_LampTime fragment) {
		fragment.scanRetries = 0;
	}

	public static int getLampCount(RQ_LampTime fragment) {
		return fragment.iLampCount;
	}

	public static void setFoundPending(RQ_LampTime fragment, boolean found) {
		fragment.foundPending = found;
	}

	public static void setRetryScan(RQ_LampTime fragment, boolean retry) {
		fragment.rescanning = retry;
	}

	public static boolean isRetryScan(RQ_LampTime fragment) {
		return fragment.rescanning;
	}

	public static boolean isResending(RQ_LampTime fragment) {
		return fragment.resending;
	}

	public static void clearResending(RQ_LampTime fragment) {
		fragment.resending = false;
	}

	public static boolean isConnecting(RQ_LampTime fragment) {
		return fragment.connecting;
	}

	public static void setConnecting(RQ_LampTime fragment, boolean connecting) {
		fragment.connecting = connecting;
	}

	
	
	/**
	 * Wires up the views, the scanner, the receiver, the service binding and the click listeners.
	 * It reads no timer data; that happens later through initFromList and startSync.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_lamptime, container, false);
		bluetoothManager = (BluetoothManager)view.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = this.bluetoothManager.getAdapter();
		// getArguments() must not be null. Missing keys give group 0, scene -1 and lamp 0.
		this.groupIndex = getArguments().getInt("GROUP_INDEX", 0);
		this.sceneIndex = getArguments().getInt("SCENE_INDEX", -1);
		this.lampId = getArguments().getInt("LAMP_INDEX");
		this.tv_time_Top = (TextView) view.findViewById(R.id.tv_time_Top);
		this.ibtn_index = (ImageButton) view.findViewById(R.id.ibtn_time_Index);
		this.sb_open_switch = (SlipButton) view.findViewById(R.id.sb_open_switch);
		this.sb_open_repeat = (SlipButton) view.findViewById(R.id.sb_open_repeat);
		
		this.sb_close_switch = (SlipButton) view.findViewById(R.id.sb_close_switch);
		this.sb_close_repeat = (SlipButton) view.findViewById(R.id.sb_close_repeat);
		this.tv_lamptime_opentime = (TextView) view.findViewById(R.id.tv_lamptime_opentime);
		this.tv_lamptime_closetime = (TextView) view.findViewById(R.id.tv_lamptime_closetime);
		this.btn_lamptime_save = (Button) view.findViewById(R.id.btn_lamptime_save);
		this.tv_time_name = (TextView) view.findViewById(R.id.tv_time_name);
		this.cb_lamptime_all = (CheckBox) view.findViewById(R.id.cb_lamptime_all);
		this.cb_lamptime_delay = (CheckBox) view.findViewById(R.id.cb_lamptime_delay);
		// The scanner exists only from LOLLIPOP on, and setScanning makes the same version check
		// before using it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.scanner = new BleScanner(this.getActivity());
			// When initialize() fails, goBack is called, but the method still sets the listener
			// and goes on.
			if(!this.scanner.initialize()) {
				MainActivity.goBack();
			}
			this.scanner.setScanListener(this.scanResultCallback);
		}

		// Registered here and unregistered in onDestroyView, so each created view registers
		// exactly once.
		this.getActivity().registerReceiver(this.mGattUpdateReceiver, MainActivity.buildActionFilter());
		Intent serviceIntent = new Intent(this.getActivity(), RQBLEService.class);
		// The bind goes through the application context.
		this.getActivity().getApplicationContext().bindService(serviceIntent, this.bleConnection, Context.BIND_AUTO_CREATE);
		this.tv_time_Top.setText(R.string.title_lamptime);
		this.ibtn_index.setVisibility(View.VISIBLE);
		this.ibtn_index.setOnClickListener(new MainActivityClickListener(this));
		this.tv_lamptime_opentime.setOnClickListener(new StartTimePickerListener(this));
		this.tv_lamptime_closetime.setOnClickListener(new EndTimePickerListener(this));
		this.btn_lamptime_save.setOnClickListener(new SetTimeClickListener(this));
		this.cb_lamptime_all.setOnCheckedChangeListener(new TimeEnableChangeListener(this));
		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	/**
	 * Saves the on-screen timer to the database each time the fragment stops. It returns early
	 * when initFromList has not yet set currentLamp.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		if (this.currentLamp == null) return;
		Iterator iterator;
		int updated;
		// With "all" checked, every registry lamp with isUsed 1 gets the same values. The save
		// counts as a success only when the summed update results equal sAllCount; for example,
		// three group lamps each updating one row give 3, which matches an sAllCount of 3.
		if(this.cb_lamptime_all.isChecked()) {
			updated = 0;
			iterator = AppState.lamps.iterator();

			while(iterator.hasNext()) {
				LampInfo lamp = (LampInfo)iterator.next();
				if(lamp.isUsed == 1) {
					int openSwitch = this.sb_open_switch.isChecked()? 1 : 0;
					// Times are stored as four digits, so "18" and "00" become "1800", the form
					// that applyTimeText reads back with substring.
					String openTime = this.startHour +  this.startMinute;
					// The one delay box feeds both the open and the close delay.
					int openDelay = this.cb_lamptime_delay.isChecked()? 1 : 0;
					int openRepeat = this.sb_open_repeat.isChecked()? 1: 0;
					int closeSwitch = this.sb_close_switch.isChecked()? 1 : 0;
					String closeTime = this.endHour + this.endMinute;
					int closeDelay = this.cb_lamptime_delay.isChecked()? 1 : 0;
					int closeRepeat = this.sb_close_repeat.isChecked()? 1: 0;
					lamp.timeOpen = openSwitch;
					lamp.timeOpenTime = openTime;
					lamp.timeOpenDelay = openDelay;
					lamp.timeOpenRepeat = openRepeat;
					lamp.timeClose = closeSwitch;
					lamp.timeCloseTime = closeTime;
					lamp.timeCloseDelay = closeDelay;
					lamp.timeCloseRepeat = closeRepeat;
					updated += this.mDbHelper.updateSceneLampTime(lamp);
				}
			}
			if(updated == this.sAllCount) {
				AppState.showToast(this.getActivity(), R.string.toast_save_suc);
			} else {
				AppState.showToast(this.getActivity(), R.string.toast_save_fail);
			}
		} else {
			this.currentLamp.timeOpen = this.sb_open_switch.isChecked()? 1 : 0;
			this.currentLamp.timeOpenTime = this.startHour +  this.startMinute;
			this.currentLamp.timeOpenDelay = this.cb_lamptime_delay.isChecked()? 1 : 0;
			this.currentLamp.timeOpenRepeat = this.sb_open_repeat.isChecked()? 1: 0;
			this.currentLamp.timeClose = this.sb_close_switch.isChecked()? 1 : 0;
			this.currentLamp.timeCloseTime = this.endHour + this.endMinute;
			this.currentLamp.timeCloseDelay = this.cb_lamptime_delay.isChecked()? 1 : 0;
			this.currentLamp.timeCloseRepeat = this.sb_close_repeat.isChecked()? 1: 0;
			int result = this.mDbHelper.updateSceneLampTime(this.currentLamp);
			// A single lamp counts as saved only when exactly one row is updated.
			if(result == 1) {
				AppState.showToast(this.getActivity(), R.string.toast_save_suc);
			} else {
				AppState.showToast(this.getActivity(), R.string.toast_save_fail);
			}
		}

	}

	/**
	 * Tears down scanning, the connect wait, connections, the receiver and the service binding.
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Set first, so that callbacks arriving during teardown cannot start a new scan.
		this.isPaused = true;
		if(this.isScanning) {
			this.setScanning(false);
		}

		if(this.timeoutArmed) {
			this.disarmTimeout();
		}

		if(!this.isStopped && this.mBleService != null) {
			Iterator iterator = AppState.lamps.iterator();

			while(iterator.hasNext()) {
				LampInfo lamp = (LampInfo)iterator.next();
				// Only lamps not in state 80 are closed, and closeDevice is called statically on
				// RQBLEService.
				if(lamp.state != 80) {
					RQBLEService.closeDevice(lamp.mac);
				}
			}
		}

		// This pairs with the registerReceiver call in onCreateView(), and the unbind with its
		// bindService call.
		this.getActivity().unregisterReceiver(this.mGattUpdateReceiver);
		this.getActivity().getApplicationContext().unbindService(this.bleConnection);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 5 sets the open time and 6 the close time. The int and the two-digit string are
		// updated together, so 7 becomes "07".
		if(resultCode == Activity.RESULT_OK && data != null) {
			switch(requestCode) {
				case 5:
					// A missing extra gives 0, which is shown as "00".
					this.startRestHour = data.getIntExtra("com.normevo.ble.lamp.EXTRA_HOUR", 0);
					this.startRestMinute = data.getIntExtra("com.normevo.ble.lamp.EXTRA_MINUTE", 0);
					this.startHour = String.format("%1$02d", new Object[]{Integer.valueOf(this.startRestHour)});
					this.startMinute = String.format("%1$02d", new Object[]{Integer.valueOf(this.startRestMinute)});
					this.tv_lamptime_opentime.setText(this.startHour + ":" + this.startMinute);
					break;
				case 6:
					this.endRestHour = data.getIntExtra("com.normevo.ble.lamp.EXTRA_HOUR", 0);
					this.endRestMinute = data.getIntExtra("com.normevo.ble.lamp.EXTRA_MINUTE", 0);
					this.endHour = String.format("%1$02d", new Object[]{Integer.valueOf(this.endRestHour)});
					this.endMinute = String.format("%1$02d", new Object[]{Integer.valueOf(this.endRestMinute)});
					this.tv_lamptime_closetime.setText(this.endHour + ":" + this.endMinute);
			}
		}

	}

	/**
	 * Creates the database helper and takes the first scene row for lampId and sceneIndex; an
	 * empty result throws on get(0). It then copies the live state from the registry and counts
	 * the group.
	 */
	public static void initFromList(RQ_LampTime fragment) {
		fragment.mDbHelper = new GroupDatabase(fragment.getActivity());
		List<LampInfo> lampRows = fragment.mDbHelper.getSceneLamps(fragment.lampId, fragment.sceneIndex);
		fragment.currentLamp = lampRows.get(0);
		fragment.sReadyCount = 0;
		fragment.sAllCount = 0;
		fragment.iLampCount = AppState.lamps.size();
		Iterator iterator = AppState.lamps.iterator();

		// The outer loop runs only once, since it returns after the inner loop.
		while(true) {
			while(iterator.hasNext()) {
				LampInfo lamp = (LampInfo)iterator.next();
				// When no registry lamp has this lampId, currentLamp keeps the state from its
				// database row and selectedLamp is left unchanged.
				if(lamp.lampId == fragment.lampId) {
					fragment.currentLamp.state = lamp.state;
					fragment.selectedLamp = fragment.currentLamp;
				}

				// sAllCount counts used lamps in currentLamp's group, and sReadyCount counts those
				// among them already in state 80.
				if(lamp.isUsed == 1 && lamp.groupId == fragment.currentLamp.groupId) {
					++fragment.sAllCount;
					if(lamp.state == 80) {
						++fragment.sReadyCount;
					}
				}

				// Every registry lamp's retryCount is reset to 0 here.
				lamp.retryCount  = 0;
			}

			fragment.tv_time_name.setText(fragment.currentLamp.name);
			return;
		}
	}

	public static void startSyncOf(RQ_LampTime fragment) {
		fragment.startSync();
	}

	/**
	 * Once the current lamp is in state 80, either asks it for its timer (read code 3) or fills
	 * the screen from the stored strings. Otherwise it starts a connect and arms the 5000 ms wait,
	 * and the later state-80 report calls startSync again.
	 */
	private void startSync() {
		this.initialize = true;
		// The controls stay disabled until the stored timer is shown or enableControls is called.
		this.setControlsEnabled(false);
		if(this.currentLamp.state == 80) {
			this.countLampStates();
			// A read is requested only when both stored times are empty. When only one is empty,
			// applyTimeText puts its default in its place.
			if(this.currentLamp.timeOpenTime.isEmpty() && this.currentLamp.timeCloseTime.isEmpty()) {
				this.sendReadRequest(3, this.currentLamp.mac);
			} else {
				this.applyTimeText(0, this.currentLamp.timeOpenTime);
				this.applyTimeText(1, this.currentLamp.timeCloseTime);
				this.setControlsEnabled(true);
				this.initialize = false;
				AppState.showToast(this.getActivity(), R.string.toast_lamp_connsucess);
			}
		} else {
			this.mBleService.connect(this.currentLamp.mac);
			this.armTimeout();
		}
	}

	public static void enableControls(RQ_LampTime fragment) {
		fragment.setControlsEnabled(true);
	}

	private void setControlsEnabled(boolean enabled) {
		this.tv_lamptime_opentime.setEnabled(enabled);
		this.sb_open_repeat.setEnabled(enabled);
		this.sb_open_switch.setEnabled(enabled);
		this.tv_lamptime_closetime.setEnabled(enabled);
		this.sb_close_repeat.setEnabled(enabled);
		this.sb_close_switch.setEnabled(enabled);
		this.btn_lamptime_save.setEnabled(enabled);
		this.cb_lamptime_all.setEnabled(enabled);
		this.cb_lamptime_delay.setEnabled(enabled);
	}

	/**
	 * Handles a state report for the device at address. For states 21 and 80, the registry entry
	 * with that mac takes the new state and becomes selectedLamp, and the group counts are rebuilt
	 * before the switch acts.
	 */
	public static void onLampStateChanged(RQ_LampTime fragment, int state, String address) {

		if(state == 21 || state == 80) {
			fragment.sReadyCount = 0;
			fragment.sAllCount = 0;
			Iterator iterator = AppState.lamps.iterator();

			while(iterator.hasNext()) {
				LampInfo lamp = (LampInfo)iterator.next();
				if(lamp.mac.equals(address)) {
					lamp.state = state;
					fragment.selectedLamp = lamp;
				}

				if(lamp.isUsed == 1 && lamp.groupId == fragment.currentLamp.groupId) {
					++fragment.sAllCount;
					if(lamp.state == 80) {
						++fragment.sReadyCount;
					}
				}
			}
		}

		byte[] encoded;
		int code;
		int seed;
		switch(state) {
			case 10:
				// For state 10, selectedLamp is not updated above, so firm comes from whichever
				// lamp was selected last.
				code = fragment.selectedLamp.firm;
				seed = AppState.randomSeed();
				encoded = AppState.buildAuthCode(code, seed, AppState.hexToBytes("0201060302515206"));
				// The command is the low 8 bits of the seed followed by the first 4 encoded
				// bytes. buildAuthCode must return at least 4 bytes, or arraycopy throws.
				byte[] command = new byte[5];
				// For example, a seed of 0x1234 gives 0x34 as the first byte. The command is
				// written with code 6.
				command[0] = (byte)seed;
				System.arraycopy(encoded, 0, command, 1, 4);
				fragment.mBleService.writeCharacteristic(6, address, command);
				break;
			case 21:
				// Losing a connection drops any write or timer set in progress.
				fragment.isWrite = false;
				fragment.isSetTime = false;
				if(fragment.isStopped) {
					fragment.setControlsEnabled(false);
				} else {
					if(fragment.timeoutArmed) {
						fragment.disarmTimeout();
					}

					if (!fragment.isPaused) {
						// In connecting mode, the next found lamp is connected at once.
						if (fragment.connecting) {
							fragment.connectFoundLamp();
						} else {
							// The scan moves on only when the selected lamp's retryCount is 0 or
							// less.
							if (fragment.selectedLamp.retryCount <= 0) {
								fragment.setControlsEnabled(false);
								if (address.equals(fragment.currentLamp.mac)) {
									AppState.showToast(fragment.getActivity(), R.string.toast_lamp_disconnect);
								}
								fragment.scanNext(true);
							}
						}
					}
				}
				break;
			case 80:
				if(fragment.timeoutArmed) {
					fragment.disarmTimeout();
				}

				// The current lamp reaching state 80 restarts startSync, which then reads or shows
				// its timer.
				if(address.equals(fragment.currentLamp.mac)) {
					fragment.currentLamp.state = 80;
					fragment.startSync();
				}

				// Scanning onward continues while fewer lamps are ready than the registry holds.
				// While rescanning, a found lamp is connected instead.
				if(fragment.sReadyCount < fragment.iLampCount) {
					if(fragment.rescanning) {
						fragment.connectFoundLamp();
					} else {
						fragment.scanNext(true);
					}
				}
				break;
		}
	}

	public static void sendReadRequestOf(RQ_LampTime fragment, int command, String address) {
		fragment.sendReadRequest(command, address);
	}

	/**
	 * The command code is passed unchanged to readCharacteristic. startSync uses 3, and onOpenAck
	 * uses 4.
	 */
	private void sendReadRequest(int command, String address) {
		this.mBleService.readCharacteristic(command, address);
	}

	public static void setScanningOf(RQ_LampTime fragment, boolean scan) {
		fragment.setScanning(scan);
	}

	private void setScanning(boolean scan) {
		try {
			if(scan) {
				if(this.isPaused) {
					return;
				}

				// scanRetries allows one scan pass. A further start request while it is above
				// zero stops scanning instead, so callers reset it to 0 before asking for a
				// rescan.
				if(this.scanRetries > 0) {
					this.setScanning(false);
					return;
				}

				++this.scanRetries;
				// Each start makes a new Handler that runs ScanTimeoutRunnable after 5000 ms.
				this.scanHandler = new Handler(this.getActivity().getMainLooper());
				this.scanTimeoutTask = new ScanTimeoutRunnable(this);
				this.scanHandler.postDelayed(this.scanTimeoutTask, 5000L);
				// foundCount is zeroed so that onDeviceFound counts from this scan pass.
				this.foundCount = 0;
				this.isScanning = true;
				// The same LOLLIPOP check as in onCreateView(): scanner only exists from that level,
				// and older versions use startLeScan.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					this.bluetoothAdapter.startLeScan(this.callback);
				} else {
					this.scanner.startScan();
				}
			} else {
				// Also runs when no scan is active. The handler cleanup is skipped when no timeout
				// was posted.
				this.isScanning = false;
				if(this.scanHandler != null) {
					this.scanHandler.removeCallbacks(this.scanTimeoutTask);
					this.scanTimeoutTask = null;
					this.scanHandler = null;
				}

				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					this.bluetoothAdapter.stopLeScan(this.callback);
				} else {
					this.scanner.stopScan();
				}
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed. A start that throws in startScan leaves
			// isScanning true.
			e.printStackTrace();
		}
	}

	/**
	 * Matches the device against only the first iLampCount registry entries. A match sets index
	 * and state 7.
	 */
	public static void onDeviceFound(RQ_LampTime fragment, BluetoothDevice device) {
		boolean found = false;
		String address = device.getAddress();

		for (int i = 0; i < fragment.iLampCount; i++) {
			if (AppState.lamps.get(i).mac.equals(address)) {
				fragment.index = i;
				AppState.lamps.get(i).state = 7;
				found = true;
				break;
			}
		}

		if (found) {
			fragment.countLampStates();
			// Scanning stops once the found lamps, or the ready and found lamps together, reach
			// iLampCount. For example, with iLampCount 4, two ready lamps and two found lamps make
			// 4. Both counts come from countLampStates, which counts only the current group.
			if (fragment.foundCount == fragment.iLampCount || fragment.sReadyCount + fragment.foundCount == fragment.iLampCount) {
				fragment.setScanning(false);
			}

			// No found lamp is connected while a connect wait is armed.
			if (!fragment.timeoutArmed) {
				fragment.connectFoundLamp();
			}
		}

	}

	public static void connectFoundLampOf(RQ_LampTime fragment) {
		fragment.connectFoundLamp();
	}

	private void connectFoundLamp() {
		// The connect step runs in ScanRunnable on the UI thread, not on the caller's thread.
		this.getActivity().runOnUiThread(new ScanRunnable(this));
	}

	/**
	 * Builds a command string from the 14-digit yyyyMMddHHmmss timestamp, the hour, the minute and
	 * a flag value, each of the last three written as two decimal digits. The string is then
	 * passed to hexToBytes.
	 */
	public static void sendTimeSet(RQ_LampTime fragment, int command) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentTime = new Date(System.currentTimeMillis());
		String formattedDate = dateFormat.format(currentTime);
		int flags;
		switch (command) {
			case 3:
				// The flags are repeat 1, delay 0x02 and switch 0x50. For example, open at 07:05
				// with repeat and switch on and delay off gives 0x51, which is 81, so the string
				// ends in "070581" and is 20 characters long.
				flags = fragment.sb_open_repeat.isChecked() ? 1 : 0;
				if (fragment.cb_lamptime_delay.isChecked()) {
					flags |= 0x02;
				}
				if (fragment.sb_open_switch.isChecked()) {
					flags |= 0x50;
				}
				String openTimeContent = String.format("%1$s%2$02d%3$02d%4$02d",
						formattedDate, fragment.startRestHour, fragment.startRestMinute, flags);
				fragment.openTimecmd = AppState.hexToBytes(openTimeContent);
				fragment.isWrite = true;
				fragment.receivedAckCountTime = 0;
				// Only the open command resets the ack count and arms LampTimeStartRunnable for
				// 3000 ms; the close command does neither.
				fragment.sendHandler = new Handler();
				fragment.sendTimeoutTask = new LampTimeStartRunnable(fragment);
				fragment.sendHandler.postDelayed(fragment.sendTimeoutTask, 3000L);
				// With "all" checked, every registry lamp in state 80 with isUsed 1 gets the
				// command, whatever its group.
				if(fragment.cb_lamptime_all.isChecked()) {
					Iterator iterator = AppState.lamps.iterator();

					while(iterator.hasNext()) {
						LampInfo lamp = (LampInfo)iterator.next();
						if(lamp.state == 80 && lamp.isUsed == 1) {
							fragment.mBleService.writeCharacteristic(command, lamp.mac, fragment.openTimecmd);
						}
					}
				} else {
					fragment.mBleService.writeCharacteristic(command, fragment.currentLamp.mac, fragment.openTimecmd);
				}
				break;
			case 4:
				flags = fragment.sb_close_repeat.isChecked()? 1 : 0;
				if (fragment.cb_lamptime_delay.isChecked()) {
					flags |= 0x02;
				}
				if (fragment.sb_close_switch.isChecked()) {
					flags |= 0x50;
				}
				String closeTimeContent = String.format("%1$s%2$02d%3$02d%4$02d",
						formattedDate, fragment.endRestHour, fragment.endRestMinute, flags);
				fragment.closeTimecmd = AppState.hexToBytes(closeTimeContent);
				fragment.isWrite = true;
				if(fragment.cb_lamptime_all.isChecked()) {
					Iterator iterator = AppState.lamps.iterator();
					
					while(iterator.hasNext()) {
						LampInfo lamp = (LampInfo)iterator.next();
						if(lamp.state == 80 && lamp.isUsed == 1) {
							fragment.mBleService.writeCharacteristic(command, lamp.mac, fragment.closeTimecmd);
						}
					}
				} else {
					fragment.mBleService.writeCharacteristic(command, fragment.currentLamp.mac, fragment.closeTimecmd);
				}
		}

	}

	/**
	 * Parses an "HHmm" string, so "0730" gives "07" and "30", that is 7 and 30. A non-empty string
	 * shorter than four characters throws, and non-digits throw NumberFormatException. An empty
	 * open time becomes 18:00, and an empty close time 21:00.
	 */
	private void applyTimeText(int which, String time) {
		switch(which) {
			case 0:
				if(time.isEmpty()) {
					this.startHour = "18";
					this.startMinute = "00";
					this.startRestHour = 18;
					this.startRestMinute = 0;
				} else {
					this.startHour = time.substring(0, 2);
					this.startMinute = time.substring(2, 4);
					this.startRestHour = Integer.parseInt(this.startHour);
					this.startRestMinute = Integer.parseInt(this.startMinute);
				}

				this.sb_open_switch.setChecked(this.currentLamp.timeOpen == 1);
				this.sb_open_repeat.setChecked(this.currentLamp.timeOpenRepeat == 1);
				boolean delay = this.currentLamp.timeOpenDelay == 1;
				// The delay box is shared between open and close. startSync applies close after
				// open, so the close delay is what stays shown.
				this.cb_lamptime_delay.setChecked(delay);
				this.tv_lamptime_opentime.setText(this.startHour + ":" + this.startMinute);
				break;
			case 1:
				if(!time.isEmpty() && time != null) {
					this.endHour = time.substring(0, 2);
					this.endMinute = time.substring(2, 4);
					this.endRestHour = Integer.parseInt(this.endHour);
					this.endRestMinute = Integer.parseInt(this.endMinute);
				} else {
					this.endHour = "21";
					this.endMinute = "00";
					this.endRestHour = 21;
					this.endRestMinute = 0;
				}

				this.sb_close_switch.setChecked(this.currentLamp.timeClose == 1);
				this.sb_close_repeat.setChecked(this.currentLamp.timeCloseRepeat == 1);
				delay = this.currentLamp.timeCloseDelay == 1;
				this.cb_lamptime_delay.setChecked(delay);
				this.tv_lamptime_closetime.setText(this.endHour + ":" + this.endMinute);
		}

	}

	public static void countLampStatesOf(RQ_LampTime fragment) {
		fragment.countLampStates();
	}

	/**
	 * All four counters are zeroed first, so each call gives a fresh count and never adds to an
	 * old one.
	 */
	private void countLampStates() {
		this.sReadyCount = 0;
		this.sAllCount = 0;
		this.pendingCount = 0;
		this.foundCount = 0;
		Iterator iterator = AppState.lamps.iterator();

		while(iterator.hasNext()) {
			LampInfo lamp = (LampInfo)iterator.next();
			// Only selected lamps in the current lamp's group are counted. State 80 counts as
			// ready and state 7 as found. Any other state counts as pending when retryCount >= 0, so
			// lamps with negative retryCount appear only in sAllCount.
			if(lamp.isUsed == 1 && lamp.groupId == this.currentLamp.groupId) {
				++this.sAllCount;
				if(lamp.state == 80) {
					++this.sReadyCount;
				} else if(lamp.state == 7) {
					++this.foundCount;
				} else if(lamp.retryCount >= 0) {
					++this.pendingCount;
				}
			}
		}

	}

	public static void scanNextOf(RQ_LampTime fragment, boolean forward) {
		fragment.scanNext(forward);
	}

	/**
	 * Picks the start position. Going forward moves index on by one and wraps to 0 past the last
	 * entry; otherwise the search starts at 0. For example, with iLampCount 3, index 2 gives 0 and
	 * index 0 gives 1.
	 */
	private void scanNext(boolean forward) {
		// Any rescan in progress ends here. It is set again below only when a new rescan starts.
		this.rescanning = false;
		int from = 0;
		if (forward) {
			if (this.index + 1 >= this.iLampCount) {
				from = 0;
			} else {
				++this.index;
				from = this.index;
			}
		}

		int i;
		for(i = from; i < this.iLampCount; ++i) {
			this.selectedLamp = AppState.lamps.get(i);
			// foundPending is only ever set to true in this method; it is cleared only through
			// setFoundPending. Until a caller clears it, the rescan checks below never run.
			if(this.selectedLamp.state != 80) {
				this.foundPending = true;
				this.index = i;
				// Only a lamp with negative retryCount is connected, and each attempt raises retryCount
				// by one, so the lamp is skipped once retryCount reaches 0. At most one connect
				// starts per call.
				if(this.selectedLamp.retryCount < 0) {
					this.selectedLamp.retryCount +=1;
					if(!this.timeoutArmed) {
						this.armTimeout();
					}

					this.mBleService.connect(this.selectedLamp.mac);
					break;
				}
			}
		}

		// When nothing is pending, no scan is running, the search started at 0 and no wait is
		// armed, the counts are rebuilt. A rescan starts when not every lamp is ready, yet the
		// pending, ready and found lamps together reach iLampCount. For example, one ready and two
		// pending lamps against an iLampCount of 3 give 3 >= 3.
		if(!this.foundPending && !this.isScanning && from == 0 && !this.timeoutArmed) {
			this.countLampStates();
			if(this.sReadyCount < this.iLampCount && this.pendingCount + this.sReadyCount + this.foundCount >= this.iLampCount) {
				this.scanRetries = 0;
				this.rescanning = true;
				this.setScanning(true);
			}
		}

		// The same check again. It is skipped whenever the first block started a scan, because
		// setScanning sets isScanning.
		if(!this.foundPending && !this.isScanning && from == 0 && !this.timeoutArmed) {
			this.countLampStates();
			if(this.sReadyCount < this.iLampCount && this.pendingCount + this.sReadyCount + this.foundCount >= this.iLampCount) {
				this.scanRetries = 0;
				this.rescanning = true;
				this.setScanning(true);
			}
		}

	}

	public static void armTimeoutOf(RQ_LampTime fragment) {
		fragment.armTimeout();
	}

	/**
	 * timeoutArmed is true while the 5000 ms wait is armed, not after it fires, and disarmTimeout
	 * clears it. Checking both the flag and the handler keeps only one wait in flight.
	 */
	private void armTimeout() {
		if(!this.timeoutArmed && this.waitHandler == null) {
			this.timeoutArmed = true;
			this.waitHandler = new Handler(this.getActivity().getMainLooper());
			this.waitTimeoutTask = new ConnectRunnable(this);
			// ConnectRunnable runs on the main looper after 5000 ms, unless disarmTimeout removes
			// it first.
			this.waitHandler.postDelayed(this.waitTimeoutTask, 5000L);
		}

	}

	public static void disarmTimeoutOf(RQ_LampTime fragment) {
		fragment.disarmTimeout();
	}

	/**
	 * Clears the flag before cancelling, and does nothing more when no wait was armed.
	 */
	private void disarmTimeout() {
		this.timeoutArmed = false;
		if(this.waitHandler != null) {
			this.waitHandler.removeCallbacks(this.waitTimeoutTask);
			this.waitTimeoutTask = null;
			this.waitHandler = null;
		}

	}

	public static void onOpenAck(RQ_LampTime fragment, byte[] response, String address) {
		// Only the first 10 response bytes are compared, and a shorter response throws. Because
		// ackEcho is always 10 bytes, a match is only possible while openTimecmd is exactly 10 bytes
		// long.
		System.arraycopy(response,0, fragment.ackEcho,0,10);
		if(!Arrays.equals(fragment.ackEcho,fragment.openTimecmd)){
			// A mismatch resends to the same address while resendCount is below 3. After three
			// resends (1, 2, 3), the next mismatch calls finishSync and resets the count.
			if(fragment.resendCount >= 3) {
				fragment.finishSync();
				fragment.resendCount = 0;
			} else {
				++fragment.resendCount;
				fragment.resending = true;
				fragment.mBleService.writeCharacteristic(3, address, fragment.openTimecmd);
			}
		} else {
			fragment.resendCount = 0;
			// With "all" checked, the read with code 4 goes to every ready used lamp in the group,
			// but only once the matching echoes reach sReadyCount. The count is zeroed first, so
			// onCloseAck starts counting again from 0.
			if(fragment.cb_lamptime_all.isChecked()) {
				++fragment.receivedAckCountTime;
				if(fragment.receivedAckCountTime >= fragment.sReadyCount) {
					fragment.receivedAckCountTime = 0;
					Iterator iterator = AppState.lamps.iterator();

					while(iterator.hasNext()) {
						LampInfo lamp = (LampInfo)iterator.next();
						if(lamp.state == 80 && lamp.isUsed == 1 && lamp.groupId == fragment.currentLamp.groupId) {
							fragment.sendReadRequest(4, lamp.mac);
						}
					}
				}
			} else {
				fragment.sendReadRequest(4, fragment.currentLamp.mac);
			}
		}


	}

	/**
	 * Checks the close echo against closeTimecmd with the same resend limit, resending with code
	 * 4.
	 */
	public static void onCloseAck(RQ_LampTime fragment, byte[] response, String address) {
		System.arraycopy(response,0, fragment.ackEcho,0,10);
		if(!Arrays.equals(fragment.ackEcho,fragment.closeTimecmd)){
			if(fragment.resendCount >= 3) {
				fragment.finishSync();
				fragment.resendCount = 0;
			} else {
				++fragment.resendCount;
				fragment.resending = true;
				fragment.mBleService.writeCharacteristic(4, address, fragment.closeTimecmd);
			}
		} else {
			fragment.resendCount = 0;
			// In "all" mode, finishSync runs only once the matches reach sReadyCount. The count is
			// not reset here, so finishSync still sees it at or above sReadyCount and shows the
			// toast.
			if(fragment.cb_lamptime_all.isChecked()) {
				++fragment.receivedAckCountTime;
				if(fragment.receivedAckCountTime < fragment.sReadyCount) {
					return;
				}
			}

			fragment.finishSync();
		}

	}

	public static void finishSyncOf(RQ_LampTime fragment) {
		fragment.finishSync();
	}

	/**
	 * Ends a write. While a timer set is pending, it shows the success toast unless the fragment
	 * is stopped. It then cancels the 3000 ms send task.
	 */
	private void finishSync() {
		if(this.isWrite) {
			this.isWrite = false;
			if(this.isSetTime) {
				if(this.cb_lamptime_all.isChecked()) {
					// When fewer echoes than sReadyCount were counted, for example after the
					// resend limit was reached, isSetTime stays set and no toast is shown.
					if(this.receivedAckCountTime >= this.sReadyCount) {
						this.isSetTime = false;
						if(!this.isStopped) {
							AppState.showToast(this.getActivity(), R.string.toast_lamp_timesetok);
						}
					} else {
						this.isWrite = false;
					}
				} else {
					this.isSetTime = false;
					if(!this.isStopped) {
						AppState.showToast(this.getActivity(), R.string.toast_lamp_timesetok);
					}
				}
			}
		}

		if(this.sendHandler != null) {
			this.sendHandler.removeCallbacks(this.sendTimeoutTask);
			this.sendTimeoutTask = null;
			this.sendHandler = null;
		}

	}
}
