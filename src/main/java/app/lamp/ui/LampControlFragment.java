/*
 * Edits up to four colour slots for one lamp of a scene and sends them over Bluetooth LE, either
 * to that lamp or to every used lamp of its group. onCreateView reads the arguments, wires views
 * and listeners, binds the BLE service and registers a receiver. Callbacks from these feed
 * onStateChanged, onDataReceived, onStatusReply and onDeviceFound, which share the counters and
 * flags held in fields. Connecting walks the shared AppState.lamps list through connectFromList
 * and can fall back to a timed scan. Each send is confirmed by comparing the lamp's reply with
 * statusData, and onStop saves the slots unscaled as hex in the database.
 */
package app.lamp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.colorpicker.ColorPicker;
import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.sys.RQBLEService;
import com.normevo.ble.lamp.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Most fields are package-visible so that the listener, task and callback classes built with this
 * fragment can read and change them.
 */
public final class LampControlFragment extends Fragment {
	/*
	 * UI Elements
	 */
	ColorPicker colorPicker;
	private SeekBar singleBrightBar;
	private ImageButton backButton;
	private ImageView switchImage;
	private Button whiteButton;
	private Button timeButton;
	TextView nameText;
	private TextView infoText;
	private GridView slotGrid;

	private Button singleButton;
	private Button multiButton;
	CheckBox selectAllBox;

	VerticalSeekBar rgbSeekBar;
	private VerticalSeekBar brightSeekBar;
	private TextView brightLabel;
	private TextView rgbLabel;

	MultiColorAdapter slotAdapter;

	/*
	 * Core objects and timers
	 */
	GroupDatabase database;

	// Data
	RQBLEService service;
	int groupIndex;
	int sceneIndex;
	int lampIndex;
	Intent launchIntent;
	ProgressDialog progressDialog;
	LampInfo currentLamp;
	LampInfo connectingLamp;
	List<ColorSlot> slots;

	ColorSlot selectedItem;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;
	private Handler sendHandler = null;
	private Runnable sendRunnable = null;
	private Handler waitHandler = null;
	private Runnable waitRunnable = null;

	private BleScanner bleScanner;

	// Configuration flags and state
	boolean firstLoad = true;
	boolean updatingPicker = false;
	boolean timeSending = false;
	boolean sendingActive = false;
	boolean exiting = false;
	boolean paused = false;
	private boolean flagUnused = false;
	boolean fadingSwitch = false;
	int panelMode = 0; // 0=RGB, 1=Brightness

	// Byte buffers
	private byte[] sendBuffer;
	private byte[] sendLevels;
	/**
	 * Frame layout shared by reading, sending and saving: byte 0 is the frame length, byte 1 the
	 * white level, then four bytes per slot (time byte, red, green, blue).
	 */
	byte[] statusData;
	/**
	 * One level byte per slot, read by buildSlots at the slot's index, so it must be at least as
	 * long as the number of slots statusData covers.
	 */
	private byte[] statusLevels;
	/**
	 * Reply truncated to the length its own first byte declares, kept for the comparison in
	 * onStatusReply.
	 */
	byte[] replyData;
	byte[] pendingData;

	// Mutable parameter state
	boolean scanning = false;
	byte whiteLevel = 0;
	byte scaledBlue = 0;
	byte scaledRed = 0;
	byte scaledGreen = 0;

	// Lamp iteration state
	boolean waitingReply = false;
	int lastColor = 0;
	/**
	 * Number of used lamps in currentLamp's group whose state is 80. It is recomputed by
	 * loadCurrentLamp, onStateChanged and countLamps.
	 */
	int finishedCount = 0;
	/**
	 * Matching replies counted during a group send and compared against finishedCount.
	 */
	int sentCount = 0;
	int selectedCount = 0;
	int selectedIndex = -1;
	/**
	 * Index into AppState.lamps where connectFromList resumes, also set by onDeviceFound.
	 */
	int foundIndex = 0;
	int pendingLamps = 0;
	/**
	 * Reset to 0 before a connect scan, and raised once a scan starts, so a second
	 * scanDevices(true) stops the scan instead of restarting it.
	 */
	int scanRetries = 0;
	int foundLamps = 0;
	int totalLamps = 0;
	/**
	 * Mismatched replies in a row. onStatusReply gives up after three resends.
	 */
	int resendCount = 0;
	boolean scanForConnect = false;
	boolean connectPending = false;
	boolean switchingGroup = false;
	boolean switchedOn = false;
	boolean resending = false;
	boolean reconnectOnDrop = false;
	byte[] defaultData = new byte[5];
	/**
	 * Filled from a fixed hex string when state 10 arrives and passed to AppState.buildAuthCode.
	 */
	byte[] pairingKey = null;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_lampsingle4, group, false);
		

		/*
		 * Pull navigation parameters
		 */
		groupIndex = getArguments().getInt("GROUP_INDEX", 0);
		sceneIndex = getArguments().getInt("SCENE_INDEX", -1);
		lampIndex = getArguments().getInt("LAMP_INDEX");
		
		/*
		 * Adapter used for scanning before Android 5.0
		 */
		bluetoothManager = (BluetoothManager) view.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		/*
		 * Android 5.0+ scans through BleScanner
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bleScanner = new BleScanner(getActivity());
			if (!bleScanner.initialize()) {
				MainActivity.goBack();
			}
			bleScanner.setScanListener(this.scanListener);
		}

		/*
		 * Header bar
		 */
		colorPicker = (ColorPicker) view.findViewById(R.id.picker);
		singleBrightBar = (SeekBar) view.findViewById(R.id.sb_single4_bright);
		whiteButton = (Button) view.findViewById(R.id.btn_single4_white);
		timeButton = (Button) view.findViewById(R.id.btn_single4_time);
		switchImage = (ImageView) view.findViewById(R.id.iv_single4_switch);
		backButton = (ImageButton) view.findViewById(R.id.ibtn_single4_back);
		nameText = (TextView) view.findViewById(R.id.tv_single4_name);
		infoText = (TextView) view.findViewById(R.id.tv_single4_info);
		
		/*
		 * Lamp selection UI
		 */
		slotGrid = (GridView) view.findViewById(R.id.gv_single4_multi);
		singleButton = (Button) view.findViewById(R.id.btn_single4_single);
		multiButton = (Button) view.findViewById(R.id.btn_single4_multi);
		selectAllBox = (CheckBox) view.findViewById(R.id.cb_lampsingle_all);
		rgbSeekBar = (VerticalSeekBar) view.findViewById(R.id.vsb_RGB);
		brightSeekBar = (VerticalSeekBar) view.findViewById(R.id.vsb_Bright);
		brightLabel = (TextView) view.findViewById(R.id.tv_lampsingle_bright);
		rgbLabel = (TextView) view.findViewById(R.id.tv_lampsingle_rgb);
		firstLoad = true;
		database = new GroupDatabase(getActivity());
		
		/*
		 * Wire listeners
		 */
		colorPicker.d = 10;
		colorPicker.setOnColorChangedListener(new ColorStepTask(this));
		colorPicker.setOnTouchListener(new ColorTouchListener(this));
		whiteButton.setOnClickListener(new AddColorClickListener(this));
		switchImage.setOnClickListener(new RefreshClickListener(this));
		backButton.setOnClickListener(new ShowMenuClickListener(this));
		// Opens with the multi tab highlighted. The visibility calls below show the slot grid and
		// RGB seek bar and hide the single-colour controls.
		multiButton.setBackgroundResource(R.drawable.imgtab_multi_press);
		singleButton.setBackgroundResource(R.drawable.imgtab_single_normal);
		singleButton.setOnClickListener(new SendOnClickListener(this));
		slotGrid.setOnItemClickListener(new ColorItemClickListener(this));
		slotGrid.setOnItemLongClickListener(new ColorItemLongClickListener(this));
		rgbSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
		selectAllBox.setOnCheckedChangeListener(new PowerCheckedListener(this));
		
		singleBrightBar.setVisibility(View.GONE);
		infoText.setVisibility(View.GONE);
		slotGrid.setVisibility(View.VISIBLE);
		timeButton.setVisibility(View.INVISIBLE);
		whiteButton.setVisibility(View.INVISIBLE);
		rgbSeekBar.setVisibility(View.VISIBLE);
		rgbLabel.setVisibility(View.VISIBLE);
		brightSeekBar.setVisibility(View.INVISIBLE);
		brightLabel.setVisibility(View.INVISIBLE);
		switchImage.setImageResource(R.drawable.img_switch_multi);
		/*
		 * Bind BLE service
		 */
		Intent intent = new Intent(getActivity(), RQBLEService.class);
		// Bound through the application context and unbound from the same context in
		// onDestroyView. The receiver is registered on the activity and unregistered there too.
		getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(bluetoothReceiver, MainActivity.buildActionFilter());
		
		return view;
		
	}

	/*
	 * Lifecycle
	 */
	@Override
	public final void onResume() {
		super.onResume();
		
	}

	@Override
	public final void onStop() {
		// Holds the database rows written, summed over the group in group mode.
		int updated = 0;
		super.onStop();
		// Left before the lamp connected: no slots were built, so there is nothing to save.
		if (slots == null)
			return;
		// Eighteen bytes hold the two header bytes plus four slots of four bytes each.
		sendBuffer = new byte[18];
        sendLevels = new byte[4];
		
		int slotCount = 0;
		int byteCount = 0;
		sendBuffer[1] = whiteLevel;
	      // Slots are packed in order until the first unselected one, so an unselected slot ends
	      // the frame even if later slots are selected.
	      for(int i = 0; i < 4; i++) {
	    	  ColorSlot selectedItem = slots.get(i); // local: the field keeps the edited slot
	    	  if(!selectedItem.selected)
	    		  break;

          // The unit takes the top two bits and the value the low six, so order must stay below
          // 64. Example: unit 1, value 30 gives 64 | 30 = 94.
          int timeByte = selectedItem.groupId << 6 | selectedItem.order; 
	    	  sendBuffer[i * 4 + 2] = (byte)timeByte;
	    	  sendBuffer[i * 4 + 3] = selectedItem.red;
	    	  sendBuffer[i * 4 + 4] = selectedItem.green;
	    	  sendBuffer[i * 4 + 5] = selectedItem.blue;
	    	  sendLevels[i] = (byte)selectedItem.level;
	    	  byteCount += 4;
	    	  slotCount++;
	      }
	      
				// At least two packed slots (8 bytes) are required. Otherwise nothing is saved.
				if (byteCount >= 8) {
					// Example: three slots give byteCount 12, so the length byte and statusData
					// size are 14.
					sendBuffer[0] = (byte) (2 + byteCount);
					statusData = new byte[2 + byteCount];
					statusLevels = new byte[slotCount];
					System.arraycopy(sendBuffer, 0, statusData, 0, 2 + byteCount);
					System.arraycopy(sendLevels, 0, statusLevels, 0, slotCount);

					currentLamp.colorType = 1;
					// Unlike sendColorData, the raw colours are stored here with the levels kept
					// separately, and both are encoded as hex for the lamp record.
					currentLamp.change = AppState.bytesToHex(statusData);
					currentLamp.changeProcess = AppState.bytesToHex(statusLevels);

					// use currentLamp.groupId as group identification
					if (selectAllBox.isChecked()) {
						// Every selected lamp of the group receives the same frame and levels as
						// the current lamp.
						for (LampInfo lamp : AppState.lamps) {
							if (lamp.groupId == currentLamp.groupId && lamp.isUsed == 1) {
								lamp.colorType = 1;
								lamp.change = currentLamp.change;
								lamp.changeProcess = currentLamp.changeProcess;
								updated += this.database.updateSceneLampState(lamp);
							}
						}

						// updated counts the rows written. The save is reported as successful only if
						// every selected lamp of the group was written.
						if(updated != this.selectedCount){
							AppState.showToast(getActivity(), R.string.toast_save_fail);//选中灯的保存操作失败
						}else{
							AppState.showToast(getActivity(), R.string.toast_save_suc);
						}
						
					}
					// 如果只是单灯修改，那么直接保存到数据库
					else{
						 updated = this.database.updateSceneLampState(currentLamp);
						
						if (updated == 1) {
							AppState.showToast(getActivity(), R.string.toast_save_suc);
						} else {
							AppState.showToast(getActivity(), R.string.toast_save_fail);
						}
					}
					
				} else {
					AppState.showToast(getActivity(), R.string.toast_lampmulti_error);//保存的灯具信息错误
				}
		
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Set before teardown so that later callbacks see it: scanDevices(true) returns at once
		// and a state 21 no longer starts reconnects.
		paused = true;
		/*
		 * If we were scanning, stop it. If we were awaiting a reply, cancel
		 * timers.
		 */
		if (scanning)
			scanDevices(false);
		if (waitingReply)
			cancelWaitTimer();
		/*
		 * Walk the lamp list and close each lamp not in state 80.
		 */
		if (!exiting && this.service != null)
			for (LampInfo lamp : AppState.lamps)
				if (lamp.state != 80)
					service.closeDevice(lamp.mac);
		getActivity().unregisterReceiver(bluetoothReceiver);
		getActivity().getApplicationContext().unbindService(serviceConnection);

	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 1 carries a time value and unit. They go into the same order and groupId
		// fields that are packed into the time byte, so selectedItem must already exist.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			int val = intent.getIntExtra("TIME_VALUE", 0);
			int unit = intent.getIntExtra("TIME_TYPE", 0);
			selectedItem.order = val;
			selectedItem.groupId = unit;
			selectedItem.label = formatTime(val, unit);
			slotAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * Load the lamp of this scene from the database and count the lamps of
	 * its group.
	 */
	void loadCurrentLamp() {
		// A new database helper replaces the one created in onCreateView.
		database = new GroupDatabase(getActivity());
		List<LampInfo> sceneLamps = database.getSceneLamps(lampIndex, sceneIndex);
		// Only the first lamp returned for this lamp and scene is used.
		currentLamp = sceneLamps.isEmpty() ? null : sceneLamps.get(0);
		if (currentLamp == null) {
			AppState.showToast(getActivity(), R.string.toast_para_error);
			MainActivity.goBack();
		} else {
			// Adds this lamp's id to AppState.selectedLampIds without clearing the list.
			recordLamp(currentLamp.lampId, false);
			nameText.setText(currentLamp.name);
			finishedCount = 0;
			selectedCount = 0;
			totalLamps = AppState.lamps.size();
			for (LampInfo lamp : AppState.lamps) {
				// Copies the live state from the matching list entry. connectingLamp becomes
				// currentLamp itself, the scene copy, not the list entry.
				if (lamp.lampId == lampIndex) {
					currentLamp.state = lamp.state;
					connectingLamp = currentLamp;
				}
				if (lamp.isUsed == 1 && lamp.groupId == currentLamp.groupId) {
					selectedCount++;
					if (lamp.state == 80)
						finishedCount++;
				}
				// connectFromList only attempts lamps with a negative retryCount, and
				// onStateChanged reconnects on state 21 only when it is at most 0.
				lamp.retryCount = 0;
			}
		}
	}

	private void buildSlots() {
		slots = new ArrayList();
		// The 0x80 white level is only the default. It is replaced by byte 1 of any frame long enough
		// to be parsed.
		whiteLevel = (byte) 0xffffff80;

		for (int idx = 0; idx < 4; ++idx) {
			ColorSlot slot = new ColorSlot();
			/*
			 * Slots the stored payload does not cover get a default colour.
			 */
			fallback: {
				// Slot idx needs bytes up to idx*4+5. Slots 0 and 1 both need at least 10 bytes,
				// so a one-slot frame parses as none. Example: a 14-byte frame fills slots 0 to 2
				// and gives slot 3 its default, unselected.
				switch (idx) {
				case 0:
					if (statusData.length < 10) {
						// Only slot 0's default is marked enabled.
						slot.enabled = true;
						slot.key = 0xffff0000;
						slot.blue = (byte) 0xffffffff;
						slot.green = 0;
						slot.red = 0;
						slot.white = (byte) 0;
						break fallback;
					}
					// A frame long enough for this slot leaves the switch and falls through to the
					// parsing below.
					break;
				case 1:
					if (statusData.length < 10) {
						slot.key = 0xff00ff00;
						slot.blue = 0;
						slot.green = 0;
						slot.red = (byte) 0xffffffff;
						slot.white = (byte) 0;
						break fallback;
					}
					break;
				case 2:
					if (statusData.length < 14) {
						slot.key = 0xff0000ff;
						slot.blue = 0;
						slot.green = (byte) 0xffffffff;
						slot.red = 0;
						slot.white = (byte) 0;
						break fallback;
					}
					break;
				case 3:
					if (statusData.length < 18) {
						slot.key = 0xfffaff00;
						slot.blue = (byte) 0xfffffffa;
						slot.green = 0;
						slot.red = (byte) 0xffffffff;
						slot.white = (byte) 0;
						break fallback;
					}
					break;
				default:
					break;
				}

				slot.white = statusData[1];
				whiteLevel = statusData[1];
				// Reverses the packing used by onStop and sendColorData. Example: 94 gives order
				// 30 and unit 1.
				int timeByte = statusData[idx * 4 + 2] & 0xff;
				slot.order = timeByte & 0x3f;
				slot.groupId = (((timeByte & 0xff) >> 6) & 0x03);
				slot.label = formatTime(slot.order, slot.groupId);
				slot.red = statusData[idx * 4 + 3];
				slot.green = statusData[idx * 4 + 4];
				slot.blue = statusData[idx * 4 + 5];
				// Color.rgb receives blue, red, green in that order. This matches the defaults
				// above, where slot 0 with blue 0xff has key 0xffff0000.
				slot.key = Color.rgb(slot.blue & 0xff, slot.red & 0xff, slot.green & 0xff);
				// statusLevels must hold an entry for every slot the frame covers. The saved levels
				// in onStop() have exactly one per packed slot.
				slot.level = statusLevels[idx] & 0xff;
				slot.selected = true;
			}
			// With no stored frame, all four default slots are selected, so a later send or save
			// packs all four.
			if (statusData.length == 0)
				slot.selected = true;

			slots.add(slot);
		}

		// The first slot is always the one being edited after a rebuild.
		selectedIndex = 0;
		selectedItem = slots.get(0);
		selectedItem.enabled = true;
		// An all-zero colour switches the panel to brightness mode and shows the white byte.
		// Otherwise the seek bar shows the level.
		if (selectedItem.blue == 0 && selectedItem.green == 0 && selectedItem.red == 0) {
			panelMode = 1;
			rgbSeekBar.setProgress(selectedItem.white & 0xff);
		} else {
			panelMode = 0;
			rgbSeekBar.setProgress(selectedItem.level);
		}

		updateModeLabel();
		slotAdapter = new MultiColorAdapter(getActivity(), slots);
		slotGrid.setAdapter(slotAdapter);
	}

	/**
	 * Appends a space and a unit character chosen by unit 0, 1 or 2. Any other unit returns null.
	 */
	private static String formatTime(int value, int unit) {
		String txt = null;
		switch (unit) {
		default:
			break;
		case 0:
			txt = (new StringBuilder()).append(value).append(" \u79D2").toString();
			break;
		case 1:
			txt = (new StringBuilder()).append(value).append(" \u5206").toString();
			break;
		case 2:
			txt = (new StringBuilder()).append(value).append(" \u65F6").toString();
			break;
		}
		return txt;
	}

	/*
	 * Use the stored state when the lamp is already connected, otherwise
	 * connect to it first.
	 */
	void connectCurrentLamp() {
		// Controls stay disabled until onDataReceived or a state change turns them back on.
		setControlsEnabled(false);
		if (currentLamp.state == 80) {
			countLamps();
			// A null argument makes onDataReceived use the copy cached in currentLamp instead of a
			// lamp reply.
			onDataReceived(null);
		} else {
			service.connect(currentLamp.mac);
			// If no state change cancels it first, the wait timer runs ScanLoopTask after five
			// seconds.
			startWaitTimer();
		}
	}

	void onDataReceived(byte data[]) {
		if (data != null) {
			// An empty reply or a zero length byte means the lamp has no stored slots, so every
			// slot gets its default.
			if (data.length == 0 || data[0] == 0) {
				statusData = new byte[0];
				statusLevels = new byte[0];
			} else {
				statusData = new byte[data.length];
				statusLevels = new byte[4];
				// -1 reads as 255 after the & 0xff in buildSlots, so reply-built slots start
				// at full level.
				Arrays.fill(statusLevels, (byte) -1);
				System.arraycopy(data, 0, statusData, 0, data.length);
			}
			buildSlots();
		} else {

			// Two hex characters per byte. Ten bytes or more means at least two slots are cached.
			int cachedLampSize = currentLamp.change.length() / 2;

			if (cachedLampSize >= 10) {

				statusData = AppState.hexToBytes(currentLamp.change);
				statusLevels = AppState.hexToBytes(currentLamp.changeProcess);
			} else {
				statusData = new byte[0];
				statusLevels = new byte[0];
			}
			buildSlots();
			// A cached frame of two or more slots is sent straight back to the lamp or group.
			if (statusData.length >= 10)
				sendColorData();

			if (cachedLampSize >= 10) {
				updatingPicker = true;
				selectedIndex = 0;
				selectedItem = slots.get(0);
				// Forces RGB mode and the level on the seek bar even when buildSlots chose
				// brightness mode. updateModeLabel is not called again here.
				panelMode = 0;
				rgbSeekBar.setProgress(selectedItem.level);
				colorPicker.setColor(selectedItem.key);
				updatingPicker = false;
			}

		}
		setControlsEnabled(true);
		// Once firstLoad is false, a later state 80 for this lamp no longer triggers
		// requestStatus.
		firstLoad = false;
		AppState.showToast(getActivity(), R.string.toast_lamp_connsucess);
	}

	/*
	 * Connection state change of the lamp with the given address.
	 */
	void onStateChanged(int state, String address) {
		// Only states 21 and 80 update the stored state and the group counters. For them,
		// connectingLamp becomes the list entry with this address.
		if (state == 21 || state == 80) {
			finishedCount = 0;
			selectedCount = 0;
			for (LampInfo lamp : AppState.lamps) {
				if (lamp.mac.equals(address)) {
					lamp.state = state;
					connectingLamp = lamp;
				}
				if (lamp.isUsed == 1 && lamp.groupId == currentLamp.groupId) {
					selectedCount++;
					if (lamp.state == 80)
						finishedCount++;
				}
			}
		}
		switch (state) {
		case 10: {
			// pairing: nonce followed by four bytes computed from the lamp's code
			int code = connectingLamp.firm;
			int nonce = AppState.randomSeed();
			pairingKey = AppState.hexToBytes("0201060302515206");
			byte[] auth = AppState.buildAuthCode(code, nonce, pairingKey);
			byte[] payload = new byte[5];
			payload[0] = (byte) nonce;
			System.arraycopy(auth, 0, payload, 1, 4);
			service.writeCharacteristic(6, address, payload);
			break;
		}
		case 21:
			// A state 21 abandons any send in progress without showing the confirmation toast.
			sendingActive = false;
			timeSending = false;
			if (exiting) {
				setControlsEnabled(false);
				break;
			}
			if (waitingReply)
				cancelWaitTimer();
			if (!paused) {
				if (reconnectOnDrop) {
					connectNext();
					break;
				}
				// A non-positive retryCount makes the screen lock, warn if it was the current
				// lamp, and move on to the next lamp in the list.
				if (connectingLamp.retryCount <= 0) {
					setControlsEnabled(false);
					if (address.equals(currentLamp.mac))
						AppState.showToast(getActivity(), R.string.toast_lamp_disconnect);
					connectFromList(true);
				}
			}
			break;
		case 80:
			if (waitingReply)
				cancelWaitTimer();
			if (address.equals(currentLamp.mac)) {
				setControlsEnabled(true);
				// Only the current lamp's first connection reads the status characteristic.
				if (firstLoad)
					requestStatus(address);
			}
			connectPending = false;
			// finishedCount counts only the group's lamps, while totalLamps counts the whole list,
			// so any lamp outside the group keeps the connect loop going.
			if (finishedCount < totalLamps) {
				if (scanForConnect) {
					connectNext();
					break;
				}
				connectFromList(true);
				break;
			}
			setControlsEnabled(true);
			break;
		default:
			break;
		}
	}

	void requestStatus(String address) {
		// Characteristic 7 is the same one sendColorData writes.
		service.readCharacteristic(7, address);
	}

	/**
	 * The tab buttons, back button and slot grid are not touched, so navigation stays available
	 * while the controls are locked.
	 */
	private void setControlsEnabled(boolean enabled) {
		switchImage.setEnabled(enabled);
		whiteButton.setEnabled(enabled);
		timeButton.setEnabled(enabled);
		colorPicker.setEnabled(enabled);
		singleBrightBar.setEnabled(enabled);
		selectAllBox.setEnabled(enabled);
		rgbSeekBar.setEnabled(enabled);
	}

	final void sendColorData() {
		sendBuffer = new byte[18];
		sendBuffer[1] = whiteLevel;

		int idx;
		int byteCount = 0;

		// Packing stops at the first unselected slot, as in onStop.
		for (idx = 0; idx < 4; ++idx) {
			ColorSlot selectedItem = slots.get(idx); // local: the field keeps the edited slot
			if (!selectedItem.selected)
				break;
			int timeByte = selectedItem.groupId << 6 | selectedItem.order;

			sendBuffer[idx * 4 + 2] = (byte) timeByte;
			// Each channel is scaled by level/255 before sending. For example, red 200 at level
			// 128 becomes 200*128/255 = 100. Unlike onStop(), the raw colour is not what goes on the
			// wire.
			sendBuffer[idx * 4 + 3] = (byte) ((selectedItem.red & 0xff) * selectedItem.level / 0xff);
			sendBuffer[idx * 4 + 4] = (byte) ((selectedItem.green & 0xff) * selectedItem.level / 0xff);
			sendBuffer[idx * 4 + 5] = (byte) ((selectedItem.blue & 0xff) * selectedItem.level / 0xff);

			byteCount += 4;
		}

		// Needs at least two packed slots. Otherwise only the error toast is shown.
		if (byteCount >= 8) {
			sendBuffer[0] = (byte) (2 + byteCount);
			// statusData is replaced by the scaled frame, so replies are compared against exactly
			// what was written. statusLevels is left unchanged.
			statusData = new byte[2 + byteCount];
			System.arraycopy(sendBuffer, 0, statusData, 0, 2 + byteCount);
			sendingActive = true;
			timeSending = true;
			sentCount = 0;
			// Schedules RefreshTask two seconds later. finishSend cancels it.
			startTimeoutTimer();
			if (selectAllBox.isChecked()) {
				for (LampInfo lamp : AppState.lamps) {
					// In group mode, only lamps of the group in state 80 are written, so sentCount
					// is compared against finishedCount.
					if (lamp.state == 80 && lamp.groupId == currentLamp.groupId && lamp.isUsed == 1)
						service.writeCharacteristic(7, lamp.mac, statusData);
				}

			} else {
				service.writeCharacteristic(7, currentLamp.mac, statusData);
			}
		} else {
			AppState.showToast(getActivity(), R.string.toast_lampmulti_error);
		}
	}

	/*
	 * Compare the lamp's reply with the sent data; resend up to three times.
	 */
	void onStatusReply(byte[] data, String address) {
		// Trusts the first byte as a length, capped at the array size. Example: a 20-byte reply
		// starting with 10 compares its first 10 bytes. An empty reply compares as an empty array.
		int replyLength = data.length > 0 ? Math.min(data[0] & 0xff, data.length) : 0;
		replyData = new byte[replyLength];
		System.arraycopy(data, 0, replyData, 0, replyLength);
		if (!Arrays.equals(replyData, statusData)) {
			// After three resends, the fourth mismatch ends the send as if it had finished, and
			// the counter resets.
			if (resendCount >= 3) {
				finishSend();
				resendCount = 0;
			} else {
				resendCount++;
				resending = true;
				service.writeCharacteristic(7, address, statusData);
			}
		} else {
			resendCount = 0;
			if (selectAllBox.isChecked()) {
				sentCount++;
				// When every lamp in state 80 has confirmed, a group of two or more lamps moves on
				// to switchGroup(false) instead of finishSend.
				if (sentCount >= finishedCount) {
					if (finishedCount >= 2) {
						cancelWaitTimer();
						switchGroup(false);
					} else {
						finishSend();
					}
				}
			} else {
				finishSend();
			}
		}
	}
	
	/*
	 * Device Scan
	 */
	private ServiceConnection serviceConnection = new LampServiceConnection(this);
	private final BroadcastReceiver bluetoothReceiver = new LampBroadcastReceiver(this);

	void scanDevices(boolean enable) {
		try {
			if (enable) {
				if (paused)
					return;
				// Only one scan runs per reset of scanRetries. Calling again while it is above
				// zero stops the scan.
				if (scanRetries > 0) {
					scanDevices(false);
				} else {
					++scanRetries;
					timeoutHandler = new Handler(getActivity().getMainLooper());
					timeoutRunnable = new DeviceNotFoundTask(this);
					// Five seconds later DeviceNotFoundTask runs, unless scanDevices(false)
					// removes it first.
					timeoutHandler.postDelayed(timeoutRunnable, 5000L);
					scanning = true;
					foundLamps = 0;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						bluetoothAdapter.startLeScan(scanCallback);
					} else {
						bleScanner.startScan();
					}
				}
			} else {
				if (timeoutHandler != null) {
					timeoutHandler.removeCallbacks(timeoutRunnable);
					timeoutRunnable = null;
					timeoutHandler = null;
				}
				scanning = false;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					bluetoothAdapter.stopLeScan(scanCallback);
				else
					bleScanner.stopScan();
			}
		} catch (Exception ex) {
			// Any exception from starting or stopping the scan is printed and swallowed, and the
			// flags keep whatever was set before it.
			ex.printStackTrace();
		}
	}

	/*
	 * A scanned device that belongs to the lamp list is marked as found.
	 */
	void onDeviceFound(BluetoothDevice device) {
		String address = device.getAddress();
		boolean found = false;
		// Only the first totalLamps entries of AppState.lamps are checked.
		for (int idx = 0; idx < totalLamps; idx++) {
			if (AppState.lamps.get(idx).mac.equals(address)) {
				foundIndex = idx;
				// State 7 marks a lamp as seen but not yet connected, and countLamps counts it in
				// foundLamps.
				AppState.lamps.get(idx).state = 7;
				found = true;
				break;
			}
		}
		if (found) {
			countLamps();
			// Stops scanning once every lamp was seen, or once seen plus state-80 lamps cover the
			// whole list.
			if (foundLamps == totalLamps || finishedCount + foundLamps == totalLamps)
				scanDevices(false);
			if (!waitingReply)
				connectNext();
		}
	}

	private BluetoothAdapter.LeScanCallback scanCallback = new BleScanCallback(this);

	private ScanListener scanListener = new ScanResultCallback(this);

	/*
	 * Connection Flow
	 */
	final void connectNext() {
		// Posted to the UI thread because scan callbacks may arrive on another thread.
		getActivity().runOnUiThread(new FindLampTask(this));
	}

	final void updateModeLabel() {
		switch (panelMode) {
		case 0:
			rgbLabel.setText(R.string.tv_lamp_rgbprocess);
			break;
		case 1:
			rgbLabel.setText(R.string.tv_lamp_brightness);
			break;
		}
	}

	final void startTimeoutTimer() {
		// The no-argument Handler binds to the calling thread's looper, so this must run on a
		// looper thread.
		sendHandler = new Handler();
		sendRunnable = new RefreshTask(this);
		sendHandler.postDelayed(sendRunnable, 2000L);
	}

	/*
	 * Internal Helpers
	 */
	final void finishSend() {
		// The confirmation toast and flag resets happen only while a send is active. The timer is
		// cancelled in every case.
		if (sendingActive) {
			sendingActive = false;
			if (timeSending) {
				if (selectAllBox.isChecked()) {
					if (sentCount >= finishedCount) {
						timeSending = false;
						if (!exiting)
							AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
					} else {
						// A group send ends without a toast when fewer lamps confirmed than were
						// in state 80.
						sendingActive = false;
						timeSending = false;
					}
				} else {
					timeSending = false;
					if (!exiting)
						AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
				}
			}
			switchingGroup = false;
			switchedOn = false;
		}
		if (sendHandler != null) {
			sendHandler.removeCallbacks(sendRunnable);
			sendRunnable = null;
			sendHandler = null;
		}
		// Fades the switch image once, after a send in which fadingSwitch was raised.
		if (fadingSwitch) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.1F);
			alphaAnimation.setDuration(100L);
			switchImage.startAnimation(alphaAnimation);
			fadingSwitch = false;
		}
	}

	final void countLamps() {
		finishedCount = 0;
		selectedCount = 0;
		pendingLamps = 0;
		foundLamps = 0;
		// Each used group lamp counts once, checked in this order: state 80, then state 7, then
		// pending if retryCount is not negative.
		for (LampInfo lamp : AppState.lamps) {
			if (lamp.isUsed == 1 && lamp.groupId == currentLamp.groupId) {
				++selectedCount;
				if (lamp.state == 80)
					++finishedCount;
				else if (lamp.state == 7)
					++foundLamps;
				else if (lamp.retryCount >= 0)
					++pendingLamps;
			}
		}
	}

	void connectFromList(boolean skipToNext) {
		int startIndex;
		scanForConnect = false;
		if (skipToNext) {
			// Resumes after the last index tried and wraps to 0 at the end. Example: with five
			// lamps, foundIndex 2 starts at 3 and foundIndex 4 starts at 0.
			if (foundIndex + 1 < totalLamps) {
				startIndex = ++foundIndex;
			} else {
				startIndex = 0;
			}
		} else {
			startIndex = 0;
		}
		for (int idx = startIndex; idx < totalLamps; ++idx) {
			// connectPending and foundIndex are set for every lamp not in state 80 that the loop
			// passes. A connection is started only for the first lamp with a negative retryCount.
			if (AppState.lamps.get(idx).state != 80) {
				connectingLamp = AppState.lamps.get(idx);
				connectPending = true;
				foundIndex = idx;
				if (connectingLamp.retryCount < 0) {
					++connectingLamp.retryCount;
					if (!waitingReply)
						startWaitTimer();
					service.connect(connectingLamp.mac);
					break;
				}
			}
		}

		// A scan is considered only when a pass from index 0 started no connection, no scan is
		// running and no wait timer is pending.
		if (!connectPending && !scanning && startIndex == 0 && !waitingReply) {
			countLamps();
			// Example: four lamps with 2 finished, 1 pending and 1 found gives 4 >= 4 and 2 < 4,
			// so a connect scan starts.
			if (finishedCount < totalLamps && finishedCount + pendingLamps + foundLamps >= totalLamps) {
				scanRetries = 0;
				scanForConnect = true;
				scanDevices(true);
			}
		}
	}

	/*
	 * Extra Helpers
	 */
	final void startWaitTimer() {
		// At most one wait timer exists, and a second call while one is pending does nothing.
		if (!waitingReply && waitHandler == null) {
			waitingReply = true;
			waitHandler = new Handler(getActivity().getMainLooper());
			waitRunnable = new ScanLoopTask(this);
			waitHandler.postDelayed(waitRunnable, 5000L);
		}
	}

	final void cancelWaitTimer() {
		// The flag is cleared even when no timer is pending.
		waitingReply = false;
		if (waitHandler != null) {
			waitHandler.removeCallbacks(waitRunnable);
			waitRunnable = null;
			waitHandler = null;
		}
	}

	void switchGroup(boolean on) {
		// Posted to the UI thread. SendStateTask receives the requested on state.
		getActivity().runOnUiThread(new SendStateTask(this, on));
	}

	void recordLamp(int lampId, boolean fillGroup) {
		boolean lampExists;

		// The shared list is created on first use and kept across screens.
		if (AppState.selectedLampIds == null)
			AppState.selectedLampIds = new ArrayList();

		AppState.selectedLampIds.size();

		// With fillGroup set, the list is cleared, so lampExists stays false and every selected lamp of
		// the group is added. lampId itself is added only if it qualifies.
		if (fillGroup) {
			// when fillGroup is true, the list is rebuilt from all selected lamps of the group
			AppState.selectedLampIds.clear();
		}

		/* Check if lamp already in the sending list */
		lampExists = false;
		// With fillGroup unset, a lamp id already in the list is not added twice.
		for (Iterator iter = AppState.selectedLampIds.iterator(); iter.hasNext();) {
			int id = ((Integer) iter.next()).intValue();
			if (id == lampId) {
				lampExists = true;
				break;
			}
		}

		/* If not found, add it. If fillGroup is set, add all selected lamps of the group. */
		if (!lampExists) {
			if (fillGroup) {
				for (LampInfo lampDevice : AppState.lamps) {
					// currentLamp must be set here, and every used lamp of its group is added,
					// including lampId when it qualifies.
					if (lampDevice.groupId == currentLamp.groupId)
						if (lampDevice.isUsed == 1)
							AppState.selectedLampIds.add(Integer.valueOf(lampDevice.lampId));
				}

			} else {
				AppState.selectedLampIds.add(Integer.valueOf(lampId));
			}
		}

	}

}
