/*
 * Controls one lamp's power, colour and brightness over BLE through the bound RQBLEService, and
 * applies each change to every used lamp of its group when allCheckBox is checked. Listener and
 * callback classes such as LampServiceConnection6 and PowerClickListener2 set the package-private
 * fields and call back into these methods, so flags like loading, sending, waitingReply and
 * scanning are state shared between them. sendMode writes a 5-byte frame and arms a 2000 ms timer,
 * onStatusReceived checks the reported status, and finishSend closes the exchange. Connection
 * events arrive in onStateChanged, which walks AppState.lamps with connectNext, a 5000 ms wait
 * timer and, when needed, a 5000 ms scan through setScanning and onDeviceFound. onStop writes the
 * current levels back into the scene store.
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
import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.ArrayList;
import java.util.Arrays;

public final class LampSingleFragment3 extends Fragment {
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroyView is the only
     * method here that checks it for null.
     */
    RQBLEService service;
    GroupDatabase lampDatabase;
    ColorPicker colorPicker;
    SeekBar rgbBar, brightnessBar;
    private TextView rgbText;
    ImageView switchImage;
    Button whiteButton;
    private Button multiButton, timeButton;
    private GridView multiGrid;
    private LinearLayout seekbarLayout;
    TextView nameText;
    private ImageButton backButton;
    CheckBox allCheckBox;

    /**
     * Filled from the fragment arguments; SceneClickListener passes all three on, and lampIndex is
     * matched against each lamp's lampId.
     */
    int groupIndex, sceneIndex, lampIndex;
    /**
     * Number of used lamps sharing lamp.groupId; recomputed by countLamps, onStateChanged and the
     * service connection.
     */
    int groupSize = 0;

    ProgressDialog progressDialog;
    private Handler scanHandler;
    private Runnable scanTimeout;
    private BleScanner scanHelper;

    /**
     * loading stays true until applyStatus runs and blocks the power and scene clicks. sending
     * spans from sendMode to finishSend. timeSetting marks a power click whose confirmation toast
     * finishSend shows. When pendingOn is set, finishSend turns switchOn on.
     */
    boolean loading = true, pendingOn = false, timeSetting = false, sending = false, exiting = false;
    boolean paused = false, switchOn = false, scanning;
    boolean switchAnimPending = false;
    int currentMode = 0;
    private Handler timeoutHandler = null;
    private Runnable timeoutTask = null;

    /**
     * waitingReply is true exactly while the wait timer is pending. reconnecting is set when
     * connectNext falls back to a scan, and is read on the next state-80 event.
     */
    boolean waitingReply = false, reconnecting;

    int lastColor = 0;
    int scanAttempts = 0;
    /**
     * totalLamps is the size of AppState.lamps at service connection. retryCount counts resends of
     * a mismatched status, from 0 to 3. ackCount counts matching replies since the last sendMode.
     * The other counters come from countLamps.
     */
    int totalLamps = 0, retryCount = 0, connectedCount = 0, ackCount = 0, readyCount = 0, foundCount = 0;
    private int scaledBrightness = 0;
    /**
     * Levels are kept as signed bytes and read as 0-255 through & 0xff. The scaled values keep the
     * last command-1 frame so that onStatusReceived can compare against it.
     */
    byte whiteLevel = 0, redLevel = 0, greenLevel = 0, blueLevel = 0, lastCommand = 0, scaledRed = 0, scaledGreen = 0, scaledBlue = 0;
    private byte rgbLevel = 0;

    boolean lampFound = false, resending = false, refreshPending = false;

    Animation switchAnim = null;

    LampInfo lamp, focusedLamp;
    /**
     * Index into AppState.lamps of the lamp currently being connected or found by the scan.
     */
    int lampPosition = 0;
    private Handler waitHandler = null;
    private Runnable waitTask = null;

    /**
     * Created once per fragment; unbindService in onDestroyView needs this same ServiceConnection
     * instance.
     */
    private ServiceConnection serviceConnection = new LampServiceConnection6(this);
    private final BroadcastReceiver stateReceiver = new LampBroadcastReceiver4(this);
    private BluetoothAdapter.LeScanCallback leScanCallback = new BleScanCallback3(this);
    private ScanListener scanCallback = new ScanResultCallback5(this);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.activity_lampsingle4, container, false);

        bluetoothManager = (BluetoothManager) fragView.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Missing arguments give GROUP_INDEX 0, SCENE_INDEX -1 and LAMP_INDEX 0, since
        // Bundle.getInt defaults to 0.
        groupIndex = getArguments().getInt("GROUP_INDEX", 0);
        sceneIndex = getArguments().getInt("SCENE_INDEX", -1);
        lampIndex = getArguments().getInt("LAMP_INDEX");

        colorPicker = (ColorPicker) fragView.findViewById(R.id.picker);
        brightnessBar = (SeekBar) fragView.findViewById(R.id.sb_single4_bright);
        rgbBar = (SeekBar) fragView.findViewById(R.id.sb_single4_rgb);
        whiteButton = (Button) fragView.findViewById(R.id.btn_single4_white);
        timeButton = (Button) fragView.findViewById(R.id.btn_single4_time);
        switchImage = (ImageView) fragView.findViewById(R.id.iv_single4_switch);
        backButton = (ImageButton) fragView.findViewById(R.id.ibtn_single4_back);
        nameText = (TextView) fragView.findViewById(R.id.tv_single4_name);
        rgbText = (TextView) fragView.findViewById(R.id.tv_single4_rgb);
        multiGrid = (GridView) fragView.findViewById(R.id.gv_single4_multi);
        multiButton = (Button) fragView.findViewById(R.id.btn_single4_multi);
        allCheckBox = (CheckBox) fragView.findViewById(R.id.cb_lampsingle_all);
        seekbarLayout=(LinearLayout)fragView.findViewById(R.id.ll_single4_seekbar);

        // Starts in the loading state with the seek-bar layout shown and the multi grid and white
        // button hidden.
        loading = true;
        seekbarLayout.setVisibility(View.VISIBLE);
        brightnessBar.setVisibility(View.VISIBLE);
        rgbText.setVisibility(View.VISIBLE);
        rgbBar.setVisibility(View.VISIBLE);
        multiGrid.setVisibility(View.GONE);
        whiteButton.setVisibility(View.GONE);
        timeButton.setVisibility(View.VISIBLE);
        colorPicker.d = 10;

        colorPicker.setOnColorChangedListener(new StatusReadListener(this));
        colorPicker.setOnTouchListener(new TouchListener(this));
       rgbBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        brightnessBar.setOnSeekBarChangeListener(new BrightnessSeekBarListener(this));
        whiteButton.setOnClickListener(new ModeClickListener3(this));
        switchImage.setOnClickListener(new PowerClickListener2(this));
        multiButton.setOnClickListener(new SceneClickListener(this));
        backButton.setOnClickListener(new BackClickListener(this));
        timeButton.setOnClickListener(new SendClickListener(this));
        allCheckBox.setOnCheckedChangeListener(new SwitchCheckListener2(this));

        // On Lollipop and later, scans go through BleScanner. Below that, scanHelper stays null
        // and setScanning uses the adapter's startLeScan and stopLeScan with leScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanHelper = new BleScanner(getActivity());
            if (!scanHelper.initialize()) MainActivity.goBack();
            scanHelper.setScanListener(scanCallback);
        }

        // Both the receiver and the binding are released in onDestroyView. Loading the lamp and
        // connecting to it happen in LampServiceConnection6 once the service binds.
        getActivity().registerReceiver(stateReceiver, MainActivity.buildActionFilter());
        Intent gattService = new Intent(getActivity(), RQBLEService.class);
        getActivity().getApplicationContext().bindService(gattService, serviceConnection, Context.BIND_AUTO_CREATE);

        return fragView;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Any exception inside the save is only printed; it skips the remaining updates and the
        // result toast.
        try {
            int resultTotal = 0, result = 0;
            // In group mode every used lamp of the group gets the same levels and is written
            // separately. Success needs the sum of update results to equal groupSize: with a group
            // of 3 where one update returns 0, the total is 2 and the fail toast shows.
            if (allCheckBox.isChecked()) {
                for (LampInfo item : AppState.lamps)
                    if (item.groupId == lamp.groupId && item.isUsed == 1) {
                        item.isOpen = (switchOn ? 1 : 0);
                        item.colorType = 0;
                        item.isOpenDelay = 0;
                        // Masking stores levels as 0-255, so a level byte of -56 is saved as 200.
                        item.brightness = (whiteLevel & 0xff);
                        item.red = (redLevel & 0xff);
                        item.green = (greenLevel & 0xff);
                        item.blue = (blueLevel & 0xff);
                        // Progress is floored at 5 as in sendMode command 1, so 0 through 5 is
                        // stored as 5 and 120 stays 120.
                        result = rgbBar.getProgress();
                        if (result <= 5)
                            result = 5;
                        item.rgbProcess = result;

                        lampDatabase = new GroupDatabase(getActivity());
                        result = lampDatabase.updateSceneLampState(item);
                        resultTotal += result;
                    }
                if (resultTotal != groupSize)
                    AppState.showToast(getActivity(), R.string.toast_save_fail);
                else
                    AppState.showToast(getActivity(), R.string.toast_save_suc);
            } else {
                lamp.isOpen = (switchOn ? 1 : 0);
                lamp.colorType = 0;
                lamp.isOpenDelay = 0;
                lamp.brightness = (whiteLevel & 0xff);
                lamp.red = (redLevel & 0xff);
                lamp.green = (greenLevel & 0xff);
                lamp.blue = (blueLevel & 0xff);
                result = rgbBar.getProgress();
                if (result <= 5)
                    result = 5;
                lamp.rgbProcess = result;

                lampDatabase = new GroupDatabase(getActivity());
                result = lampDatabase.updateSceneLampState(lamp);
                // Only results 0 and 1 show a toast; any other value shows nothing.
                switch (result) {
                    case 0:
                        AppState.showToast(getActivity(), R.string.toast_save_fail);
                        break;
                    case 1:
                        AppState.showToast(getActivity(), R.string.toast_save_suc);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops any scan and wait timer, then closes every lamp not in state 80 unless exiting, and
     * releases the receiver registered in onCreateView.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Set first so that setScanning(true) and the disconnect handling in onStateChanged do
        // nothing during teardown.
        paused = true;
        if (scanning)
            setScanning(false);
        if (waitingReply)
            cancelWaitTimer();

        if (!exiting && service != null) {
            for (LampInfo item : AppState.lamps) {
                if (item.state != 80)
                    service.closeDevice(item.mac);
            }
        }
        getActivity().unregisterReceiver(stateReceiver);
        getActivity().getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Takes levels either from a 5-byte status (index 0 white, 1 green, 2 blue, 3 red, 4 switch
     * flag) or, when null, from the stored scene lamp. Both paths end by enabling controls,
     * clearing loading and showing the connected toast.
     */
    void applyStatus(byte[] status) {
        if (status != null) {
            whiteLevel = status[0];
            redLevel = status[3];
            blueLevel = status[2];
            greenLevel = status[1];
            switchOn = status[4] != 0;
            // The status path updates only the switch image, posted to the UI thread through
            // SwitchImageUpdater; the bars and picker keep their values.
            getActivity().runOnUiThread(new SwitchImageUpdater(this));
        } else {
            whiteLevel = (byte) lamp.brightness;
            greenLevel = (byte) lamp.green;
            redLevel = (byte) lamp.red;
            blueLevel = (byte) lamp.blue;
            rgbLevel = (byte) lamp.rgbProcess;
            switchOn = lamp.isOpen != 0;
            if (switchOn)
                switchImage.setImageResource(R.drawable.img_switch_on);
            else
                switchImage.setImageResource(R.drawable.img_switch_off);
            brightnessBar.setProgress(whiteLevel & 0xFF);
            // Packs the stored channels into an opaque ARGB int: red 255, green 128, blue 0 give
            // 0xffff8000. Each channel must lie in 0-255 to stay in its own byte.
            int newColor = 0xff000000 | (lamp.red << 16) | (lamp.green << 8) | (lamp.blue << 0);
            colorPicker.setColor(newColor);
            rgbBar.setProgress(rgbLevel & 0xFF);
            // Resends the stored state: isOpen 1 sends command currentMode + 1 (1 while
            // currentMode is 0), and anything else sends command 4, an all-zero frame.
            if (lamp.isOpen == 1)
                sendMode((byte) (currentMode + 1));
            else
                sendMode((byte) 4);
        }
        setControlsEnabled(true);
        loading = false;
        AppState.showToast(getActivity(), R.string.toast_lamp_connsucess);
    }

    void onStateChanged(int state, String address) {
        // For states 21 and 80, the lamp with this address records the state and becomes
        // focusedLamp, even when it is outside the group. The group totals are then recounted.
        if (state == 21 || state == 80) {
            connectedCount = 0;
            groupSize = 0;
            for (LampInfo item : AppState.lamps) {
                if (item.mac.equals(address)) {
                    item.state = state;
                    focusedLamp = item;
                }
                if (item.isUsed == 1 && item.groupId == lamp.groupId) {
                    groupSize++;
                    if (item.state == 80)
                        connectedCount++;
                }
            }
        }
        switch (state) {
            case 10: {
                // Case 10 needs focusedLamp already set. Its firm value and a fresh random seed
                // feed buildAuthCode.
                int pairCode = focusedLamp.firm;
                int key = AppState.randomSeed();
                byte[] encoded = AppState.buildAuthCode(pairCode, key, AppState.hexToBytes("0201060302515206"));
                // first byte carries the key, followed by four encoded bytes
                byte[] payload = new byte[5];
                // The cast keeps only the low 8 bits of the seed. encoded must hold at least four
                // bytes for the copy.
                payload[0] = (byte) key;
                System.arraycopy(encoded, 0, payload, 1, 4);
                service.writeCharacteristic(6, address, payload);
                break;
            }
            case 21:
                // A dropped link ends any send in progress, so PowerClickListener2, which checks
                // sending, accepts clicks again.
                sending = false;
                timeSetting = false;
                if (exiting) {
                    setControlsEnabled(false);
                    break;
                }
                if (waitingReply)
                    cancelWaitTimer();
                if (!paused) {
                    if (refreshPending) {
                        connectFoundLamp();
                        break;
                    }
                    // Only when the focused lamp has no attempts outstanding (retryCount 0 or
                    // less) are controls disabled and the next lamp tried. The disconnect toast
                    // shows only for the lamp this screen controls.
                    if (focusedLamp.retryCount <= 0) {
                        setControlsEnabled(false);
                        if (address.equals(lamp.mac))
                            AppState.showToast(getActivity(), R.string.toast_lamp_disconnect);
                        connectNext(true);
                    }
                }
                break;
            case 80:
                if (waitingReply)
                    cancelWaitTimer();
                // When this screen's lamp connects, its status is requested on characteristic 5
                // instead of moving on to other lamps.
                if (address.equals(lamp.mac)) {
                    requestStatus(address);
                    break;
                }
                // For other lamps, the walk continues while not all are connected. A scan-driven
                // reconnect connects the found lamp instead of advancing.
                if (connectedCount < totalLamps) {
                    if (reconnecting) {
                        connectFoundLamp();
                        break;
                    }
                    connectNext(true);
                }
                break;
            default:
                break;
        }
    }

    void requestStatus(String address) {
        service.readCharacteristic(5, address);
    }

    /**
     * All interactive controls switch together; they are disabled while the lamp is loading or
     * reconnecting.
     */
    void setControlsEnabled(boolean enabled) {
        switchImage.setEnabled(enabled);
        whiteButton.setEnabled(enabled);
        timeButton.setEnabled(enabled);
        colorPicker.setEnabled(enabled);
        brightnessBar.setEnabled(enabled);
        rgbBar.setEnabled(enabled);
        allCheckBox.setEnabled(enabled);
    }

    // Builds the white/green/blue/red/flag frame for the given command and writes it to the lamp or its group.
    boolean sendMode(byte type) {
        // Kept so onStatusReceived knows whether to compare a reply against the scaled command-1
        // values.
        lastCommand = type;
        byte[] sendData = new byte[5];
        switch (type) {
            case 1:
                // Command 1 scales each colour by rgbBar progress over 255, with progress floored
                // at 5. Green 200 at progress 128 gives 200 * 128 / 255 = 100. White is sent
                // unscaled and the flag byte stays 0.
                scaledBrightness = rgbBar.getProgress();
                if (scaledBrightness <= 5)
                    scaledBrightness = 5;
                sendData[0] = whiteLevel;
                scaledGreen = (byte) ((greenLevel & 0xff) * scaledBrightness / 255);
                sendData[1] = scaledGreen;
                scaledBlue = (byte) ((blueLevel & 0xff) * scaledBrightness / 255);
                sendData[2] = scaledBlue;
                scaledRed = (byte) ((redLevel & 0xff) * scaledBrightness / 255);
                sendData[3] = scaledRed;
                break;
            case 2:
                // Command 2 floors white at 5, so a white of 3 is sent as 5; the colours go out
                // unscaled.
                sendData[0] = ((whiteLevel & 0xff) > 5) ? whiteLevel : 5;
                sendData[1] = greenLevel;
                sendData[2] = blueLevel;
                sendData[3] = redLevel;
                sendData[4] = 0;
                break;
            case 3:
                // Command 3 sets every channel to 0xff. Command 4 and unknown types send zeros,
                // because a new byte array starts zero-filled.
                Arrays.fill(sendData, (byte) 0xff);
                sendData[4] = 0;
                break;
            case 4:
                sendData[4] = 0;
                break;
            case 5:
                // Command 5 builds the same frame as command 2.
                sendData[0] = ((whiteLevel & 0xff) > 5) ? whiteLevel : 5;
                sendData[1] = greenLevel;
                sendData[2] = blueLevel;
                sendData[3] = redLevel;
                sendData[4] = 0;
                break;
            case 6:
                // Command 6 sends only the white level, floored at 5, with all colours zero.
                sendData[0] = ((whiteLevel & 0xff) > 5) ? whiteLevel : 5;
                sendData[4] = 0;
                break;
            default:
                sendData[4] = 0;
                break;
        }
        sending = true;
        // ackCount restarts so that group replies are counted for this send only. The 2000 ms
        // RefreshRunnable runs unless finishSend cancels it first.
        ackCount = 0;
        timeoutHandler = new Handler();
        timeoutTask = new RefreshRunnable(this);
        timeoutHandler.postDelayed(timeoutTask, 2000);
        // Group mode writes only to used group members in state 80. Single mode writes to lamp.mac
        // whatever its state.
        if (allCheckBox.isChecked()) {
            for (LampInfo item : AppState.lamps) {
                if (item.state == 80 && item.groupId == lamp.groupId && item.isUsed == 1) {
                    // An all-zero frame counts as switching off, so the switch state, the
                    // animation and each member's isOpen follow it.
                    if (sendData[0] == 0 && sendData[1] == 0 && sendData[2] == 0 && sendData[3] == 0) {
                        if (pendingOn)
                            pendingOn = false;

                        switchOn = false;
                        animateSwitch();
                        item.isOpen = 0;
                    }
                    service.writeCharacteristic(2, item.mac, sendData);
                }
            }
            return true;
        }
        service.writeCharacteristic(2, lamp.mac, sendData);
        return true;
    }

    // Compares the colour echoed by the lamp with what was sent; resends up to three times on mismatch.
    void onStatusReceived(byte[] data, String address) {
        // The echoed flag overwrites the switch state and the stored isOpen before any
        // comparison.
        switchOn = data[4] != 0;
        lamp.isOpen = data[4];
        // When the status equals the current levels, retryCount resets. In group mode the send
        // finishes only once ackCount reaches connectedCount: with 3 connected, the first two
        // matching replies return early.
        if (whiteLevel == data[0] && redLevel == data[3] && blueLevel == data[2] && greenLevel == data[1]) {
            retryCount = 0;
            if (allCheckBox.isChecked()) {
                ackCount++;
                if (ackCount < connectedCount)
                    return;
            }
            finishSend();
        } else if (data[0] == 0 && data[4] == 0) {
            if (allCheckBox.isChecked()) {
                ackCount++;
                if (ackCount < connectedCount)
                    return;
            }
            animateSwitch();
            finishSend();
        } else if (lastCommand == 1) {
            if (scaledRed == data[3] && scaledBlue == data[2] && scaledGreen == data[1]) {
                if (allCheckBox.isChecked()) {
                    ackCount++;
                    if (ackCount < connectedCount)
                        return;
                }
                finishSend();
            }
        } else {
            // Otherwise the unscaled levels are resent to the replying address with flag 0.
            // retryCount goes 0 to 1 to 2 to 3, giving three resends; the fourth mismatch ends the
            // send through finishSend and resets the count.
            byte[] expected = new byte[5];
            expected[0] = whiteLevel;
            expected[1] = greenLevel;
            expected[2] = blueLevel;
            expected[3] = redLevel;
            if (retryCount >= 3) {
                finishSend();
                retryCount = 0;
            } else {
                retryCount++;
                resending = true;
                service.writeCharacteristic(2, address, expected);
            }
        }
    }

    /**
     * Closes a send exchange. The clean-up after the sending block runs even when sending is
     * already false, so a repeated call still cancels the timer and refreshes the switch.
     */
    final void finishSend() {
        if (sending) {
            sending = false;
            if (timeSetting) {
                // In group mode the time-set toast needs ackCount to reach connectedCount;
                // otherwise the flags are cleared without a toast.
                if (allCheckBox.isChecked()) {
                    if (ackCount >= connectedCount) {
                        timeSetting = false;
                        if (!exiting)
                            AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
                    } else {
                        sending = false;
                        timeSetting = false;
                    }
                } else {
                    timeSetting = false;
                    if (!exiting)
                        AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
                }
            }
        }
        // Cancels the pending 2000 ms RefreshRunnable so it does not fire after the reply has
        // arrived.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
            timeoutHandler = null;
        }
        if (pendingOn) {
            switchOn = true;
            pendingOn = false;
        }
        // A power click sets switchAnimPending and gets the fade animation; other sends just set
        // the switch image from switchOn.
        if (switchAnimPending) {
            animateSwitch();
            switchAnimPending = false;
        } else {
            if (switchOn)
                switchImage.setImageResource(R.drawable.img_switch_on);
            else
                switchImage.setImageResource(R.drawable.img_switch_off);
        }
    }

    final void connectFoundLamp() {
        // Posts FindLampRunnable to the UI thread; used after the scan finds a lamp and while a
        // reconnect or refresh is pending.
        getActivity().runOnUiThread(new FindLampRunnable(this));
    }

    final void animateSwitch() {
        // A 100 ms fade from full to 10% alpha; SwitchFadeListener2 receives its animation events.
        switchAnim = new AlphaAnimation(1, 0.1f);
        switchAnim.setDuration(100);
        switchImage.startAnimation(switchAnim);
        switchAnim.setAnimationListener(new SwitchFadeListener2(this));
    }

    void animateWhiteButton() {
        // Same 100 ms fade on the white button, with no listener attached.
        switchAnim = new AlphaAnimation(1, 0.1f);
        switchAnim.setDuration(100);
        whiteButton.startAnimation(switchAnim);
    }

    /**
     * Counts only group members. The else-if order means a state-80 lamp is never ready, and state
     * 7 takes precedence over retryCount.
     */
    final void countLamps() {
        // All four counters restart at zero so that each call reflects the current states only.
        connectedCount = 0;
        groupSize = 0;
        readyCount = 0;
        foundCount = 0;
        for (LampInfo item : AppState.lamps) {
            if (item.isUsed == 1 && item.groupId == lamp.groupId) {
                groupSize++;
                if (item.state == 80)
                    connectedCount++;
                else if (item.state == 7)
                    foundCount++;
                else if (item.retryCount >= 0)
                    readyCount++;
            }
        }
    }

    /**
     * Maintains AppState.selectedLampIds and creates the list when null. Group mode clears the
     * list first, so the duplicate check never matches and every used group member is added.
     * Single mode adds newId only if absent: [3, 5] with 7 becomes [3, 5, 7], and with 5 stays
     * unchanged.
     */
    void updateSelectedLamps(int newId, boolean isGroup) {
        if (AppState.selectedLampIds == null)
            AppState.selectedLampIds = new ArrayList<Integer>();

        final int total = AppState.selectedLampIds.size();
        if (isGroup)
            AppState.selectedLampIds.clear();
        boolean skipAdd = false;
        for (Integer item : AppState.selectedLampIds) {
            if (item == newId) {
                skipAdd = true;
                break;
            }
        }
        // The else pairs with if (isGroup), so single mode adds just newId.
        if (!skipAdd)
            if (isGroup)
                for (LampInfo item : AppState.lamps) {
                    if (item.groupId == lamp.groupId && item.isUsed == 1) {
                        AppState.selectedLampIds.add(item.lampId);
                    }
                }
            else
                AppState.selectedLampIds.add(newId);
    }

    void setScanning(boolean start) {
        try {
            if (start) {
                if (!paused) {
                    // A start request while scanAttempts is above 0 stops the scan instead, so
                    // only one scan runs per reset. connectNext zeroes scanAttempts before it
                    // starts a scan.
                    if (scanAttempts > 0)
                        setScanning(false);
                    else {
                        scanAttempts++;
                        scanHandler = new Handler(getActivity().getMainLooper());
                        scanTimeout = new DeviceNotFoundRunnable(this);
                        // DeviceNotFoundRunnable fires after 5000 ms unless the scan is stopped
                        // first; foundCount restarts for this scan.
                        scanHandler.postDelayed(scanTimeout, 5000);
                        foundCount = 0;
                        scanning = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            bluetoothAdapter.startLeScan(leScanCallback);
                        else
                            scanHelper.startScan();
                    }
                }
            } else {
                // Stopping always clears scanning and cancels the timeout, even when no scan was
                // running.
                scanning = false;
                if (scanHandler != null) {
                    scanHandler.removeCallbacks(scanTimeout);
                    scanTimeout = null;
                    scanHandler = null;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    bluetoothAdapter.stopLeScan(leScanCallback);
                else
                    scanHelper.stopScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onDeviceFound(BluetoothDevice device) {
        String address = device.getAddress();
        boolean found = false;
        // Only the first totalLamps entries are searched. A match marks the lamp with state 7 and
        // records its index in lampPosition.
        for (int index = 0; index < totalLamps; index++) {
            if (AppState.lamps.get(index).mac.equals(address)) {
                lampPosition = index;
                AppState.lamps.get(index).state = 7;
                found = true;
                break;
            }
        }
        if (found) {
            countLamps();
            // Scanning stops once every lamp is found, or once found plus connected reaches
            // totalLamps, for example 2 connected and 2 found out of 4. Both counts come from
            // countLamps, which counts group members only.
            if (foundCount == totalLamps || connectedCount + foundCount == totalLamps)
                setScanning(false);
            // While the wait timer is pending, the found lamp is left for the timer path instead
            // of being connected at once.
            if (!waitingReply)
                connectFoundLamp();
        }
    }

    /**
     * With skipToNext the search starts one past lampPosition and wraps to 0 at the end; the first
     * lamp not in state 80 becomes focusedLamp.
     */
    void connectNext(boolean skipToNext) {
        // Cleared on each call and set again only when this call falls back to a scan.
        reconnecting = false;
        int startIndex = 0;
        if (skipToNext) {
            if (lampPosition + 1 >= totalLamps) {
            } else {
                startIndex = ++lampPosition;
            }
        }
        for (int index = startIndex; index < totalLamps; index++) {
            // Any lamp not in state 80 sets lampFound and focus, even when it is skipped for a
            // non-negative retryCount, so the loop goes on to later lamps.
            if (AppState.lamps.get(index).state != 80) {
                focusedLamp = AppState.lamps.get(index);
                lampFound = true;
                lampPosition = index;
                // Only a lamp with negative retryCount is connected now, and each attempt
                // raises the count by one.
                if (focusedLamp.retryCount < 0) {
                    focusedLamp.retryCount++;
                    if (!waitingReply)
                        startWaitTimer();
                    service.connect(focusedLamp.mac);
                    break;
                }
            }
        }
        // Falls back to a scan only after a pass from index 0 found nothing with no scan or wait
        // timer running, when every lamp is accounted for but not all are in state 80.
        if (!lampFound && !scanning && startIndex == 0) {
            if (!waitingReply) {
                countLamps();
                // A scan starts only if not all lamps are connected and ready plus connected plus
                // found covers totalLamps; with 3 lamps, 1 connected and 2 ready, the sum is 3 and
                // a scan starts.
                if (connectedCount < totalLamps && readyCount + connectedCount + foundCount >= totalLamps) {
                    scanAttempts = 0;
                    reconnecting = true;
                    setScanning(true);
                }
            }
        }
    }

    final void startWaitTimer() {
        // Both guards together keep at most one ConnectStepRunnable pending, which fires after
        // 5000 ms.
        if (!waitingReply && waitHandler == null) {
            waitingReply = true;
            waitHandler = new Handler(getActivity().getMainLooper());
            waitTask = new ConnectStepRunnable(this);
            waitHandler.postDelayed(waitTask, 5000);
        }
    }

    final void cancelWaitTimer() {
        // waitingReply is cleared even when no handler exists, so the flag and the timer cannot
        // drift apart.
        waitingReply = false;
        if (waitHandler != null) {
            waitHandler.removeCallbacks(waitTask);
            waitTask = null;
            waitHandler = null;
        }
    }
}
