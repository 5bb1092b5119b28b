/*
 * Controls one BLE lamp, or every used lamp in its group when the all box is checked, from a color
 * picker, a brightness bar and buttons. onCreateView wires the views to listener objects,
 * registers a broadcast receiver and binds RQBLEService. loadLamp reads the saved scene lamp;
 * connectSelected then either reads the lamp's state or connects to it. onStateChange connects the
 * remaining lamps one by one through AppState.lamps, and falls back to a timed BLE scan.
 * buildAndSend builds each five-byte command frame and arms a 2 s reply timeout, which handleAck
 * or completeSetting clears, and onStop writes the final values back to the database.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.AppState;
import app.lamp.ui.BleScanner;
import app.lamp.ui.BrightnessSeekListener4;
import app.lamp.ui.ConnectRetryTask2;
import app.lamp.ui.DeviceSearchTask;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.HomeClickListener2;
import app.lamp.ui.LampBroadcastReceiver3;
import app.lamp.ui.LampInfo;
import app.lamp.ui.LampScanCallback2;
import app.lamp.ui.LampScanNotFoundTask;
import app.lamp.ui.LampServiceConnection5;
import app.lamp.ui.LampTickListener;
import app.lamp.ui.LampTouchListener;
import app.lamp.ui.ModeOneClickListener;
import app.lamp.ui.ModeToggleClickListener;
import app.lamp.ui.PowerClickListener;
import app.lamp.ui.PowerOnClickListener;
import app.lamp.ui.ReadStatusTask;
import app.lamp.ui.ScanListener;
import app.lamp.ui.ScanResultCallback4;
import app.lamp.ui.SwitchCheckListener;
import app.lamp.ui.SwitchFadeListener;
import app.lamp.ui.SwitchUiUpdateTask;

import android.app.ProgressDialog;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.colorpicker.ColorPicker;
import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Three Handler/Runnable pairs (scan, reply, connect) are each created when armed and set back to
 * null when cleared. A null handler therefore means no timeout of that kind is pending.
 */
public class RQ_LampSingle4 extends Fragment {
	private RQBLEService service;
	private ColorPicker picker;
	private SeekBar brightBar;
	/**
	 * Saved scene entry for this fragment's lamp, set by loadLamp; its mac is the target of single
	 * writes and its groupId picks the group used by every counter.
	 */
	private LampInfo lamp;
	private ImageView switchIcon;
	private LinearLayout seekbarLayout;
	private Button multiButton;
	private Button timeButton;
	private Button whiteButton;
	private TextView nameText;
	private TextView infoText;
	/**
	 * Lamp most recently picked by loadLamp, connectNext or an address match in onStateChange;
	 * onStateChange reads its firm and retryCount.
	 */
	private LampInfo selectedLamp;
	private GridView multiGrid;
	private CheckBox allCheck;
	private ImageButton backButton;
	private GroupDatabase database;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private int groupIndex;
	private int sceneIndex;
	private int lampIndex;
	private ProgressDialog progressDialog;
	private Handler scanHandler;
	private Runnable scanTimeout;
	private BleScanner bleScanner;
	private boolean firstLoad = true;
	/**
	 * When set, completeSetting turns switchOn on; buildAndSend clears it when an all-zero frame
	 * goes to the group.
	 */
	private boolean pendingOn = false;
	private boolean timeSetting = false;
	/**
	 * True from buildAndSend until completeSetting runs or a state 21 report arrives.
	 */
	private boolean waitingReply = false;
	/**
	 * Once set it is never cleared in this class; it silences toasts, skips closing devices in
	 * onDestroyView and keeps controls disabled on disconnect.
	 */
	private boolean quiet = false;
	/**
	 * Set only in onDestroyView; blocks scan starts and reconnects afterwards.
	 */
	private boolean paused = false;
	private boolean switchOn = false;
	private boolean pendingSwitch = false;
	/**
	 * 1 when the applied color is all zero (brightness only), 0 otherwise; showHint and applyState
	 * read it.
	 */
	private int mode = 0;
	private Handler replyHandler = null;
	private Runnable replyTimeout = null;
	private boolean scanning = false;
	private boolean connectTimerActive = false;
	private int lastColor = 0;
	private int sendBrightness = 0;
	/**
	 * Current level and color as signed bytes; readers mask with 255 to get 0 to 255.
	 */
	private byte level = (byte) 0;
	private byte red = (byte) 0;
	private byte green = (byte) 0;
	private byte blue = (byte) 0;
	/**
	 * The lamp's saved rgbProcess cut to a byte, used as bar progress in color mode.
	 */
	private byte savedBrightness = (byte) 0;
	private byte lastCommand = (byte) 0;
	/**
	 * Channels scaled by the bar in command 1, kept so handleAck can recognise the lamp's echo of
	 * them.
	 */
	private byte sentRed = (byte) 0;
	private byte sentGreen = (byte) 0;
	private byte sentBlue = (byte) 0;
	/**
	 * onlineCount counts used group lamps at state 80; ackCount counts matching echoes since the
	 * last send; groupCount counts used group lamps.
	 */
	private int onlineCount = 0;
	private int ackCount = 0;
	private int groupCount = 0;
	private Animation fadeAnimation = null;
	/**
	 * Index into AppState.lamps where connectNext resumes its search.
	 */
	private int connectIndex = 0;
	private Handler connectHandler = null;
	private Runnable connectTimeout = null;
	private int offlineCount = 0;
	/**
	 * A scan start is allowed only while this is 0; it becomes 1 on start and must be reset before
	 * the next one.
	 */
	private int scanRetries = 0;
	private int foundCount = 0;
	private int listSize = 0;
	private int reservedCount = 0;
	/**
	 * Resends made for the current mismatching echo, capped at 3 in handleAck.
	 */
	private int resendCount = 0;
	private boolean rescanning = false;
	/**
	 * Set true by connectNext for each lamp it passes that is not at state 80, or through
	 * setFound; connectNext falls back to scanning only while it is false.
	 */
	private boolean candidateFound = false;
	private boolean resending = false;
	private boolean connecting = false;
	private ServiceConnection serviceConnection = new LampServiceConnection5(this);
	private final BroadcastReceiver receiver = new LampBroadcastReceiver3(this);
	private BluetoothAdapter.LeScanCallback leScanCallback = new LampScanCallback2(this);
	private ScanListener scanListener = new ScanResultCallback4(this);

	/**
	 * The static methods below take the fragment as first argument, so other classes can read and
	 * change its private fields and call its private steps.
	 */
	public static void setService(RQ_LampSingle4 lampSingle4, RQBLEService bleService) {
		lampSingle4.service = bleService;
	}

	public static RQBLEService getService(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.service;
	}

	public static ColorPicker getPicker(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.picker;
	}

	public static SeekBar getBrightBar(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.brightBar;
	}

	public static LampInfo getLamp(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.lamp;
	}

	public static ImageView getSwitchIcon(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.switchIcon;
	}

	public static CheckBox getAllCheck(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.allCheck;
	}

	public static int getLampIndex(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.lampIndex;
	}

	public static int getGroupIndex(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.groupIndex;
	}

	public static int getSceneIndex(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.sceneIndex;
	}

	public static void setTimeSetting(RQ_LampSingle4 lampSingle4) {
		lampSingle4.timeSetting = true;
	}

	public static boolean isPendingOn(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.pendingOn;
	}

	public static boolean isTimeSetting(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.timeSetting;
	}

	public static boolean isFirstLoad(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.firstLoad;
	}

	public static void setPendingOn(RQ_LampSingle4 lampSingle4) {
		lampSingle4.pendingOn = true;
	}

	public static void setQuiet(RQ_LampSingle4 lampSingle4) {
		lampSingle4.quiet = true;
	}

	public static boolean isWaiting(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.waitingReply;
	}

	public static void setPendingSwitch(RQ_LampSingle4 lampSingle4) {
		lampSingle4.pendingSwitch = true;
	}

	public static boolean isSwitchOn(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.switchOn;
	}

	public static void setSwitchOn(RQ_LampSingle4 lampSingle4, boolean on) {
		lampSingle4.switchOn = on;
	}

	public static int getMode(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.mode;
	}

	public static void setMode(RQ_LampSingle4 lampSingle4, int mode) {
		lampSingle4.mode = mode;
	}

	public static ProgressDialog getProgressDialog(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.progressDialog;
	}

	public static void clearProgressDialog(RQ_LampSingle4 lampSingle4) {
		lampSingle4.progressDialog = null;
	}

	public static boolean isBleTimerActive(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.connectTimerActive;
	}

	public static boolean isScanning(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.scanning;
	}

	public static int getLastColor(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.lastColor;
	}

	public static void setLastColor(RQ_LampSingle4 lampSingle4, int color) {
		lampSingle4.lastColor = color;
	}

	public static byte getLevelByte(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.level;
	}

	public static byte getRedByte(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.red;
	}

	public static byte getBlueByte(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.blue;
	}

	public static byte getGreenByte(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.green;
	}

	public static void setRedByte(RQ_LampSingle4 lampSingle4, byte value) {
		lampSingle4.red = value;
	}

	public static void setGreenByte(RQ_LampSingle4 lampSingle4, byte value) {
		lampSingle4.green = value;
	}

	public static void setBlueByte(RQ_LampSingle4 lampSingle4, byte value) {
		lampSingle4.blue = value;
	}

	public static void setLevelByte(RQ_LampSingle4 lampSingle4, byte value) {
		lampSingle4.level = value;
	}

	public static void setAckCount(RQ_LampSingle4 lampSingle4, int count) {
		lampSingle4.ackCount = count;
	}

	public static int getAckCount(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.ackCount;
	}

	public static int getOnlineCount(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.onlineCount;
	}

	public static void setConnectIndex(RQ_LampSingle4 lampSingle4, int index) {
		lampSingle4.connectIndex = index;
	}

	public static LampInfo getSelectedLamp(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.selectedLamp;
	}

	public static void setSelectedLamp(RQ_LampSingle4 lampSingle4, LampInfo lamp) {
		lampSingle4.selectedLamp = lamp;
	}

	public static int getFoundCount(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.foundCount;
	}

	public static int getOfflineCount(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.offlineCount;
	}

	public static void resetScanRetries(RQ_LampSingle4 lampSingle4) {
		lampSingle4.scanRetries = 0;
	}

	public static int getListSize(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.listSize;
	}

	public static void setFound(RQ_LampSingle4 lampSingle4, boolean found) {
		lampSingle4.candidateFound = found;
	}

	public static boolean isRescanning(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.rescanning;
	}

	public static void setRescanning(RQ_LampSingle4 lampSingle4, boolean rescanning) {
		lampSingle4.rescanning = rescanning;
	}

	public static boolean isResending(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.resending;
	}

	public static void clearResending(RQ_LampSingle4 lampSingle4) {
		lampSingle4.resending = false;
	}

	public static boolean isConnecting(RQ_LampSingle4 lampSingle4) {
		return lampSingle4.connecting;
	}

	public static void setConnecting(RQ_LampSingle4 lampSingle4, boolean connecting) {
		lampSingle4.connecting = connecting;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container is passed only for layout parameters; false keeps the view from being
		// attached twice.
		View view = inflater.inflate(R.layout.activity_lampsingle4, container, false);
		this.bluetoothManager = (BluetoothManager) view.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = this.bluetoothManager.getAdapter();

		// A missing GROUP_INDEX gives 0 and a missing SCENE_INDEX -1; LAMP_INDEX has no explicit
		// default, so Bundle.getInt yields 0.
		this.groupIndex = getArguments().getInt("GROUP_INDEX", 0);
		this.sceneIndex = getArguments().getInt("SCENE_INDEX", -1);
		this.lampIndex = getArguments().getInt("LAMP_INDEX");

		this.picker = (ColorPicker) view.findViewById(R.id.picker);
		this.brightBar = (SeekBar) view.findViewById(R.id.sb_single4_bright);
		this.whiteButton = (Button) view.findViewById(R.id.btn_single4_white);
		this.timeButton = (Button) view.findViewById(R.id.btn_single4_time);
		this.switchIcon = (ImageView) view.findViewById(R.id.iv_single4_switch);

		this.backButton = (ImageButton) view.findViewById(R.id.ibtn_single4_back);
		this.nameText = (TextView) view.findViewById(R.id.tv_single4_name);
		this.infoText = (TextView) view.findViewById(R.id.tv_single4_info);

		this.multiGrid = (GridView) view.findViewById(R.id.gv_single4_multi);

		this.multiButton = (Button) view.findViewById(R.id.btn_single4_multi);
		this.allCheck = (CheckBox) view.findViewById(R.id.cb_lampsingle_all);
		this.seekbarLayout = (LinearLayout) view.findViewById(R.id.ll_single4_seekbar);
		// Reset on every view creation, since applyState clears it after the first load.
		this.firstLoad = true;

		// Starts with the brightness bar and hint shown and the multi grid hidden.
		this.seekbarLayout.setVisibility(View.VISIBLE);
		this.brightBar.setVisibility(View.VISIBLE);
		this.infoText.setVisibility(View.VISIBLE);
		this.multiGrid.setVisibility(View.GONE);

		this.timeButton.setVisibility(View.VISIBLE);
		this.picker.d = 10;
		// Each listener is given this fragment.
		this.picker.setOnColorChangedListener(new LampTickListener(this));
		this.picker.setOnTouchListener(new LampTouchListener(this));
		this.brightBar.setOnSeekBarChangeListener(new BrightnessSeekListener4(this));
		this.whiteButton.setOnClickListener(new PowerOnClickListener(this));
		this.switchIcon.setOnClickListener(new ModeToggleClickListener(this));
		this.multiButton.setOnClickListener(new PowerClickListener(this));
		this.backButton.setOnClickListener(new HomeClickListener2(this));
		this.timeButton.setOnClickListener(new ModeOneClickListener(this));
		this.allCheck.setOnCheckedChangeListener(new SwitchCheckListener(this));
		// Lollipop and later scan through BleScanner; older versions use
		// BluetoothAdapter.startLeScan with leScanCallback, so bleScanner stays null there and
		// setScanning must keep the same version test.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.bleScanner = new BleScanner(getActivity());
			// A failed initialize sends the user back through MainActivity.goBack.
			if (!this.bleScanner.initialize()) {
				MainActivity.goBack();
			}

			this.bleScanner.setScanListener(this.scanListener);
		}
		// The receiver is registered on the activity and the service is bound on the application
		// context; onDestroyView undoes each on the same context.
		getActivity().registerReceiver(this.receiver, MainActivity.buildActionFilter());
		Intent intent = new Intent(getActivity(), RQBLEService.class);
		// The service reference arrives through LampServiceConnection5 calling setService.
		getActivity().getApplicationContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	/**
	 * Writes the final switch, color and bar values into the scene records and shows a success or
	 * failure toast. With the all box checked every used lamp in the group is written; otherwise
	 * only this lamp is.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		try {
			// Success needs the summed results of updateSceneLampState to equal groupCount as last
			// counted by loadLamp, onStateChange or countLamps.
			if (this.allCheck.isChecked()) {
				int savedCount = 0;
				for (LampInfo item : AppState.lamps) {
					if (item.groupId == this.lamp.groupId && item.isUsed == 1) {
						item.isOpen = this.switchOn ? 1 : 0;
						item.isOpenDelay = 0;
						item.colorType = 0;
						// Masking turns the signed byte back into 0 to 255; a stored byte of -56
						// is saved as 200.
						item.brightness = this.level & 255;
						item.red = this.red & 255;
						item.green = this.green & 255;
						item.blue = this.blue & 255;
						int progress = this.brightBar.getProgress();
						// Progress from 0 to 5 is saved as 5, the same floor buildAndSend applies.
						if (progress <= 5) {
							progress = 5;
						}
						item.rgbProcess = progress;
						this.database = new GroupDatabase(getActivity());
						savedCount += this.database.updateSceneLampState(item);
					}
				}
				if (savedCount != this.groupCount) {
					AppState.showToast(getActivity(), R.string.toast_save_fail);
					return;
				} else {
					AppState.showToast(getActivity(), R.string.toast_save_suc);
					return;
				}
			}
			this.lamp.isOpen = this.switchOn ? 1 : 0;
			this.lamp.isOpenDelay = 0;
			this.lamp.colorType = 0;
			this.lamp.brightness = this.level & 255;
			this.lamp.red = this.red & 255;
			this.lamp.green = this.green & 255;
			this.lamp.blue = this.blue & 255;
			int progress = this.brightBar.getProgress();
			if (progress <= 5) {
				progress = 5;
			}
			this.lamp.rgbProcess = progress;
			this.database = new GroupDatabase(getActivity());
			// A result of 1 shows the saved toast and 0 the failure toast; any other value shows
			// nothing.
			switch (this.database.updateSceneLampState(this.lamp)) {
				case 0:
					AppState.showToast(getActivity(), R.string.toast_save_fail);
					return;

				case 1:
					AppState.showToast(getActivity(), R.string.toast_save_suc);
					return;

				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Set first so no scan start or reconnect runs while the view is torn down.
		this.paused = true;
		if (this.scanning) {
			setScanning(false);
		}
		if (this.connectTimerActive) {
			clearBleTimer();
		}

		// Unless quiet is set, closeDevice is called for each AppState lamp whose state is not 80.
		if (!this.quiet && this.service != null) {
			for (LampInfo item : AppState.lamps) {
				if (item.state != 80) {
					RQBLEService.closeDevice(item.mac);
				}
			}
		}
		// This pairs with the registerReceiver call in onCreateView(); removing either one leaves them
		// unbalanced. The same holds for bindService and unbindService.
		getActivity().unregisterReceiver(this.receiver);
		getActivity().getApplicationContext().unbindService(this.serviceConnection);
	}

	/**
	 * Loads the scene entry for lampIndex and sceneIndex; an empty result shows a parameter error
	 * and leaves the fragment. The lamp's state is copied from the matching AppState entry, the
	 * group is recounted and every AppState lamp's retryCount is reset to 0.
	 */
	public static void loadLamp(RQ_LampSingle4 lampSingle4) {
		lampSingle4.database = new GroupDatabase(lampSingle4.getActivity());
		List<LampInfo> sceneLamps = lampSingle4.database.getSceneLamps(lampSingle4.lampIndex, lampSingle4.sceneIndex);
		// Only the first row is used when several match.
		lampSingle4.lamp = sceneLamps.isEmpty() ? null : sceneLamps.get(0);
		if (lampSingle4.lamp == null) {
			AppState.showToast(lampSingle4.getActivity(), R.string.toast_para_error);
			MainActivity.goBack();
			return;
		}
		lampSingle4.onlineCount = 0;
		lampSingle4.groupCount = 0;
		lampSingle4.listSize = AppState.lamps.size();
		for (LampInfo item : AppState.lamps) {
			if (item.lampId == lampSingle4.lampIndex) {
				// selectedLamp is set to the scene object, not to the AppState entry.
				lampSingle4.lamp.state = item.state;
				lampSingle4.selectedLamp = lampSingle4.lamp;
			}
			if (item.isUsed == 1 && item.groupId == lampSingle4.lamp.groupId) {
				lampSingle4.groupCount++;
				if (item.state == 80) {
					lampSingle4.onlineCount++;
				}
			}
			item.retryCount = 0;
		}
		// Appends this lamp's id to AppState.selectedLampIds if absent, without clearing the list.
		lampSingle4.updateSelectedIds(lampSingle4.lamp.lampId, false);
		lampSingle4.nameText.setText(lampSingle4.lamp.name);
	}

	/**
	 * Disables the controls until applyState enables them again. A lamp at state 80 gets its
	 * counters refreshed and then either a read from the device, when its saved red or brightness
	 * is -1, or the saved values applied directly. A lamp at any other state gets a connect call
	 * and the 5 s connect timer.
	 */
	public static void connectSelected(RQ_LampSingle4 lampSingle4) {
		lampSingle4.setControlsEnabled(false);
		if (lampSingle4.lamp.state == 80) {
			lampSingle4.countLamps();
			if (lampSingle4.lamp.red == -1 || lampSingle4.lamp.brightness == -1) {
				lampSingle4.requestState(lampSingle4.lamp.mac);
			} else {
				lampSingle4.applyState(null);
			}
		} else {
			lampSingle4.service.connect(lampSingle4.lamp.mac);
			lampSingle4.startBleTimer();
		}
	}

	public static void applyBytes(RQ_LampSingle4 lampSingle4, byte[] data) {
		lampSingle4.applyState(data);
	}

	/**
	 * With data from the lamp (byte order level, green, blue, red, switch) the values are taken as
	 * sent and the switch icon is updated on the UI thread. With null the saved scene values are
	 * used, the picker or bar is set, and a command restoring them is sent. Both paths end by
	 * enabling the controls and clearing firstLoad.
	 */
	private void applyState(byte[] data) {
		if (data != null) {
			this.level = data[0];
			this.red = data[3];
			this.blue = data[2];
			this.green = data[1];
			this.switchOn = data[4] != (byte) 0;
			getActivity().runOnUiThread(new SwitchUiUpdateTask(this));
		} else {
			this.level = (byte) this.lamp.brightness;
			this.green = (byte) this.lamp.green;
			this.red = (byte) this.lamp.red;
			this.blue = (byte) this.lamp.blue;
			this.savedBrightness = (byte) this.lamp.rgbProcess;
			this.switchOn = this.lamp.isOpen != 0;
			if (this.switchOn) {
				this.switchIcon.setImageResource(R.drawable.img_switch_on);
			} else {
				this.switchIcon.setImageResource(R.drawable.img_switch_off);
			}
			// An all-zero color means brightness mode with the bar at level; any nonzero channel
			// means color mode with the bar at the saved rgbProcess.
			if (this.red == (byte) 0 && this.blue == (byte) 0 && this.green == (byte) 0) {
				this.brightBar.setProgress(255 & this.level);
				this.mode = 1;
			} else {
				this.mode = 0;
				// Builds an ARGB int with full alpha (-16777216 is 0xFF000000); red 255, green
				// 128, blue 0 gives 0xFFFF8000.
				int color = ((((this.lamp.red << 16) | -16777216) | (this.lamp.green << 8)) | (this.lamp.blue << 0))
						& -1;
				this.picker.setColor(color);
				this.brightBar.setProgress(255 & this.savedBrightness);
			}
			// isOpen 1 sends command mode+1, so 1 in color mode and 2 in brightness mode; any
			// other value sends command 4.
			if (this.lamp.isOpen == 1) {
				buildAndSend((byte) (this.mode + 1));
			} else {
				buildAndSend((byte) 4);
			}
		}
		showHint();
		setControlsEnabled(true);
		firstLoad = false;
		AppState.showToast(getActivity(), R.string.toast_lamp_connsucess);
	}

	/**
	 * Handles a connection state report for an address. For states 21 and 80 the matching AppState
	 * entry takes the new state and becomes selectedLamp, and the group counters are rebuilt.
	 * State 10 writes a five-byte payload built by AppState.buildAuthCode, 21 clears pending waits
	 * and moves on to the next lamp, and 80 reads this lamp's state or keeps connecting the
	 * others.
	 */
	public static void onStateChange(RQ_LampSingle4 lampSingle4, int state, String address) {
		if (state == 21 || state == 80) {
			lampSingle4.onlineCount = 0;
			lampSingle4.groupCount = 0;
			for (LampInfo item : AppState.lamps) {
				if (item.mac.equals(address)) {
					item.state = state;
					lampSingle4.selectedLamp = item;
				}
				if (item.isUsed == 1 && item.groupId == lampSingle4.lamp.groupId) {
					lampSingle4.groupCount++;
					if (item.state == 80) {
						lampSingle4.onlineCount++;
					}
				}
			}
		}
		switch (state) {
			case 10: {
				// State 10 does not update selectedLamp from address, so selectedLamp must already
				// be the lamp being connected.
				int code = lampSingle4.selectedLamp.firm;
				int seed = AppState.randomSeed();
				byte[] encoded = AppState.buildAuthCode(code, seed, AppState.hexToBytes("0201060302515206"));
				// the seed goes first, followed by four encoded bytes
				byte[] payload = new byte[5];
				// The cast keeps only the low eight bits of seed.
				payload[0] = (byte) seed;
				System.arraycopy(encoded, 0, payload, 1, 4);
				lampSingle4.service.writeCharacteristic(6, address, payload);
				break;
			}
			case 21:
				lampSingle4.waitingReply = false;
				lampSingle4.timeSetting = false;
				// In quiet mode a disconnect only disables the controls.
				if (lampSingle4.quiet) {
					lampSingle4.setControlsEnabled(false);
					break;
				}
				if (lampSingle4.connectTimerActive) {
					lampSingle4.clearBleTimer();
				}
				if (!lampSingle4.paused) {
					// While a found lamp is being connected, the search continues through
					// DeviceSearchTask.
					if (lampSingle4.connecting) {
						lampSingle4.connectFoundLamp();
						break;
					}
					// Moves on only when the reporting lamp's retryCount is 0 or below; the
					// disconnect toast appears only for this fragment's own lamp.
					if (lampSingle4.selectedLamp.retryCount <= 0) {
						lampSingle4.setControlsEnabled(false);
						if (address.equals(lampSingle4.lamp.mac)) {
							AppState.showToast(lampSingle4.getActivity(), R.string.toast_lamp_disconnect);
						}
						lampSingle4.connectNext(true);
					}
				}
				break;
			case 80:
				if (lampSingle4.connectTimerActive) {
					lampSingle4.clearBleTimer();
				}
				// This fragment's own lamp has its state read; other lamps keep the connect chain
				// going while some are still offline.
				if (address.equals(lampSingle4.lamp.mac)) {
					lampSingle4.requestState(address);
				} else if (lampSingle4.onlineCount < lampSingle4.listSize) {
					if (lampSingle4.rescanning) {
						lampSingle4.connectFoundLamp();
					} else {
						lampSingle4.connectNext(true);
					}
				}
				// Controls come back once the online group count reaches the size of the whole
				// lamp list.
				if (lampSingle4.onlineCount >= lampSingle4.listSize) {
					lampSingle4.setControlsEnabled(true);
				}
				break;
			default:
				break;
		}
	}

	public static void requestLampState(RQ_LampSingle4 lampSingle4, String address) {
		lampSingle4.requestState(address);
	}

	private void requestState(String address) {
		// Asks the service to read characteristic index 5 from the address.
		this.service.readCharacteristic(5, address);
	}

	private void setControlsEnabled(boolean enabled) {
		// The multi and back buttons are not included, so they stay usable while the others are
		// disabled.
		this.switchIcon.setEnabled(enabled);
		this.whiteButton.setEnabled(enabled);
		this.timeButton.setEnabled(enabled);
		this.picker.setEnabled(enabled);
		this.brightBar.setEnabled(enabled);
		this.allCheck.setEnabled(enabled);
	}

	public static void updateHintText(RQ_LampSingle4 lampSingle4) {
		lampSingle4.showHint();
	}

	private void showHint() {
		// Any mode other than 0 or 1 leaves the hint text as it was.
		switch (this.mode) {
			case 0:
				this.infoText.setText(R.string.tv_lamp_rgbprocess);
				return;
			case 1:
				this.infoText.setText(R.string.tv_lamp_brightness);
				return;
			default:
				return;
		}
	}

	public static boolean sendCommand(RQ_LampSingle4 lampSingle4, byte command) {
		return lampSingle4.buildAndSend(command);
	}

	/**
	 * Builds the five-byte frame for command (level, green, blue, red, then byte 4) and writes it
	 * to characteristic 2. With the all box checked it goes to every online used lamp in the
	 * group, otherwise to this lamp only. Byte 4 ends up 0 for every command, and the method
	 * always returns true.
	 */
	private boolean buildAndSend(byte command) {
		this.lastCommand = command;
		byte[] data = new byte[5];
		switch (command) {
			case (byte) 1:
				// Each channel is scaled by the bar, with progress 0 to 5 lifted to 5: red 200 at
				// progress 128 becomes 200*128/255 = 100. The level byte is sent unscaled.
				this.sendBrightness = this.brightBar.getProgress();
				if (this.sendBrightness <= 5) {
					this.sendBrightness = 5;
				}
				data[0] = this.level;
				this.sentGreen = (byte) (((this.green & 255) * this.sendBrightness) / 255);
				data[1] = this.sentGreen;
				this.sentBlue = (byte) (((this.blue & 255) * this.sendBrightness) / 255);
				data[2] = this.sentBlue;
				this.sentRed = (byte) (((this.red & 255) * this.sendBrightness) / 255);
				data[3] = this.sentRed;
				break;
			case (byte) 2:
				// level is compared unsigned, so only levels 0 to 15 are replaced by 15.
				data[0] = (this.level & 255) <= 15 ? (byte) 15 : this.level;
				break;
			case (byte) 3:
				// Bytes 0 to 3 become 0xFF.
				Arrays.fill(data, (byte) -1);
				data[4] = (byte) 0;
				break;
			case (byte) 4:
				// An all-zero frame.
				data[4] = (byte) 0;
				break;
			case (byte) 5:
				// Sends the unscaled color with level 0.
				data[0] = (byte) 0;
				data[1] = this.green;
				data[2] = this.blue;
				data[3] = this.red;
				data[4] = (byte) 0;
				break;
			case (byte) 6:
				data[0] = this.level;
				data[4] = (byte) 0;
				break;
			default:
				data[4] = (byte) 0;
				break;
		}
		// A 2 s ReadStatusTask is armed before any write, in place of an earlier one, and ackCount
		// restarts at 0. completeSetting is what cancels this timeout.
		this.waitingReply = true;
		this.ackCount = 0;
		if (this.replyHandler != null) {
			this.replyHandler.removeCallbacks(this.replyTimeout);
		}
		this.replyHandler = new Handler();
		this.replyTimeout = new ReadStatusTask(this);
		this.replyHandler.postDelayed(this.replyTimeout, 2000L);
		if (this.allCheck.isChecked()) {
			for (LampInfo item : AppState.lamps) {
				if (item.state == 80 && item.groupId == this.lamp.groupId && item.isUsed == 1) {
					// An all-zero level and color frame, such as command 4, marks each lamp closed
					// and plays the fade. Command 2 never matches, because its level is at least
					// 15.
					if (data[0] == (byte) 0 && data[1] == (byte) 0 && data[2] == (byte) 0
							&& data[3] == (byte) 0) {
						if (this.pendingOn) {
							this.pendingOn = false;
						}
						this.switchOn = false;
						playFadeAnimation();
						item.isOpen = 0;
					}
					this.service.writeCharacteristic(2, item.mac, data);
				}
			}
			return true;
		}
		this.service.writeCharacteristic(2, this.lamp.mac, data);
		return true;
	}

	/**
	 * Handles a lamp's echo of a frame, in the order level, green, blue, red, switch; the switch
	 * byte is always copied into switchOn and lamp.isOpen first. An echo equal to the current
	 * values, an off echo (level and switch zero), or after command 1 an echo equal to the scaled
	 * sent values finishes the wait. Any other echo after a command other than 1 resends the
	 * unscaled values. In group mode the finishing cases wait for ackCount to reach onlineCount:
	 * with 3 online, the first two echoes return early.
	 */
	public static void handleAck(RQ_LampSingle4 lampSingle4, byte[] data, String address) {
		lampSingle4.switchOn = data[4] != (byte) 0;
		lampSingle4.lamp.isOpen = data[4];
		if (lampSingle4.level == data[0] && lampSingle4.red == data[3] && lampSingle4.blue == data[2]
				&& lampSingle4.green == data[1]) {
			lampSingle4.resendCount = 0;
			if (lampSingle4.allCheck.isChecked()) {
				lampSingle4.ackCount += 1;
				if (lampSingle4.ackCount < lampSingle4.onlineCount) {
					return;
				}
			}
			lampSingle4.completeSetting();
		} else if (data[0] == (byte) 0 && data[4] == (byte) 0) {
			if (lampSingle4.allCheck.isChecked()) {
				lampSingle4.ackCount += 1;
				if (lampSingle4.ackCount < lampSingle4.onlineCount) {
					return;
				}
			}
			lampSingle4.playFadeAnimation();
			lampSingle4.completeSetting();
		} else if (lampSingle4.lastCommand == (byte) 1) {
			// After command 1 an echo matching neither the current nor the scaled values is
			// ignored and gets no resend.
			if (lampSingle4.sentRed == data[3] && lampSingle4.sentBlue == data[2] && lampSingle4.sentGreen == data[1]) {
				if (lampSingle4.allCheck.isChecked()) {
					lampSingle4.ackCount += 1;
					if (lampSingle4.ackCount < lampSingle4.onlineCount) {
						return;
					}
				}
				lampSingle4.completeSetting();
			}
		} else {
			byte[] resend = new byte[5];
			resend[0] = lampSingle4.level;
			resend[1] = lampSingle4.green;
			resend[2] = lampSingle4.blue;
			resend[3] = lampSingle4.red;
			// Counts 0, 1 and 2 each resend, so at most three resends go out; the next mismatch
			// finishes the wait and resets the count.
			if (lampSingle4.resendCount >= 3) {
				lampSingle4.completeSetting();
				lampSingle4.resendCount = 0;
				return;
			}
			lampSingle4.resendCount++;
			lampSingle4.resending = true;
			lampSingle4.service.writeCharacteristic(2, address, resend);
		}
	}

	public static void finishSetting(RQ_LampSingle4 lampSingle4) {
		lampSingle4.completeSetting();
	}

	/**
	 * Ends a wait started by buildAndSend. It clears waitingReply, shows the time-set toast if a
	 * time setting was pending and quiet is off, and cancels the reply timeout. It then applies a
	 * pending switch-on and either plays the fade for pendingSwitch or sets the switch icon. A
	 * repeated call finds no handler and skips the cancel.
	 */
	private void completeSetting() {
		if (this.waitingReply) {
			this.waitingReply = false;
			if (this.timeSetting) {
				if (this.allCheck.isChecked()) {
					// In group mode the toast needs every online lamp to have answered; otherwise
					// both flags are cleared with no toast.
					if (this.ackCount >= this.onlineCount) {
						this.timeSetting = false;
						if (!this.quiet) {
							AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
						}
					} else {
						this.waitingReply = false;
						this.timeSetting = false;
					}
				} else {
					this.timeSetting = false;
					if (!this.quiet) {
						AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
					}
				}
			}
		}
		if (this.replyHandler != null) {
			this.replyHandler.removeCallbacks(this.replyTimeout);
			this.replyTimeout = null;
			this.replyHandler = null;
		}
		// Applied after the wait is cleared, so the icon below already shows the switch as on.
		if (this.pendingOn) {
			this.switchOn = true;
			this.pendingOn = false;
		}
		if (this.pendingSwitch) {
			playFadeAnimation();
			this.pendingSwitch = false;
		} else if (this.switchOn) {
			this.switchIcon.setImageResource(R.drawable.img_switch_on);
		} else {
			this.switchIcon.setImageResource(R.drawable.img_switch_off);
		}
	}

	public static void setScanningOf(RQ_LampSingle4 lampSingle4, boolean start) {
		lampSingle4.setScanning(start);
	}

	/**
	 * A start begins one 5 s LE scan only when the view is live and scanRetries is 0. A start
	 * while scanRetries is above 0 stops scanning instead, so callers reset it first, as
	 * connectNext does. A stop clears the flag, cancels LampScanNotFoundTask and stops whichever
	 * scanner the API level uses; exceptions are printed.
	 */
	private void setScanning(boolean start) {
		try {
			if (start) {
				if (!this.paused) {
					if (this.scanRetries > 0) {
						setScanning(false);
					} else {
						this.scanRetries++;
						this.scanHandler = new Handler(getActivity().getMainLooper());
						this.scanTimeout = new LampScanNotFoundTask(this);
						this.scanHandler.postDelayed(this.scanTimeout, 5000L);
						// foundCount restarts at 0 for each scan.
						this.foundCount = 0;
						this.scanning = true;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							this.bluetoothAdapter.startLeScan(this.leScanCallback);
						} else {
							this.bleScanner.startScan();
						}
					}
				}
			} else {
				this.scanning = false;
				if (this.scanHandler != null) {
					this.scanHandler.removeCallbacks(this.scanTimeout);
					this.scanTimeout = null;
					this.scanHandler = null;
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					this.bluetoothAdapter.stopLeScan(this.leScanCallback);
				} else {
					this.bleScanner.stopScan();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches a scanned address against the first listSize AppState lamps; unknown addresses are
	 * ignored. A match records connectIndex and sets the lamp to state 7, which countLamps counts
	 * as found. Scanning stops once found lamps, alone or with the online ones, cover the list:
	 * with listSize 4, 3 online and 1 found. A connect through DeviceSearchTask follows unless the
	 * connect timer is running.
	 */
	public static void onDeviceFound(RQ_LampSingle4 lampSingle4, BluetoothDevice device) {
		String address = device.getAddress();
		boolean found = false;
		for (int i = 0; i < lampSingle4.listSize; i++) {
			if (AppState.lamps.get(i).mac.equals(address)) {
				lampSingle4.connectIndex = i;
				AppState.lamps.get(i).state = 7;
				found = true;
				break;
			}
		}
		if (found) {
			lampSingle4.countLamps();
			if (lampSingle4.foundCount == lampSingle4.listSize
					|| lampSingle4.onlineCount + lampSingle4.foundCount == lampSingle4.listSize) {
				lampSingle4.setScanning(false);
			}
			if (!lampSingle4.connectTimerActive) {
				lampSingle4.connectFoundLamp();
			}
		}
	}

	public static void connectFoundLampOf(RQ_LampSingle4 lampSingle4) {
		lampSingle4.connectFoundLamp();
	}

	private void connectFoundLamp() {
		getActivity().runOnUiThread(new DeviceSearchTask(this));
	}

	private void playFadeAnimation() {
		// Fades the switch icon from full to 10% alpha over 100 ms; the listener is attached after
		// the animation starts.
		this.fadeAnimation = new AlphaAnimation(1.0f, 0.1f);
		this.fadeAnimation.setDuration(100L);
		this.switchIcon.startAnimation(this.fadeAnimation);
		this.fadeAnimation.setAnimationListener(new SwitchFadeListener(this));
	}

	public static void fadeWhite(RQ_LampSingle4 lampSingle4) {
		// Same 100 ms fade on the white button, with no listener.
		lampSingle4.fadeAnimation = new AlphaAnimation(1.0f, 0.1f);
		lampSingle4.fadeAnimation.setDuration(100L);
		lampSingle4.whiteButton.startAnimation(lampSingle4.fadeAnimation);
	}

	public static void refreshCounts(RQ_LampSingle4 lampSingle4) {
		lampSingle4.countLamps();
	}

	/**
	 * Recounts used lamps in this lamp's group: state 80 counts as online, state 7 as found, and
	 * any other state with retryCount 0 or more as offline. Lamps with a negative retryCount count
	 * only toward groupCount.
	 */
	private void countLamps() {
		this.onlineCount = 0;
		this.groupCount = 0;
		this.offlineCount = 0;
		this.foundCount = 0;
		for (LampInfo item : AppState.lamps) {
			if (item.isUsed == 1 && item.groupId == this.lamp.groupId) {
				this.groupCount += 1;
				if (item.state == 80) {
					this.onlineCount += 1;
				} else if (item.state == 7) {
					this.foundCount += 1;
				} else if (item.retryCount >= 0) {
					this.offlineCount += 1;
				}
			}
		}
	}

	public static void connectFrom(RQ_LampSingle4 lampSingle4, boolean advance) {
		lampSingle4.connectNext(advance);
	}

	/**
	 * With advance set the search starts one past connectIndex, wrapping to 0 at the end: listSize
	 * 4 and connectIndex 3 start at 0. Each lamp not at state 80 becomes selectedLamp, but only
	 * one with a negative retryCount gets its count raised and a connect started, which ends the
	 * search. With no candidate, no scan or timer and a start at 0, a fresh scan begins when some
	 * lamps are still offline yet online, found and offline cover the list.
	 */
	private void connectNext(boolean advance) {
		this.rescanning = false;
		int startIdx = 0;
		if (advance) {
			if (this.connectIndex + 1 < this.listSize) {
				this.connectIndex += 1;
				startIdx = this.connectIndex;
			} else {
				startIdx = 0;
			}
		}
		for (int i = startIdx; i < this.listSize; i++) {
			if (AppState.lamps.get(i).state != 80) {
				this.selectedLamp = AppState.lamps.get(i);
				this.candidateFound = true;
				this.connectIndex = i;
				if (this.selectedLamp.retryCount < 0) {
					this.selectedLamp.retryCount++;
					if (!this.connectTimerActive) {
						startBleTimer();
					}
					this.service.connect(this.selectedLamp.mac);
					break;
				}
			}
		}
		if (!this.candidateFound && !this.scanning && startIdx == 0
				&& !this.connectTimerActive) {
			countLamps();
			if (this.onlineCount < this.listSize
					&& (this.offlineCount + this.onlineCount) + this.foundCount >= this.listSize) {
				// Reset so setScanning(true) starts a scan rather than stopping one.
				this.scanRetries = 0;
				this.rescanning = true;
				setScanning(true);
			}
		}
	}

	public static void armBleTimer(RQ_LampSingle4 lampSingle4) {
		lampSingle4.startBleTimer();
	}

	/**
	 * Arms a single 5 s ConnectRetryTask2; further calls do nothing until clearBleTimer resets
	 * both the flag and the handler.
	 */
	private void startBleTimer() {
		if (!this.connectTimerActive && this.connectHandler == null) {
			this.connectTimerActive = true;
			this.connectHandler = new Handler(getActivity().getMainLooper());
			this.connectTimeout = new ConnectRetryTask2(this);
			this.connectHandler.postDelayed(this.connectTimeout, 5000L);
		}
	}

	public static void stopBleTimer(RQ_LampSingle4 lampSingle4) {
		lampSingle4.clearBleTimer();
	}

	private void clearBleTimer() {
		// The flag is cleared even when no handler exists.
		this.connectTimerActive = false;
		if (this.connectHandler != null) {
			this.connectHandler.removeCallbacks(this.connectTimeout);
			this.connectTimeout = null;
			this.connectHandler = null;
		}
	}

	public static void selectGroup(RQ_LampSingle4 lampSingle4, int lampIndex) {
		lampSingle4.updateSelectedIds(lampIndex, true);
	}

	/**
	 * Maintains AppState.selectedLampIds, creating it when null. With refreshList false, lampIndex
	 * is appended if absent. With refreshList true the list is cleared, so lampIndex is never
	 * found and the list is refilled with the ids of every used lamp in this lamp's group;
	 * lampIndex itself is not added in that path.
	 */
	private void updateSelectedIds(int lampIndex, boolean refreshList) {
		if (AppState.selectedLampIds == null) {
			AppState.selectedLampIds = new ArrayList();
		}
		if (refreshList) {
			AppState.selectedLampIds.clear();
		}
		Iterator it = AppState.selectedLampIds.iterator();
		boolean contains = false;
		while (it.hasNext()) {
			if (((Integer) it.next()).intValue() == lampIndex) {
				contains = true;
				break;
			}
		}
		if (!contains) {
			if (refreshList) {
				for (LampInfo item : AppState.lamps) {
					if (item.groupId == this.lamp.groupId && item.isUsed == 1) {
						AppState.selectedLampIds.add(Integer.valueOf(item.lampId));
					}
				}
				return;
			}
			AppState.selectedLampIds.add(Integer.valueOf(lampIndex));
		}
	}
}
