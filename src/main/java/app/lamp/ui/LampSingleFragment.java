/*
 * Edits up to four timed colour channels for one scene lamp, sends them over BLE to that lamp or
 * to every connected lamp of its group, and saves them to the database when the fragment stops.
 * onCreateView binds RQBLEService and registers a state receiver; loadLamp must set currentLamp
 * before onServiceReady, which either applies the saved state at once or connects and waits.
 * onLampStateChanged then drives the rest: an auth write, an echo read, and chained connections
 * across AppState.lamps through connectNext, with setScanning, onDeviceFound and connectFoundLamp
 * as the scan route. sendColors writes the packed packet, verifyEcho compares what comes back
 * against rawData, and finishSend ends the send. The registry list, the group counters and the
 * timer flags are shared by all of these paths and by the listener and task objects built with
 * this fragment.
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
import android.view.animation.Animation;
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

public final class LampSingleFragment extends Fragment {
    ColorPicker colorPicker;
    private SeekBar brightSeek;
    private ImageButton backButton;
    private ImageView switchImage;
    TextView nameText;
    private TextView infoText;
    private TextView brightText;
    private TextView rgbText;
    private GridView gridView;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    MultiColorAdapter adapter;
    List<ColorSlot> channels;
    /**
     * Length-prefixed channel packet. sendColors rebuilds it with level-scaled colours and onStop
     * with unscaled colours, and populateChannels parses it back into channels.
     */
    byte[] rawData;
    /**
     * One level byte per packed channel, kept apart from rawData; populateChannels reads index i
     * for each channel it takes from rawData.
     */
    private byte[] rawLevels;
    private byte[] sendBuffer;
    private byte[] levelBytes;
    /**
     * The part of the last readback that verifyEcho compares with rawData.
     */
    byte[] echoData;
    byte[] pendingData;
    ColorSlot currentChannel;
    LampInfo targetLamp;
    private Button singleButton;
    private Button multiButton;
    private Button timeButton;
    private Button whiteButton;
    CheckBox allCheckBox;
    VerticalSeekBar rgbBar;
    VerticalSeekBar brightBar;
    GroupDatabase lampDao;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    int groupIndex;
    int sceneIndex;
    int lampIndex;
    Intent resultIntent;
    ProgressDialog progressDialog;
    private BleScanner bleScanner;
    /**
     * Stays true until applyLampState finishes; while it is true, reaching state 80 on the current
     * lamp triggers requestEcho.
     */
    boolean loading = true;
    boolean suppressListener = false;
    /**
     * Set by sendColors and cleared by finishSend or by a state 21 event, along with sending.
     */
    boolean waitingAck = false;
    boolean sending = false;
    /**
     * When true, onDestroyView leaves the devices open, a state 21 event only disables the
     * controls, and finishSend shows no toast.
     */
    boolean exiting = false;
    /**
     * Set once in onDestroyView; it blocks new scans and the reconnect handling in state 21.
     */
    boolean paused = false;
    private boolean ready = false;
    boolean switchBlinking = false;
    byte[] sessionData = null;
    private Handler sendHandler = null;
    private Runnable sendRunnable = null;
    boolean waitingResponse = false;
    boolean scanning = false;
    /**
     * Group counters, rebuilt by loadLamp, onLampStateChanged and countLamps from the lamp
     * registry.
     */
    int connectedCount = 0;
    int ackCount = 0;
    int groupCount = 0;
    int lastColor = 0;
    byte whiteLevel = 0;
    byte scaledBlue = 0;
    byte scaledRed = 0;
    byte scaledGreen = 0;
    /**
     * Index of the channel being edited; populateChannels and applyLampState reset it to 0.
     */
    int selectedIndex = -1;
    /**
     * Position in AppState.lamps of the lamp last found or targeted; connectNext resumes after it.
     */
    int currentIndex = 0;
    LampInfo currentLamp;
    private Handler waitHandler = null;
    private Runnable waitRunnable = null;
    int idleCount = 0;
    int scanAttempts = 0;
    int foundCount = 0;
    /**
     * Size of the whole registry, not just the current group. The loops over AppState.lamps by
     * index stop here.
     */
    int totalCount = 0;
    /**
     * Resend counter for verifyEcho. It is a single field shared by all lamps, reset to 0 after a
     * match or after the last retry.
     */
    int retryCount = 0;
    /**
     * Set when connectNext starts a new scan; a state 80 event then routes to connectFoundLamp
     * instead of connectNext.
     */
    boolean restartScan = false;
    /**
     * Set by connectNext when it picks a lamp not in state 80, and cleared by a state 80 event.
     */
    boolean lampPending = false;
    boolean switchingGroup = false;
    boolean switchedOn = false;
    boolean resending = false;
    boolean reconnectOnDrop = false;
    byte[] payload = new byte[5];
    /**
     * Each listener and callback below is built with this fragment, so it can reach the fields and
     * methods here.
     */
    private ServiceConnection serviceConnection = new LampServiceConnection2(this);
    RQBLEService bleService;
    private final BroadcastReceiver stateReceiver = new LampStateReceiver(this);
    private BluetoothAdapter.LeScanCallback scanCallback = new LampScanCallback(this);
    private ScanListener scanListener = new ScanResultCallback2(this);

    /**
     * Bundle.getInt returns 0 for a missing key, so LAMP_INDEX falls back to 0 and GROUP_INDEX to
     * its explicit 0, while SCENE_INDEX falls back to -1.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.activity_lampsingle4, viewGroup, false);
        groupIndex = getArguments().getInt("GROUP_INDEX", 0);
        sceneIndex = getArguments().getInt("SCENE_INDEX", -1);
        lampIndex = getArguments().getInt("LAMP_INDEX");
        bluetoothManager = (BluetoothManager) view.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // From Lollipop on, scans go through BleScanner and its listener. Older versions use the
        // adapter with scanCallback, and setScanning picks the same branch by version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = new BleScanner(getActivity());
            if (!bleScanner.initialize()) {
                MainActivity.goBack();
            }
            bleScanner.setScanListener(scanListener);
        }
        colorPicker = (ColorPicker) view.findViewById(R.id.picker);
        brightSeek = (SeekBar) view.findViewById(R.id.sb_single4_bright);
        whiteButton = (Button) view.findViewById(R.id.btn_single4_white);
        timeButton = (Button) view.findViewById(R.id.btn_single4_time);
        switchImage = (ImageView) view.findViewById(R.id.iv_single4_switch);
        backButton = (ImageButton) view.findViewById(R.id.ibtn_single4_back);
        nameText = (TextView) view.findViewById(R.id.tv_single4_name);
        infoText = (TextView) view.findViewById(R.id.tv_single4_info);
        gridView = (GridView) view.findViewById(R.id.gv_single4_multi);
        singleButton = (Button) view.findViewById(R.id.btn_single4_single);
        multiButton = (Button) view.findViewById(R.id.btn_single4_multi);
        allCheckBox = (CheckBox) view.findViewById(R.id.cb_lampsingle_all);
        brightBar = (VerticalSeekBar) view.findViewById(R.id.vsb_Bright);
        rgbBar = (VerticalSeekBar) view.findViewById(R.id.vsb_RGB);
        brightText = (TextView) view.findViewById(R.id.tv_lampsingle_bright);
        rgbText = (TextView) view.findViewById(R.id.tv_lampsingle_rgb);
        loading = true;
        colorPicker.d = 10;
        colorPicker.setOnColorChangedListener(new SlotUpdater(this));
        colorPicker.setOnTouchListener(new ColorTouchListener2(this));
        whiteButton.setOnClickListener(new SlotClearClickListener(this));
        switchImage.setOnClickListener(new ConnectClickListener(this));
        backButton.setOnClickListener(new HomeClickListener(this));
        // The multi tab is drawn pressed and the single tab normal. Only the single tab gets a
        // click listener.
        multiButton.setBackgroundResource(R.drawable.imgtab_multi_press);
        singleButton.setBackgroundResource(R.drawable.imgtab_single_normal);
        singleButton.setOnClickListener(new ModeClickListener(this));
        gridView.setOnItemClickListener(new ColorItemClickListener2(this));
        gridView.setOnItemLongClickListener(new ColorItemLongClickListener2(this));
        brightBar.setOnSeekBarChangeListener(new BrightnessSeekListener2(this));
        rgbBar.setOnSeekBarChangeListener(new SpeedSeekListener(this));
        allCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this));
        // The single-colour controls are hidden or made invisible, while the channel grid and the
        // two vertical bars with their labels are shown.
        brightSeek.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
        whiteButton.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.VISIBLE);
        timeButton.setVisibility(View.INVISIBLE);
        rgbBar.setVisibility(View.VISIBLE);
        brightBar.setVisibility(View.VISIBLE);
        rgbText.setVisibility(View.VISIBLE);
        brightText.setVisibility(View.VISIBLE);
        switchImage.setImageResource(R.drawable.img_switch_multi);
        Intent serviceIntent = new Intent(getActivity(), RQBLEService.class);
        // The binding is made on the application context, so it must be unbound through that
        // context too.
        getActivity().getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // This receiver is unregistered in onDestroyView, so registration here and unregistration there must
        // stay paired.
        getActivity().registerReceiver(stateReceiver, MainActivity.buildActionFilter());
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        int i;
        super.onStop();
        // Left before the lamp connected: no channels were built, so there is nothing to save.
        if (channels == null) {
            return;
        }
        // 18 bytes holds a length byte, the white byte and four 4-byte channels; levelBytes holds
        // one level per channel.
        sendBuffer = new byte[18];
        levelBytes = new byte[4];
        sendBuffer[1] = whiteLevel;
        int channelCount = 0;
        int total = 0;
        // Channels are packed in order, and packing stops at the first inactive one, so active
        // channels after a gap are not saved.
        for (i = 0; i < 4; ++i) {
            ColorSlot currentChannel = channels.get(i); // local: the field keeps the edited slot
            if (!currentChannel.selected) {
                break;
            }
            sendBuffer[(i * 4) + 2] = (byte) (currentChannel.groupId << 6 | currentChannel.order);
            sendBuffer[(i * 4) + 3] = currentChannel.red;
            sendBuffer[(i * 4) + 4] = currentChannel.green;
            sendBuffer[(i * 4) + 5] = currentChannel.blue;
            levelBytes[i] = (byte) (currentChannel.level);
            total += 4;
            ++channelCount;
        }

        // Fewer than two packed channels give the error toast, and nothing is saved.
        if (total >= 8) {
            // The first byte holds the packet length. Three channels give total 12, a 14-byte copy
            // and a first byte of 14.
            sendBuffer[0] = (byte)(total + 2);
            rawData = new byte[total + 2];
            rawLevels = new byte[channelCount];
            System.arraycopy(sendBuffer, 0, rawData, 0, total + 2);
            System.arraycopy(levelBytes, 0, rawLevels, 0, channelCount);
            currentLamp.colorType = 1;
            // Both arrays are stored as hex strings, which applyLampState decodes with hexToBytes.
            currentLamp.change = AppState.bytesToHex(rawData);
            currentLamp.changeProcess = AppState.bytesToHex(rawLevels);
            // From here on, total counts the database rows updated, not bytes.
            total = 0;

            // With the all box checked, every used lamp of the current group gets the same data.
            // Success needs the updated rows to equal groupCount: in a group of three where one
            // update returns 0, total ends at 2 and the fail toast is shown.
            if (allCheckBox.isChecked()) {
                for(Iterator iterator = AppState.lamps.iterator();;) {
                    if (!iterator.hasNext()) {
                        if (total != groupCount) {
                            AppState.showToast(getActivity(), R.string.toast_save_fail);
                            return;
                        }

                        AppState.showToast(getActivity(), R.string.toast_save_suc);
                        return;
                    }

                    LampInfo lamp = (LampInfo) iterator.next();
                    if((lamp.groupId == currentLamp.groupId) && (lamp.isUsed == 1)) {
                        lamp.colorType = 1;
                        lamp.change = currentLamp.change;
                        lamp.changeProcess = currentLamp.changeProcess;
                        total += lampDao.updateSceneLampState(lamp);
                    }
                }
            } else if (lampDao.updateSceneLampState(currentLamp) == 1) {
                AppState.showToast(getActivity(), R.string.toast_save_suc);
                return;
            }
            AppState.showToast(getActivity(), R.string.toast_save_fail);
        }else {
            AppState.showToast(getActivity(), R.string.toast_lampmulti_error);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // paused is set first, so that any state change arriving during teardown skips the
        // reconnect and scan logic.
        paused = true;

        if (scanning) {
            setScanning(false);
        }
        if (waitingResponse) {
            stopWaitTimer();
        }
        // Each registry lamp whose state is not 80 is closed, and lamps in state 80 are left as
        // they are.
        if (!exiting && (bleService != null)) {
            for(Iterator iterator = AppState.lamps.iterator(); iterator.hasNext();) {
                LampInfo lamp = (LampInfo) iterator.next();
                if(lamp.state != 80) {
                    bleService.closeDevice(lamp.mac);
                }
            }
        }
        getActivity().unregisterReceiver(stateReceiver);
        getActivity().getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 with RESULT_OK is handled. The result goes to currentChannel,
        // so that field must still be the channel whose time was being edited.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            currentChannel.order = (intent.getIntExtra("TIME_VALUE", 0));
            currentChannel.groupId = (intent.getIntExtra("TIME_TYPE", 0));
            // The label is rebuilt from the new value and unit, and notifyDataSetChanged makes the
            // grid redraw it.
            currentChannel.label = formatTime(currentChannel.order, currentChannel.groupId);
            adapter.notifyDataSetChanged();
        }
    }

    void loadLamp() {
        // lampDao is created only here; onStop and the saves depend on loadLamp having run first.
        lampDao = new GroupDatabase(getActivity());
        // Only the first scene lamp for lampIndex and sceneIndex is used; none gives the toast.
        List<LampInfo> sceneLamps = lampDao.getSceneLamps(lampIndex, sceneIndex);
        currentLamp = sceneLamps.isEmpty() ? null : sceneLamps.get(0);
        if (currentLamp == null) {
            AppState.showToast(getActivity(), R.string.toast_para_error);
            MainActivity.goBack();
        } else {
            // Adds this lamp's id without a reset, so ids already in the shared selection stay.
            addToSelection(currentLamp.lampId, false);
            nameText.setText(currentLamp.name);
            connectedCount = 0;
            groupCount = 0;
            // totalCount covers the whole registry, while groupCount and connectedCount cover only
            // used lamps of the current group.
            totalCount = AppState.lamps.size();
            for (Iterator iterator = AppState.lamps.iterator(); iterator.hasNext();) {
                LampInfo lamp = (LampInfo) iterator.next();
                // A registry lamp is matched by lampId against lampIndex, and its state is copied
                // to the scene copy; targetLamp points at the scene copy, not at the registry
                // entry.
                if (lamp.lampId == lampIndex) {
                    currentLamp.state = lamp.state;
                    targetLamp = currentLamp;
                }
                if (lamp.isUsed == 1 && lamp.groupId == currentLamp.groupId) {
                    groupCount++;
                    if (lamp.state == 80) {
                        connectedCount++;
                    }
                }
                // Every registry lamp starts with retryCount 0 on load.
                lamp.retryCount = 0;
            }
        }
    }

    /**
     * Needs rawData and rawLevels set first, and rawLevels needs an entry for every channel read
     * from rawData. It rebuilds channels, the adapter and the bar positions from scratch.
     */
    private void populateChannels() {
        int index;
        channels = new ArrayList();
        // whiteLevel starts at -128 (128 unsigned) and takes rawData[1] from any channel read; absent
        // channels get the current whiteLevel as their white byte.
        whiteLevel = (byte)(-128);
        for(index = 0; index < 4; ++index) {
            ColorSlot channel = new ColorSlot();
            switch(index) {
                case 0: {
                    // Byte 0 is the length and byte 1 the shared white level. Channel i sits at offset i
                    // * 4 + 2 as time, green, blue, red. Channels 0 and 1 need 10 bytes, channel 2
                    // needs 14 and channel 3 needs 18.
                    if(rawData.length >= 10) {
                        channel.white = rawData[1];
                        whiteLevel = rawData[1];
                        // The low six bits hold the value and the top two the unit. For example,
                        // byte 94 gives order 94 & 63 = 30 and groupId 1.
                        channel.order = (rawData[(index * 4) + 2] & 63);
                        // The shift sign-extends the byte, so the & 3 is what keeps groupId
                        // within 0-3.
                        channel.groupId = ((rawData[(index * 4) + 2] >> 6) & 3);
                        channel.label = formatTime(channel.order, channel.groupId);
                        channel.red = rawData[(index * 4) + 3];
                        channel.green = rawData[(index * 4) + 4];
                        channel.blue = rawData[(index * 4) + 5];
                        // Color.rgb gets blue, red and green as its r, g and b arguments, so the
                        // key's red component comes from the blue field.
                        channel.key = Color.rgb(channel.blue & 255, channel.red & 255, channel.green & 255);
                        // When the data came in through applyLampState with a packet, every level
                        // is 255 there, so the colours are treated as full level.
                        channel.level = (rawLevels[index] & 255);
                        channel.selected = true;
                    }else {
                        // With no saved data, channel 0 starts edited and the four channels
                        // default to distinct colours.
                        channel.enabled = true;
                        channel.key = Color.RED;
                        channel.blue = (byte)(-1);
                        channel.green = 0;
                        channel.red = 0;
                        channel.white = whiteLevel;
                    }
                    break;
                }
                case 1: {
                    if(rawData.length >= 10) {
                        channel.white = rawData[1];
                        whiteLevel = rawData[1];
                        channel.order = (rawData[(index * 4) + 2] & 63);
                        channel.groupId = ((rawData[(index * 4) + 2] >> 6) & 3);
                        channel.label = formatTime(channel.order, channel.groupId);
                        channel.red = rawData[(index * 4) + 3];
                        channel.green = rawData[(index * 4) + 4];
                        channel.blue = rawData[(index * 4) + 5];
                        channel.key = Color.rgb(channel.blue & 255, channel.red & 255, channel.green & 255);
                        channel.level = (rawLevels[index] & 255);
                        channel.selected = true;
                    }else {
                        channel.key = Color.GREEN;
                        channel.blue = 0;
                        channel.green = 0;
                        channel.red = (byte)(-1);
                        channel.white = whiteLevel;
                    }
                    break;
                }
                case 2:{
                    if(rawData.length >= 14) {
                        channel.white = rawData[1];
                        whiteLevel = rawData[1];
                        channel.order = (rawData[(index * 4) + 2] & 63);
                        channel.groupId = ((rawData[(index * 4) + 2] >> 6) & 3);
                        channel.label = formatTime(channel.order, channel.groupId);
                        channel.red = rawData[(index * 4) + 3];
                        channel.green = rawData[(index * 4) + 4];
                        channel.blue = rawData[(index * 4) + 5];
                        channel.key = Color.rgb(channel.blue & 255, channel.red & 255, channel.green & 255);
                        channel.level = (rawLevels[index] & 255);
                        channel.selected = true;
                    }else {
                        channel.key = Color.BLUE;
                        channel.blue = 0;
                        channel.green = (byte)(-1);
                        channel.red = 0;
                        channel.white = whiteLevel;
                    }
                    break;
                }
                case 3:{
                    if(rawData.length >= 18) {
                        channel.white = rawData[1];
                        whiteLevel = rawData[1];
                        channel.order = (rawData[(index * 4) + 2] & 63);
                        channel.groupId = ((rawData[(index * 4) + 2] >> 6) & 3);
                        channel.label = formatTime(channel.order, channel.groupId);
                        channel.red = rawData[(index * 4) + 3];
                        channel.green = rawData[(index * 4) + 4];
                        channel.blue = rawData[(index * 4) + 5];
                        channel.key = Color.rgb(channel.blue & 255, channel.red & 255, channel.green & 255);
                        channel.level = (rawLevels[index] & 255);
                        channel.selected = true;
                    }else {
                        channel.key = -327936;
                        channel.blue = ((byte)(-6));
                        channel.green = 0;
                        channel.red = (byte)(-1);
                        channel.white = whiteLevel;
                    }
                }
            }
            // An empty rawData marks all four default channels active, so sendColors and onStop treat
            // them as a full set.
            if(rawData.length == 0) {
                channel.selected = true;
            }

            channels.add(channel);
        }

        // Channel 0 always becomes the edited channel, and the bars show its level and its white
        // byte read as unsigned.
        selectedIndex = 0;
        currentChannel = channels.get(0);
        currentChannel.enabled = true;
        rgbBar.setProgress(currentChannel.level);
        brightBar.setProgress(currentChannel.white & 255);
        // The adapter is given the same channels list, so later edits to the channel objects show
        // up after a notify.
        adapter = new MultiColorAdapter(getActivity(), channels);
        gridView.setAdapter(adapter);
    }

    /**
     * Appends a unit suffix to the value by type: type 0, 1 or 2 picks one of three suffixes, and
     * any other type returns null. For example, (30, 1) gives "30 分".
     */
    private static String formatTime(int val, int type) {
        String text = null;
        switch(type) {
            case 0: {
                text = new StringBuilder("").append(val).append(" 秒").toString();
                break;
            }
            case 1: {
                text = new StringBuilder("").append(val).append(" 分").toString();
                break;
            }
            case 2: {
                text = new StringBuilder("").append(val).append(" 时").toString();
                break;
            }
        }

        return text;
    }

    /**
     * The controls stay disabled until the lamp is ready. If currentLamp is already in state 80,
     * the group is counted and the saved state applied at once; otherwise a connect starts along
     * with the 5-second wait timer, and onLampStateChanged carries on from there.
     */
    void onServiceReady() {
        setControlsEnabled(false);
        if (currentLamp.state == 80) {
            countLamps();
            applyLampState(null);
        } else {
            bleService.connect(currentLamp.mac);
            startWaitTimer();
        }
    }

    /**
     * Two sources. A non-null packet whose first byte is 0 gives empty arrays and so the default
     * channels; any other packet is copied whole, with all four levels at 255. A null packet loads
     * the saved hex from currentLamp.
     */
    void applyLampState(byte[] data) {
        int dataLength;
        if(data != null) {
            if(data[0] == 0) {
                rawData = new byte[0];
                rawLevels = new byte[0];
            }else {
                rawData = new byte[data.length];
                rawLevels = new byte[4];
                Arrays.fill(rawLevels, (byte)(-1));
                System.arraycopy(data, 0, rawData, 0, data.length);
            }

            populateChannels();
        }else {
            // Two hex characters make one byte, so a 20-character string is 10 bytes; anything
            // under 10 bytes is treated as no saved data.
            dataLength = currentLamp.change.length() / 2;
            if(dataLength >= 10) {
                rawData = AppState.hexToBytes(currentLamp.change);
                rawLevels = AppState.hexToBytes(currentLamp.changeProcess);
            }else {
                rawData = new byte[0];
                rawLevels = new byte[0];
            }

            populateChannels();
            // Saved colours of at least 10 bytes are written back to the lamp right away, through
            // sendColors.
            if(rawData.length >= 10) {
                sendColors();
            }

            if (dataLength >= 10) {
                // The flag is held true only while the bar and picker are set to channel 0's saved
                // values.
                suppressListener = true;
                selectedIndex = 0;
                currentChannel = channels.get(0);
                rgbBar.setProgress(currentChannel.level);
                colorPicker.setColor(currentChannel.key);
                suppressListener = false;
            }
        }

        // Controls are enabled and loading cleared on both paths, so later state 80 events no
        // longer request an echo.
        setControlsEnabled(true);
        loading = false;
        AppState.showToast(getActivity(), R.string.toast_lamp_connsucess);
    }

    void onLampStateChanged(int state, String address) {
        // Only states 21 and 80 update the registry: the lamp matching the address takes the new
        // state and becomes targetLamp, and the group counts are rebuilt after that update.
        if (state == 21 || state == 80) {
            connectedCount = 0;
            groupCount = 0;
            for (Iterator iterator = AppState.lamps.iterator(); iterator.hasNext();) {
                LampInfo lamp = (LampInfo) iterator.next();
                if (lamp.mac.equals(address)) {
                    lamp.state = state;
                    targetLamp = lamp;
                }
                if (lamp.isUsed == 1 && lamp.groupId == currentLamp.groupId) {
                    groupCount++;
                    if (lamp.state == 80) {
                        connectedCount++;
                    }
                }
            }
        }
        switch (state) {
            // Builds a 5-byte packet from the target lamp's firm value, a random seed and a fixed
            // session byte string, and writes it to characteristic index 6. targetLamp is the lamp
            // last set here or in connectNext, not always the lamp at address.
            case 10: {
                int password = targetLamp.firm;
                int random = AppState.randomSeed();
                sessionData = AppState.hexToBytes("0201060302515206");
                byte[] code = AppState.buildAuthCode(password, random, sessionData);
                // Random byte followed by the first four code bytes
                byte[] authPacket = new byte[5];
                // Only the low byte of the random seed goes into the packet.
                authPacket[0] = (byte) random;
                System.arraycopy(code, 0, authPacket, 1, 4);
                bleService.writeCharacteristic(6, address, authPacket);
                break;
            }
            case 21:
                // A drop cancels any send in progress, so finishSend later does nothing to the
                // send flags.
                sending = false;
                waitingAck = false;
                if (exiting) {
                    setControlsEnabled(false);
                    break;
                }
                if (waitingResponse) {
                    stopWaitTimer();
                }
                if (!paused) {
                    // After a scan-driven reconnect, a drop moves on to the next found lamp
                    // instead of using the retry rule.
                    if (reconnectOnDrop) {
                        connectFoundLamp();
                        break;
                    }
                    // A drop leads to the next connection only when this lamp's retryCount is
                    // not positive. The disconnect toast is shown only for the lamp this screen
                    // controls.
                    if (targetLamp.retryCount <= 0) {
                        setControlsEnabled(false);
                        if (address.equals(currentLamp.mac)) {
                            AppState.showToast(getActivity(), R.string.toast_lamp_disconnect);
                        }
                        connectNext(true);
                    }
                }
                break;
            case 80:
                if (waitingResponse) {
                    stopWaitTimer();
                }
                if (address.equals(currentLamp.mac)) {
                    setControlsEnabled(true);
                    if (loading) {
                        // The echo is read only for the current lamp, and only before
                        // applyLampState has cleared loading.
                        requestEcho(address);
                    }
                }
                lampPending = false;
                // Chaining continues while connectedCount is below totalCount. After a scan
                // restart, restartScan routes to connectFoundLamp instead.
                if (connectedCount < totalCount) {
                    if (restartScan) {
                        connectFoundLamp();
                        break;
                    }
                    connectNext(true);
                    break;
                }
                // Controls are enabled once every registry lamp counted is connected, or when
                // chaining stops.
                setControlsEnabled(true);
                break;
            default:
                break;
        }
    }

    void requestEcho(String address) {
        // Reads characteristic index 7, the same index that sendColors writes rawData to.
        bleService.readCharacteristic(7, address);
    }

    /**
     * The tabs, the grid and the back button are left alone, so they stay usable while a lamp
     * connects.
     */
    private void setControlsEnabled(boolean enabled) {
        switchImage.setEnabled(enabled);
        whiteButton.setEnabled(enabled);
        timeButton.setEnabled(enabled);
        colorPicker.setEnabled(enabled);
        brightSeek.setEnabled(enabled);
        allCheckBox.setEnabled(enabled);
        rgbBar.setEnabled(enabled);
        brightBar.setEnabled(enabled);
    }

    /**
     * Packs the active channels like onStop, but with level-scaled colours, and writes them out.
     * Four active channels give an 18-byte packet starting with 18.
     */
    final void sendColors() {
        sendBuffer = new byte[18];
        int length = 0;
        sendBuffer[1] = whiteLevel;
        for(int slot = 0; slot < 4; ++slot) {
            ColorSlot currentChannel = channels.get(slot); // local: the field keeps the edited slot
            if(!currentChannel.selected) {
                break;
            }

            // groupId (the time unit) goes into the top two bits and order (the time value) into
            // the low six, so order must stay within 0-63 and groupId within 0-3. Unit 1 with
            // value 30 packs to 64 + 30 = 94.
            byte packedTime = (byte) (currentChannel.groupId << 6 | currentChannel.order);
            sendBuffer[(slot * 4) + 2] = packedTime;
            // Each colour byte is scaled by the channel level before sending. For example, green
            // 200 at level 128 gives 200 * 128 / 255 = 100 after integer division. The saved copy
            // in onStop keeps the unscaled colour and the level apart.
            sendBuffer[(slot * 4) + 3] = ((byte) ((((currentChannel.red) & 255)) * (currentChannel.level) / 255));
            sendBuffer[(slot * 4) + 4] = ((byte) ((((currentChannel.green) & 255)) * (currentChannel.level) / 255));
            sendBuffer[(slot * 4) + 5] = ((byte) ((((currentChannel.blue) & 255)) * (currentChannel.level) / 255));
            length += 4;
        }
        // At least two active channels are needed. Two channels give length 8 and a 10-byte
        // packet whose first byte is 10; four give 18.
        if(length >= 8) {
            sendBuffer[0] = (byte) (length + 2);
            rawData = new byte[length + 2];
            System.arraycopy(sendBuffer, 0, rawData, 0, length + 2);
            // The flags and ack count are reset and the 2-second send timer is started before any
            // write, so the timer covers every target.
            sending = true;
            waitingAck = true;
            ackCount = 0;
            startSendTimer();
            // With the all box checked, only used lamps of the current group in state 80 are
            // written to. Without it, only the current lamp is written to, whatever its state.
            if (allCheckBox.isChecked()) {
                for(Iterator iterator = AppState.lamps.iterator(); iterator.hasNext();) {
                    LampInfo lamp = (LampInfo) iterator.next();
                    if((lamp.state == 80) && (lamp.groupId == currentLamp.groupId) && (lamp.isUsed == 1)) {
                        bleService.writeCharacteristic(7, lamp.mac, rawData);
                    }
                }
            }else {
                bleService.writeCharacteristic(7, currentLamp.mac, rawData);
            }
        } else {
            AppState.showToast(getActivity(), R.string.toast_lampmulti_error);
        }
    }

    /**
     * The first response byte is the echo length. A negative byte, meaning 128 or more unsigned,
     * or a length longer than the response, gives an empty echo. A response starting with 10 has
     * its first 10 bytes compared with rawData.
     */
    void verifyEcho(byte[] response, String address) {
        int echoLength = response.length > 0 ? response[0] : -1;
        if (echoLength < 0 || echoLength > response.length) {
            echoData = new byte[0];
        } else {
            echoData = new byte[echoLength];
            System.arraycopy(response, 0, echoData, 0, echoLength);
        }
        if (!Arrays.equals(echoData, rawData)) {
            // A mismatch resends rawData to the same address while retryCount is below 3, which
            // gives three resends; the next mismatch ends the send through finishSend.
            if (retryCount >= 3) {
                finishSend();
                retryCount = 0;
            } else {
                retryCount++;
                resending = true;
                bleService.writeCharacteristic(7, address, rawData);
            }
        } else {
            retryCount = 0;
            // With the all box checked, each matching echo counts one ack. Once the acks reach
            // connectedCount, two or more lamps stop the wait timer and hand off to
            // updateOnUiThread(false), while a single lamp ends through finishSend.
            if (allCheckBox.isChecked()) {
                ackCount++;
                if (ackCount >= connectedCount) {
                    if (connectedCount >= 2) {
                        stopWaitTimer();
                        updateOnUiThread(false);
                    } else {
                        finishSend();
                    }
                }
            } else {
                finishSend();
            }
        }
    }

    /**
     * Starting runs only when not paused and scanAttempts is 0. A start with scanAttempts above 0
     * stops the scan instead. connectNext resets scanAttempts before each restart. Any exception
     * from the scan calls is printed and swallowed.
     */
    void setScanning(boolean enabled) {
        try {
            if (enabled) {
                if (!paused) {
                    if (scanAttempts > 0) {
                        setScanning(false);
                    }else {
                        scanAttempts++;
                        timeoutHandler = new Handler(getActivity().getMainLooper());
                        timeoutRunnable = new ScanTimeoutTask(this);
                        // ScanTimeoutTask runs on the main looper 5 seconds after the scan starts,
                        // unless a stop removes it first.
                        timeoutHandler.postDelayed(timeoutRunnable, 5000);
                        foundCount = 0;
                        scanning = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            bluetoothAdapter.startLeScan(scanCallback);
                        } else {
                            bleScanner.startScan();
                        }
                    }
                }
            } else {
                scanning = false;
                // Stopping clears the timeout first and then stops the scan API that matches the
                // platform version.
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    timeoutRunnable = null;
                    timeoutHandler = null;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }else {
                    bleScanner.stopScan();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The address is matched against the first totalCount registry entries. A match marks that
     * lamp state 7 and records its position in currentIndex; an unknown address is ignored.
     */
    void onDeviceFound(BluetoothDevice device) {
        String address = device.getAddress();
        boolean found = false;
        for (int i = 0; i < totalCount; i++) {
            if (AppState.lamps.get(i).mac.equals(address)) {
                currentIndex = i;
                AppState.lamps.get(i).state = 7;
                found = true;
                break;
            }
        }
        if (found) {
            countLamps();
            // The scan stops once found and connected lamps cover totalCount. With totalCount 4,
            // one connected and three found gives 1 + 3 = 4, so it stops.
            if (foundCount == totalCount || connectedCount + foundCount == totalCount) {
                setScanning(false);
            }
            // While a connection wait is pending, connectFoundLamp is skipped.
            if (!waitingResponse) {
                connectFoundLamp();
            }
        }
    }

    final void connectFoundLamp() {
        // FindLampTask2 always runs on the UI thread, whatever thread calls this.
        getActivity().runOnUiThread(new FindLampTask2(this));
    }

    final void startSendTimer() {
        // A handler made with no looper uses the calling thread's looper, so RefreshTask2 runs
        // there after 2 seconds.
        sendHandler = new Handler();
        sendRunnable = new RefreshTask2(this);
        sendHandler.postDelayed(sendRunnable, 2000L);
    }

    /**
     * Ends a send. The send flags change only when sending is true, but the send timer is always
     * cancelled, and the switch image blinks once when switchBlinking is set.
     */
    final void finishSend() {
        if (sending) {
            sending = false;
            if (waitingAck) {
                // With the all box checked, the toast is shown only once acks reach
                // connectedCount; a send that ends short of that clears waitingAck with no toast.
                if (allCheckBox.isChecked()) {
                    if(ackCount >= connectedCount) {
                        waitingAck = false;
                        if(!exiting) {
                            AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
                        }
                    }else {
                        sending = false;
                        waitingAck = false;
                    }
                }else {
                    waitingAck = false;
                    if(!exiting) {
                        AppState.showToast(getActivity(), R.string.toast_lamp_timesetok);
                    }
                }
            }
            // switchingGroup and switchedOn are cleared only when a send was in progress.
            switchingGroup = false;
            switchedOn = false;
        }

        if (sendHandler != null) {
            sendHandler.removeCallbacks(sendRunnable);
            sendRunnable = null;
            sendHandler = null;
        }

        if (switchBlinking) {
            Animation animation = new AlphaAnimation(1f, 0.1f);
            animation.setDuration(100);
            switchImage.startAnimation(animation);
            switchBlinking = false;
        }
    }

    /**
     * Counts only lamps of the current group with isUsed 1. Each lands in at most one bucket:
     * state 80 in connectedCount, state 7 in foundCount, otherwise idleCount when retryCount is
     * 0 or more.
     */
    final void countLamps() {
        connectedCount = 0;
        groupCount = 0;
        idleCount = 0;
        foundCount = 0;
        for(Iterator iterator = AppState.lamps.iterator(); iterator.hasNext();) {
            LampInfo lamp = (LampInfo) iterator.next();
            if((lamp.isUsed == 1) && (lamp.groupId == currentLamp.groupId)) {
                ++groupCount;
                if (lamp.state == 80) {
                    ++connectedCount;
                    continue;
                }

                if (lamp.state == 7) {
                    ++foundCount;
                    continue;
                }

                // A lamp with a negative retryCount that is neither connected nor found falls in
                // no bucket.
                if (lamp.retryCount >= 0) {
                    ++idleCount;
                }
            }
        }
    }

    /**
     * Picks the next lamp not in state 80 and connects it if its retryCount is negative. A retry
     * starts after currentIndex and wraps to 0 at the end of the list; otherwise the search starts
     * at 0.
     */
    void connectNext(boolean isRetry) {
        int i;
        // restartScan is cleared on every call, so only a new scan started below sets it again.
        restartScan = false;
        int start;
        if(isRetry) {
            // With totalCount 5, a retry from currentIndex 2 starts at 3, while a retry from
            // currentIndex 4 starts at 0.
            if(currentIndex + 1 < totalCount) {
                ++currentIndex;
                start = currentIndex;
            }else {
                start = 0;
            }
        }else {
            start = 0;
        }

        // The loop does not wrap, so with a nonzero start the lamps before it are not visited in
        // this call.
        for(i = start; i < totalCount; ++i) {
            if(AppState.lamps.get(i).state != 80) {
                targetLamp = AppState.lamps.get(i);
                lampPending = true;
                currentIndex = i;
                // Each attempt raises retryCount by one, so a lamp set to -n gets n attempts.
                // lampPending is set for every lamp not in state 80 that is visited, even one
                // skipped here.
                if (targetLamp.retryCount < 0) {
                    ++targetLamp.retryCount;
                    if (!waitingResponse) {
                        startWaitTimer();
                    }
                    bleService.connect(targetLamp.mac);
                    break;
                }

            }
        }
        // A new scan is considered only when no lamp was picked, no scan is running, the search
        // began at 0 and no connection wait is pending.
        if (!lampPending && (!scanning && (start == 0)) && !waitingResponse) {
            countLamps();
            // For example, totalCount 4 with 2 connected, 1 idle and 1 found gives 4 >= 4, so the
            // scan restarts with scanAttempts back at 0.
            if(connectedCount < totalCount && (idleCount + connectedCount + foundCount >= totalCount)) {
                scanAttempts = 0;
                restartScan = true;
                setScanning(true);
            }
        }
    }

    final void startWaitTimer() {
        // The double check keeps a second timer from starting while one is pending. NextLampTask
        // runs on the main looper after 5 seconds.
        if (!waitingResponse && waitHandler == null) {
            waitingResponse = true;
            waitHandler = new Handler(getActivity().getMainLooper());
            waitRunnable = new NextLampTask(this);
            waitHandler.postDelayed(waitRunnable, 5000);
        }
    }

    final void stopWaitTimer() {
        // The flag is always cleared; the handler and task are removed only if a timer exists.
        waitingResponse = false;
        if (waitHandler != null) {
            waitHandler.removeCallbacks(waitRunnable);
            waitRunnable = null;
            waitHandler = null;
        }
    }

    void updateOnUiThread(boolean powerOn) {
        // LampFillTask gets this fragment and powerOn, and runs on the UI thread whatever thread
        // calls this.
        getActivity().runOnUiThread(new LampFillTask(this, powerOn));
    }

    /**
     * Keeps AppState.selectedLampIds free of duplicate ids. With reset, the list is cleared and
     * refilled with the id of every lamp in the current group, whatever lampId is.
     */
    void addToSelection(int lampId, boolean reset) {
        if (AppState.selectedLampIds == null) {
            AppState.selectedLampIds = new ArrayList();
        }
        AppState.selectedLampIds.size();
        if (reset) {
            AppState.selectedLampIds.clear();
        }
        Iterator iterator = AppState.selectedLampIds.iterator();
        boolean exists = false;
        while (true) {
            if (!iterator.hasNext()) {
                exists = false;
                break;
            }
            Integer existing = (Integer) iterator.next();
            if (existing.intValue() == lampId) {
                exists = true;
                break;
            }
        }
        // With reset the list was just cleared, so exists is false and the list is refilled with
        // the current group; without reset, lampId is added only if it is not already there.
        if (!exists) {
            if (reset) {
                for (Iterator iterator2 = AppState.lamps.iterator(); iterator2.hasNext(); ) {
                    LampInfo lamp = (LampInfo) iterator2.next();
                    if (lamp.groupId == currentLamp.groupId && lamp.isUsed == 1) {
                        AppState.selectedLampIds.add(Integer.valueOf(lamp.lampId));
                    }
                }
            } else {
                AppState.selectedLampIds.add(Integer.valueOf(lampId));
            }
        }
    }
}
