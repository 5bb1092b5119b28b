/*
 * Controls one lamp through a bound BLE service, or its whole group when the all-lamps box is
 * ticked. Once the service connects, loadLamp picks the scene lamp and reconnectLamp shows stored
 * or reported levels, or connects under a 5 s wait timer. sendMode builds a 3-byte packet from
 * brightness and colour, writes it and arms a 2 s timeout. onWriteResult checks the replies and
 * resends up to three times, and finishWrite clears the pending state. connectNextLamp, together
 * with a 5 s scan that feeds onDeviceFound, brings other lamps back, and onStop saves the levels
 * to the scene database.
 */
package app.lamp.ui;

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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.sys.RQBLEService;
import com.normevo.ble.lamp.view.SlipButton;

import java.util.ArrayList;

public final class LampSingleFragment2 extends Fragment {
  /**
   * Scene copy of the lamp this screen controls. loadLamp sets it, and it stays null when the
   * scene has no such lamp.
   */
  LampInfo currentLamp;
  GroupDatabase database;
  RQBLEService service;

  private TextView titleView;
  SlipButton switchButton;
  SlipButton delaySwitch;
  SeekBar brightnessBar;
  SeekBar colorBar;
  ImageView lightImage;
  TextView nameView;
  private ImageButton timeButton;
  private ImageButton indexButton;
  /**
   * Set in onDestroyView. Afterwards setScanning starts nothing and a status 21 starts no
   * reconnect.
   */
  boolean paused = false;
  /**
   * When true, a status 21 only disables the controls, onDestroyView closes no lamps and
   * finishWrite shows no toast.
   */
  boolean detaching = false;
  CheckBox allCheckBox;
  ProgressDialog progressDialog;
  /**
   * Makes updateSwitchIcon turn the switch on when brightness is above zero. It is also set around
   * programmatic setChecked calls on the switch.
   */
  boolean suppressSwitch = false;
  /**
   * True until applyStatus fills the controls; until then colour bar changes send no packets.
   */
  boolean initializing = true;
  /**
   * Set when the colour bar is released so that finishWrite shows the confirmation toast once.
   */
  boolean timeSetPending = false;
  /**
   * True from sendMode until finishWrite or a status 21. While it is set, colour bar moves send
   * nothing more.
   */
  boolean writePending = false;
  private BleScanner scanner;
  /**
   * Counters over the used lamps of the current group. ackCount counts the matched replies to the
   * current write and is reset by every sendMode.
   */
  int connectedCount = 0;
  int ackCount = 0;
  int totalCount = 0;
  /**
   * Levels shown by the two seek bars, whose maximum is 15. Colour starts at 7.
   */
  byte brightness = 0x00;
  byte color = 0x07;
  boolean scanning = false;
  private Handler scanHandler;
  private Runnable scanTimeoutTask;
  /**
   * Non-null while the 2 s write timeout is posted. finishWrite removes the task and nulls both
   * fields.
   */
  Handler writeHandler = null;
  Runnable writeTimeoutTask = null;
  private Handler waitHandler = null;
  private Runnable waitTask = null;

  /**
   * Created with the fragment, so the same instance is registered in onCreateView and unregistered
   * in onDestroyView.
   */
  private BroadcastReceiver bluetoothReceiver = new LampBroadcastReceiver2(this);

  /**
   * The same instance must be passed to bindService and unbindService.
   */
  private ServiceConnection serviceConnection = new LampServiceConnection4(this);

  private BluetoothAdapter bluetoothAdapter;
  private BluetoothManager bluetoothManager;

  int lampIndex;
  int groupIndex;
  int sceneIndex;
  /**
   * Index in AppState.lamps of the lamp last found or targeted; connectNextLamp resumes after it.
   */
  int currentIndex = 0;
  /**
   * True while a ConnectRetryTask is posted by startWaitTimer.
   */
  boolean waitingReply = false;
  /**
   * Lamp that the latest connect or pair request is aimed at.
   */
  LampInfo targetLamp;
  int offlineCount = 0;
  int scanAttempts = 0;
  int pendingCount = 0;
  /**
   * Size of AppState.lamps as taken in loadLamp. Scan matching and connect loops stop at this
   * bound.
   */
  int listSize = 0;
  /**
   * Number of resends of the current write; onWriteResult gives up after three.
   */
  int retryCount = 0;
  /**
   * Static, so the last known power state is shared by every instance of this fragment.
   */
  static boolean sLightOn = false;
  /**
   * Set when connectNextLamp starts a rescan. A state-80 status for another lamp then continues
   * through connectFoundLamp.
   */
  boolean rescanRequested = false;
  /**
   * Set once connectNextLamp has picked a target. A rescan is considered only while it is false.
   */
  boolean hasTarget = false;
  boolean resending = false;
  /**
   * When true, a status 21 goes straight to connectFoundLamp instead of the retry-count path.
   */
  boolean reconnectOnDrop = false;

  /**
   * Used only below Lollipop, by startLeScan and stopLeScan.
   */
  private BluetoothAdapter.LeScanCallback scanCallback = new BleScanCallback2(this);

  /**
   * Receives BleScanner results on Lollipop and later.
   */
  private ScanListener scanResultCallback = new ScanResultCallback3(this);

  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.activity_lampsingle2, container, false);
    // SCENE_INDEX defaults to -1 and LAMP_INDEX to the Bundle default of 0. Both select the row
    // that loadLamp reads.
    groupIndex = getArguments().getInt("GROUP_INDEX", 0);
    sceneIndex = getArguments().getInt("SCENE_INDEX", -1);
    lampIndex = getArguments().getInt("LAMP_INDEX");
    titleView = (TextView) rootView.findViewById(R.id.tv_Single2_Top);
    switchButton = (SlipButton) rootView.findViewById(R.id.sb_lamp2_switch);
    delaySwitch = (SlipButton) rootView.findViewById(R.id.sb_lamp2_delayswitch);
    brightnessBar = (SeekBar) rootView.findViewById(R.id.seekBar_bright);
    colorBar = (SeekBar) rootView.findViewById(R.id.seekBar_color);
    lightImage = (ImageView) rootView.findViewById(R.id.img_lamp2_Open);
    nameView = (TextView) rootView.findViewById(R.id.tv_single2_name);
    timeButton = (ImageButton) rootView.findViewById(R.id.ibtn_single2_time);
    indexButton = (ImageButton) rootView.findViewById(R.id.ibtn_Single2_Index);
    allCheckBox = (CheckBox) rootView.findViewById(R.id.cb_lampsingle2_all);

    // The controls stay disabled until applyStatus runs after a successful connect or status read.
    setControlsEnabled(false);

    bluetoothManager = (BluetoothManager) rootView.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();

    // A failed initialize leaves the screen through goBack.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      scanner = new BleScanner(getActivity());
      if (!scanner.initialize()) {
        MainActivity.goBack();
      }
      scanner.setScanListener(scanResultCallback);
    }

    initializing = true;
    Intent intent = new Intent(getActivity(), RQBLEService.class);
    // Bound through the application context, so onDestroyView must unbind through that same
    // context.
    getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    // Must stay paired with the unregisterReceiver call in onDestroyView().
    getActivity().registerReceiver(bluetoothReceiver, MainActivity.buildActionFilter());

    titleView.setText(R.string.title_lamp_2);
    indexButton.setVisibility(View.VISIBLE);
    indexButton.setOnClickListener(new MenuClickListener(this));
    timeButton.setOnClickListener(new ModeClickListener2(this));
    switchButton.setOnCheckedChangeListener(new PowerSwitchListener(this));
    delaySwitch.setOnCheckedChangeListener(new ModeCheckListener(this));
    // Both bars run from 0 to 15, the range that sendMode multiplies into packet levels.
    brightnessBar.setMax(15);
    brightnessBar.setOnSeekBarChangeListener(new BrightnessSeekListener3(this));
    colorBar.setMax(15);
    colorBar.setOnSeekBarChangeListener(new ColorSeekListener(this));
    allCheckBox.setOnCheckedChangeListener(new AllCheckListener(this));

    return rootView;
  }

  @Override public final void onStop() {
    super.onStop();
    try {
      // With the box ticked, every used lamp of the group is saved with the same state. The
      // success toast appears only when the total of updated rows equals totalCount.
      if (allCheckBox.isChecked()) {
        int matchCount = 0;
        for (LampInfo lamp : AppState.lamps) {
          if (lamp.groupId == currentLamp.groupId && lamp.isUsed == 1) {
            // Delay and colour type are saved as 0 in both branches, whatever the delay switch
            // shows.
            lamp.isOpen = switchButton.isChecked() ? 1 : 0;
            lamp.isOpenDelay = 0;
            lamp.colorType = 0;
            // Masking with 0xFF stores the byte as 0 to 255 instead of a negative int.
            lamp.brightness = brightness & 0xFF;
            lamp.color = color & 0xFF;
            database = new GroupDatabase(getActivity());
            int rows = database.updateSceneLampState(lamp);
            matchCount += rows;
          }
        }
        if (matchCount != totalCount) {
          AppState.showToast(getActivity(), R.string.toast_save_fail);
        } else {
          AppState.showToast(getActivity(), R.string.toast_save_suc);
        }
      } else {
        currentLamp.isOpen = switchButton.isChecked() ? 1 : 0;
        currentLamp.isOpenDelay = 0;
        currentLamp.colorType = 0;
        currentLamp.brightness = brightness & 0xFF;
        currentLamp.color = color & 0xFF;
        database = new GroupDatabase(getActivity());
        int rows = database.updateSceneLampState(currentLamp);
        // A row count other than 0 or 1 shows no toast.
        switch (rows) {
          case 0:
            AppState.showToast(getActivity(), R.string.toast_save_fail);
            break;
          case 1:
            AppState.showToast(getActivity(), R.string.toast_save_suc);
            break;
        }
      }
    } catch (Exception ex) {
      // Errors while saving are printed and otherwise ignored, so onStop always completes.
      ex.printStackTrace();
    }
  }

  @Override public final void onDestroyView() {
    super.onDestroyView();
    // Set first, so that scans and status handling start no new work during teardown.
    paused = true;
    if (scanning) {
      setScanning(false);
    }
    if (waitingReply) {
      cancelWaitTimer();
    }
    // Only lamps not at state 80 are closed; lamps at state 80 are left open.
    if (!detaching && service != null) {
      for (LampInfo lamp : AppState.lamps) {
        if (lamp.state != 80) {
          RQBLEService.closeDevice(lamp.mac);
        }
      }
    }
    getActivity().unregisterReceiver(bluetoothReceiver);
    getActivity().getApplicationContext().unbindService(serviceConnection);
  }

  /**
   * If the lamp is already at state 80, this recounts and shows the stored levels when both are
   * set, meaning not -1, and otherwise reads its status. If it is not at state 80, the service
   * connects it and the 5 s wait timer starts.
   */
  void reconnectLamp() {
    setControlsEnabled(false);
    if (currentLamp.state == 80) {
      countLamps();
      if (currentLamp.brightness != -1 && currentLamp.color != -1) {
        applyStatus(null);
      } else {
        requestStatus(currentLamp.mac);
      }
    } else {
      service.connect(currentLamp.mac);
      startWaitTimer();
    }
  }

  /**
   * Payload byte 0 and 1 are the two levels and byte 4 the power flag. Example: levels 40 and 40
   * sum to 80, so brightness is 80/16 = 5 and colour is 40/5 = 8.
   */
  void applyStatus(byte[] payload) {
    if (payload != null) {
      short firstLevel = AppState.unsigned(payload[0]);
      short secondLevel = AppState.unsigned(payload[1]);
      brightness = (byte) ((firstLevel + secondLevel) / 16);
      if (brightness < 0) {
        brightness = 0;
      }
      // The divisor sum/16 is 0 for sums below 16, so colour falls back to 0 unless the sum
      // exceeds 16. For example, a sum of exactly 16 gives colour 0.
      if ((firstLevel != 0 || secondLevel != 0) && (firstLevel + secondLevel) > 16) {
        color = (byte) (firstLevel / ((firstLevel + secondLevel) / 16));
      } else {
        color = 0;
      }
      sLightOn = payload[4] != 0;
      switchButton.setChecked(sLightOn);
      // A reported status always turns the delay switch on, while the stored path restores
      // isOpenDelay instead.
      delaySwitch.setChecked(true);
      syncSeekBars();
      updateSwitchIcon();
    } else {
      brightness = (byte) currentLamp.brightness;
      color = (byte) currentLamp.color;
      sLightOn = currentLamp.isOpen != 0;
      switchButton.setChecked(sLightOn);
      delaySwitch.setChecked(currentLamp.isOpenDelay == 1);
      updateSwitchIcon();
      syncSeekBars();
    }
    setControlsEnabled(true);
    // Cleared last, so the colour bar sends packets only after the controls show the lamp's state.
    initializing = false;
    AppState.showToast(getActivity(), R.string.toast_lamp_connsucess);
  }

  /**
   * Posts to the UI thread so that ConnectResultTask touches the views there, whatever thread
   * reports the status.
   */
  void postConnectionState(int status, String address) {
    getActivity().runOnUiThread(new ConnectResultTask(this, status, address));
  }

  void requestStatus(String address) {
    service.readCharacteristic(5, address);
  }

  void loadLamp() {
    database = new GroupDatabase(getActivity());
    ArrayList<LampInfo> sceneLamps = database.getSceneLamps(lampIndex, sceneIndex);
    // An empty result shows a parameter-error toast and leaves the screen.
    currentLamp = sceneLamps.isEmpty() ? null : sceneLamps.get(0);
    if (currentLamp == null) {
      AppState.showToast(getActivity(), R.string.toast_para_error);
      MainActivity.goBack();
      return;
    }
    totalCount = 0;
    connectedCount = 0;
    listSize = AppState.lamps.size();
    // Copies the live state from the matching AppState entry, counts the group's used and state-80
    // lamps, and resets every retryCount to 0.
    for (LampInfo lamp : AppState.lamps) {
      if (lamp.lampId == lampIndex) {
        currentLamp.state = lamp.state;
        targetLamp = currentLamp;
      }
      if (lamp.isUsed == 1 && lamp.groupId == currentLamp.groupId) {
        ++totalCount;
        if (lamp.state == 80) {
          ++connectedCount;
        }
      }
      lamp.retryCount = 0;
    }

    // Adds only this lamp id to the shared selection, without clearing it.
    addToSelection(currentLamp.lampId, false);
    nameView.setText(currentLamp.name);
  }

  final void syncSeekBars() {
    if (brightnessBar.getProgress() != brightness) {
      brightnessBar.setProgress(brightness);
    }
    if (colorBar.getProgress() != color) {
      colorBar.setProgress(color);
    }
  }

  /**
   * Builds the packet for the mode, arms the 2 s write timeout and writes characteristic 1. The
   * target is the current lamp, or every state-80 used lamp of its group when the box is ticked.
   * It returns true on both paths.
   */
  boolean sendMode(byte mode) {
    // packet[0] and packet[1] carry the two light levels, packet[2] follows the delay switch
    byte[] packet = new byte[3];
    int firstLevel = 0;
    int secondLevel = 0;
    switch (mode) {
      // Brightness 0 is raised to 1 first. For example, brightness 5 and colour 8 give a first
      // level of 40 and a second of 5*16-40 = 40.
      case 1:
        if (brightness == 0) {
          brightness = 1;
        }
        firstLevel = brightness * color;
        if (firstLevel > 255) {
          firstLevel = 255;
        }
        // The formula would give 225 and 15 here, so full brightness and full colour send 225 and
        // 0 instead.
        if (brightness == 15 && color == 15) {
          secondLevel = 0;
        } else {
          secondLevel = brightness * 16 - firstLevel;
        }
        if (secondLevel > 255) {
          secondLevel = 255;
        }
        packet[0] = (byte) firstLevel;
        packet[1] = (byte) secondLevel;
        break;
      // Mode 2 sends both levels at 255. packet[2] is 0 when the delay switch is on and 1 when it
      // is off, as in mode 3 and the default case.
      case 2:
        packet[0] = (byte) 255;
        packet[1] = (byte) 255;
        if (delaySwitch.isChecked()) {
          packet[2] = 0;
        } else {
          packet[2] = 1;
        }
        break;
      // Mode 3 sends full levels only when the power switch is on, and zeros otherwise.
      case 3:
        if (switchButton.isChecked()) {
          packet[0] = (byte) 255;
          packet[1] = (byte) 255;
        }
        if (delaySwitch.isChecked()) {
          packet[2] = 0;
        } else {
          packet[2] = 1;
        }
        break;
      // Mode 4, sent while the colour bar moves, computes its levels like mode 1 but always sends
      // 0 in packet[2].
      case 4:
        if (brightness == 0) {
          brightness = 1;
        }
        firstLevel = brightness * color;
        if (firstLevel > 255) {
          firstLevel = 255;
        }
        if (brightness == 15 && color == 15) {
          secondLevel = 0;
        } else {
          secondLevel = brightness * 16 - firstLevel;
        }
        if (secondLevel > 255) {
          secondLevel = 255;
        }
        packet[0] = (byte) firstLevel;
        packet[1] = (byte) secondLevel;
        packet[2] = 0;
        break;
      // Any other mode, including 0, leaves both levels at zero.
      default:
        if (delaySwitch.isChecked()) {
          packet[2] = 0;
        } else {
          packet[2] = 1;
        }
        break;
    }
    // Every send resets ackCount and starts a fresh 2 s ReconnectTask timeout, which finishWrite
    // cancels.
    writePending = true;
    ackCount = 0;
    writeHandler = new Handler();
    writeTimeoutTask = new ReconnectTask(this);
    writeHandler.postDelayed(writeTimeoutTask, 2000L);

    if (allCheckBox.isChecked()) {
      for (LampInfo lamp : AppState.lamps) {
        if (lamp.state == 80 && lamp.groupId == currentLamp.groupId && lamp.isUsed == 1) {
          // An all-zero level pair also marks each lamp closed and turns the switch off, with
          // suppressSwitch set around the change.
          if (packet[0] == 0 && packet[1] == 0) {
            lightImage.setImageResource(R.drawable.img_yellowlight_close);
            sLightOn = false;
            lamp.isOpen = 0;
            suppressSwitch = true;
            switchButton.setChecked(false);
            suppressSwitch = false;
          }
          service.writeCharacteristic(1, lamp.mac, packet);
        }
      }
      return true;
    } else {
      service.writeCharacteristic(1, currentLamp.mac, packet);
      return true;
    }
  }

  /**
   * A pending suppressSwitch turns the switch on when brightness is above zero and is then
   * cleared. The lamp image then follows sLightOn.
   */
  final void updateSwitchIcon() {
    if (suppressSwitch) {
      if (brightness > 0) {
        sLightOn = true;
        switchButton.setChecked(true);
      }
      suppressSwitch = false;
    }
    if (sLightOn) {
      lightImage.setImageResource(R.drawable.img_yellowlight_open);
    } else {
      lightImage.setImageResource(R.drawable.img_yellowlight_close);
    }
  }

  /**
   * indexButton is not touched and stays enabled.
   */
  void setControlsEnabled(boolean enabled) {
    switchButton.setEnabled(enabled);
    delaySwitch.setEnabled(enabled);
    brightnessBar.setEnabled(enabled);
    colorBar.setEnabled(enabled);
    timeButton.setEnabled(enabled);
    allCheckBox.setEnabled(enabled);
  }

  /**
   * Recomputes the expected levels from the bars exactly as modes 1 and 4 of sendMode do, then
   * compares them with reply bytes 0 and 1.
   */
  void onWriteResult(byte[] reply, String address) {
    brightness = (byte) brightnessBar.getProgress();
    color = (byte) colorBar.getProgress();
    if (brightness == 0) {
      brightness = 1;
    }
    int expectedFirst = brightness * color;
    if (expectedFirst > 255) {
      expectedFirst = 255;
    }
    int expectedSecond = brightness == 15 && color == 15 ? 0 : brightness * 16 - expectedFirst;
    if (expectedSecond > 255) {
      expectedSecond = 255;
    }
    int replyFirst = reply[0] & 0xFF;
    int replySecond = reply[1] & 0xFF;
    // With the box ticked, finishWrite waits until matched replies reach connectedCount. For
    // example, three lamps at state 80 need three matches.
    if (expectedFirst == replyFirst && expectedSecond == replySecond) {
      retryCount = 0;
      if (allCheckBox.isChecked()) {
        ++ackCount;
        if (ackCount < connectedCount) {
          return;
        }
      }
      finishWrite();
    } else if (expectedFirst == 0 && expectedSecond == 0 && reply[4] == 0) {
      // Expected zero levels confirmed by a zero power byte at reply[4] also count as a match, and
      // the switch and image then turn off.
      if (allCheckBox.isChecked()) {
        ++ackCount;
        if (ackCount < connectedCount) {
          return;
        }
      }
      finishWrite();
      suppressSwitch = true;
      sLightOn = false;
      switchButton.setChecked(false);
      lightImage.setImageResource(R.drawable.img_yellowlight_close);
      suppressSwitch = false;
    } else {
      // the lamp reported other levels: resend, giving up after three retries
      byte[] packet = new byte[3];
      packet[0] = (byte) expectedFirst;
      packet[1] = (byte) expectedSecond;
      // The resend keeps 0 in packet[2]. retryCount goes 1, 2, 3 across resends, and the fourth
      // mismatch ends the write and resets it.
      if (retryCount >= 3) {
        finishWrite();
        retryCount = 0;
      } else {
        ++retryCount;
        resending = true;
        service.writeCharacteristic(1, address, packet);
      }
    }
  }

  /**
   * Clears writePending and, if a bar release is waiting, handles the confirmation toast. In group
   * mode the toast shows only once ackCount reaches connectedCount; otherwise the flag is dropped
   * silently. Any posted timeout is cancelled even when no write was pending.
   */
  final void finishWrite() {
    if (writePending) {
      writePending = false;
      if (timeSetPending) {
        if (allCheckBox.isChecked()) {
          if (ackCount >= connectedCount) {
            timeSetPending = false;
            if (!detaching) {
              AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
            }
          } else {
            writePending = false;
            timeSetPending = false;
          }
        } else {
          timeSetPending = false;
          if (!detaching) {
            AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
          }
        }
      }
    }
    if (writeHandler != null) {
      writeHandler.removeCallbacks(writeTimeoutTask);
      writeTimeoutTask = null;
      writeHandler = null;
    }
  }

  void setScanning(boolean start) {
    try {
      if (start) {
        if (!paused) {
          // One scan is allowed per reset, and a second start stops scanning instead.
          // connectNextLamp resets scanAttempts to 0 before it rescans.
          if (scanAttempts > 0) {
            setScanning(false);
          } else {
            ++scanAttempts;
            scanHandler = new Handler(getActivity().getMainLooper());
            scanTimeoutTask = new ScanNotFoundTask(this);
            // ScanNotFoundTask runs after 5 s unless the scan is stopped first.
            scanHandler.postDelayed(scanTimeoutTask, 5000L);
            pendingCount = 0;
            scanning = true;
            // Below Lollipop the adapter's LeScan API is used; later versions go through
            // BleScanner, as set up in onCreateView.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              bluetoothAdapter.startLeScan(scanCallback);
            } else {
              scanner.startScan();
            }
          }
        }
      } else {
        scanning = false;
        if (scanHandler != null) {
          scanHandler.removeCallbacks(scanTimeoutTask);
          scanTimeoutTask = null;
          scanHandler = null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          bluetoothAdapter.stopLeScan(scanCallback);
        } else {
          scanner.stopScan();
        }
      }
    } catch (Exception ex) {
      // Errors while starting or stopping a scan are printed and swallowed.
      ex.printStackTrace();
    }
  }

  // Marks a scanned lamp as seen and stops scanning once every lamp is accounted for.
  void onDeviceFound(BluetoothDevice device) {
    String address = device.getAddress();
    boolean found = false;
    // Only the first listSize entries are searched. A match becomes currentIndex and is set to
    // state 7.
    for (int i = 0; i < listSize; ++i) {
      if (AppState.lamps.get(i).mac.equals(address)) {
        currentIndex = i;
        AppState.lamps.get(i).state = 7;
        found = true;
        break;
      }
    }
    if (found) {
      countLamps();
      // Take four listed lamps, all in this group, with one at state 80. Once the other three have
      // been found, 1 + 3 = 4 and scanning stops.
      if (pendingCount == listSize || connectedCount + pendingCount == listSize) {
        setScanning(false);
      }
      // A new connect starts only when no wait timer is running.
      if (!waitingReply) {
        connectFoundLamp();
      }
    }
  }

  /**
   * Runs ScanForDeviceTask on the UI thread; scan hits and status handling both go through here.
   */
  final void connectFoundLamp() {
    getActivity().runOnUiThread(new ScanForDeviceTask(this));
  }

  /**
   * The message is txId followed by the first 4 bytes of buildAuthCode's result, written to
   * characteristic 6.
   */
  void sendPairRequest(String address, int id) {
    int txId = AppState.randomSeed();
    byte[] passBytes = AppState.buildAuthCode(id, txId, AppState.hexToBytes("0201060302515206"));
    byte[] pairMsg = new byte[5];
    // Only the low byte of txId is sent. buildAuthCode must return at least 4 bytes, or arraycopy
    // throws.
    pairMsg[0] = (byte) txId;
    System.arraycopy(passBytes, 0, pairMsg, 1, 4);
    service.writeCharacteristic(6, address, pairMsg);
  }

  /**
   * Counts paired lamps of the current group: state 80 connected, 7 pending, and any other with
   * attempts of 0 or more offline. All counters reset first.
   */
  final void countLamps() {
    offlineCount = 0;
    connectedCount = 0;
    totalCount = 0;
    pendingCount = 0;
    for (LampInfo lamp : AppState.lamps) {
      // A lamp with a negative retryCount that is not at state 80 or 7 lands in none of the three
      // counts.
      if (lamp.isUsed == 1 && lamp.groupId == currentLamp.groupId) {
        ++totalCount;
        if (lamp.state == 80) {
          ++connectedCount;
        } else if (lamp.state == 7) {
          ++pendingCount;
        } else if (lamp.retryCount >= 0) {
          ++offlineCount;
        }
      }
    }
  }

  /**
   * Searches AppState.lamps for a lamp not at state 80 whose retryCount is negative. It bumps that
   * count and connects the lamp under the wait timer.
   */
  void connectNextLamp(boolean skipToNext) {
    rescanRequested = false;
    int start = 0;
    // With skipToNext the search starts after currentIndex; at the last index it starts from 0.
    // For example, listSize 3 and currentIndex 2 search from 0.
    if (skipToNext) {
      if (currentIndex + 1 < listSize) {
        ++currentIndex;
        start = currentIndex;
      }
    }
    for (int i = start; i < listSize; ++i) {
      if (AppState.lamps.get(i).state != 80) {
        targetLamp = AppState.lamps.get(i);
        hasTarget = true;
        currentIndex = i;
        // A lamp with retryCount 0 or above still becomes targetLamp. After a pass with no
        // connect, targetLamp is therefore the last lamp that is not at state 80.
        if (targetLamp.retryCount < 0) {
          ++targetLamp.retryCount;
          if (!waitingReply) {
            startWaitTimer();
          }
          service.connect(targetLamp.mac);
          break;
        }
      }
    }
    // A rescan happens only from a full pass with no timer running, when some lamps are
    // unconnected but all are connected, pending or offline.
    if (!hasTarget && !scanning && start == 0 && !waitingReply) {
      countLamps();
      // For example, 5 lamps with 2 at state 80 and 3 offline give 2 < 5 and 3 + 2 >= 5, so a
      // rescan starts.
      if (connectedCount < listSize && offlineCount + connectedCount + pendingCount >= listSize) {
        scanAttempts = 0;
        rescanRequested = true;
        setScanning(true);
      }
    }
  }

  /**
   * Only one 5 s ConnectRetryTask is posted at a time; cancelWaitTimer clears both guards.
   */
  final void startWaitTimer() {
    if (!waitingReply && waitHandler == null) {
      waitingReply = true;
      waitHandler = new Handler(getActivity().getMainLooper());
      waitTask = new ConnectRetryTask(this);
      waitHandler.postDelayed(waitTask, 5000L);
    }
  }

  /**
   * Clears waitingReply whether or not a task is posted, then removes any pending
   * ConnectRetryTask.
   */
  final void cancelWaitTimer() {
    waitingReply = false;
    if (waitHandler != null) {
      waitHandler.removeCallbacks(waitTask);
      waitTask = null;
      waitHandler = null;
    }
  }

  /**
   * Adds a lamp id to the shared AppState.selectedLampIds, creating the list on first use. With
   * fillGroup the list is refilled with every used lamp id of the current group. Otherwise index
   * is appended unless it is already present.
   */
  void addToSelection(int index, boolean fillGroup) {
    boolean found = false;
    if (AppState.selectedLampIds == null) {
      AppState.selectedLampIds = new ArrayList<>();
    }
    AppState.selectedLampIds.size();
    // Clearing first leaves the duplicate check below with nothing to find, so fillGroup always
    // refills the group.
    if (fillGroup) {
      AppState.selectedLampIds.clear();
    }
    for (Integer idx : AppState.selectedLampIds) {
      // The Integer is unboxed for this comparison, so ids compare by value.
      if (idx == index) {
        found = true;
        break;
      }
    }
    if (!found) {
      if (fillGroup) {
        for (LampInfo lamp : AppState.lamps) {
          if (lamp.groupId == currentLamp.groupId && lamp.isUsed == 1) {
            AppState.selectedLampIds.add(lamp.lampId);
          }
        }
      } else {
        AppState.selectedLampIds.add(index);
      }
    }
  }
}
