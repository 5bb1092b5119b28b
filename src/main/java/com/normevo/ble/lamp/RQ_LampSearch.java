package com.normevo.ble.lamp;

import app.lamp.ui.LampSearchAdapter;
import app.lamp.ui.SearchScanCallback;
import app.lamp.ui.SelectDeviceTask;
import app.lamp.ui.MarkDeviceTask;
import app.lamp.ui.SearchScanResultCallback;
import app.lamp.ui.LampServiceConnection3;
import app.lamp.ui.SearchBroadcastReceiver;
import app.lamp.ui.RefreshClickListener2;
import app.lamp.ui.ServiceStopClickListener;
import app.lamp.ui.LampItemClickListener;
import app.lamp.ui.PullRefreshListener;
import app.lamp.ui.SearchStopTask;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;
import app.lamp.ui.AppState;
import app.lamp.ui.BleScanner;
import app.lamp.ui.ScanListener;

import android.app.Activity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment for discovering and adding new BLE lamps.
 * Scans for nearby lamps, skips the ones already saved,
 * and connects to and verifies a selected lamp.
 */
public class RQ_LampSearch extends Fragment {
    /**
     * Null when the device has no Bluetooth adapter; onCreateView then exits the process before anything
     * reads it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from setScanning(true) until setScanning(false). onPause() and onDestroy() check it so they only stop
     * a scan that is running.
     */
    private boolean mScanning = false;
    private Handler mHandler;
    // Stops BLE scanning after a fixed period
    private Runnable mStopTask;
    private TextView tv_nolamp, tvTop;
    private ImageButton ibtn_Index;
    private Button btn_Edit;
    private PullToRefreshListView mListView;
    public LampSearchAdapter adapter;
    public LampInfo mCurrentLamp = null;
    /**
     * Static, so every instance shares it. It is an index into AppState.lamps, and -1 means
     * nothing is selected.
     */
    private static int mSelectedIndex = -1;
    private RQBLEService mBLEService;
    private int GROUP_INDEX = 0;
    private GroupDatabase db;
    private BleScanner mBleScanner;

    /**
     * Five bytes: byte 0 is the seed and bytes 1 to 4 are the first four bytes that buildAuthCode
     * returns.
     */
    private static byte[] mCmdBytes;
    // Skips the next reconnect when state 21 is reported
    private boolean mSkipReconnect = false;
    // Set after a connection request until the first status read arrives
    private boolean mRead = false;
    /**
     * Cleared on every connectDevice call and set again through suppressDisconnects.
     */
    private boolean mSuppressDisconnect = false;
    // Prevents concurrent connection attempts
    private boolean mConnect = false;
    /**
     * Never reassigned, so the automatic connect in addDevice always targets list entry 0.
     */
    private static int mPosition = 0;
    // Until set, a status read sends the key to the lamp
    private boolean mKeySent = false;
    // Set when the first found lamp is connected automatically; no progress dialog is shown or dismissed for it
    private boolean mAutoConnect = false;
    // Set once the fragment is being destroyed
    private boolean mIsStop = false;
    /**
     * Lets onPause() and onDestroy() both run while unregistering the receiver only once. Unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mRegistered = false;

    /**
     * Counts status reads that report verifyState 0. connectDevice resets it for each new
     * connection.
     */
    private int mReadCnt = 0;

    /** BLE scan callback for older Android versions (API < 21) */
    private BluetoothAdapter.LeScanCallback scanCallback = new SearchScanCallback(this);

    /** BLE scan callback for Android API 21+ (Lollipop) */
    private ScanListener scanListener = new SearchScanResultCallback(this);

    private ServiceConnection mServiceConnection = new LampServiceConnection3(this);

    /** Saved device MAC addresses from the local database */
    private List<String> mSavedDevices;

    /**
     * Receives broadcasts from the BLE service.
     */
    private final BroadcastReceiver mRevMsgUpdateReceiver = new SearchBroadcastReceiver(this);

    /**
     * Static accessors expose private state to the helper classes that receive this fragment.
     */
    public static RQBLEService getBleService(RQ_LampSearch search) {
        return search.mBLEService;
    }

    public static void setBleService(RQ_LampSearch search, RQBLEService service) {
        search.mBLEService = service;
    }

    public static PullToRefreshListView getListView(RQ_LampSearch search) {
        return search.mListView;
    }

    public static BluetoothAdapter getBluetoothAdapter(RQ_LampSearch search) {
        return search.mBluetoothAdapter;
    }

    public static boolean isScanning(RQ_LampSearch search) {
        return search.mScanning;
    }

    public static void setSelectedIndex(int index) {
        mSelectedIndex = index;
    }

    /**
     * Consumed by the next state-21 report, so only one reconnect is skipped.
     */
    public static void skipNextConnect(RQ_LampSearch search) {
        search.mSkipReconnect = true;
    }

    public static void clearConnecting(RQ_LampSearch search) {
        search.mConnect = false;
    }

    public static boolean isStopped(RQ_LampSearch search) {
        return search.mIsStop;
    }

    public static boolean isDisconnectSuppressed(RQ_LampSearch search) {
        return search.mSuppressDisconnect;
    }

    public static void suppressDisconnects(RQ_LampSearch search) {
        search.mSuppressDisconnect = true;
    }

    public static TextView getNoLampView(RQ_LampSearch search) {
        return search.tv_nolamp;
    }

    public static void setSavedDevices(RQ_LampSearch search, List<String> savedDevices) {
        search.mSavedDevices = savedDevices;
    }

    public static List<String> getSavedDevices(RQ_LampSearch search) {
        return search.mSavedDevices;
    }

    public static Button getEditButton(RQ_LampSearch search) {
        return search.btn_Edit;
    }

    public static void setRepository(RQ_LampSearch search, GroupDatabase db) {
        search.db = db;
    }

    public static GroupDatabase getRepository(RQ_LampSearch search) {
        return search.db;
    }

    public static BleScanner getBleScanner(RQ_LampSearch search) {
        return search.mBleScanner;
    }

    public static BluetoothAdapter.LeScanCallback getScanCallback(RQ_LampSearch search) {
        return search.scanCallback;
    }

    public static void toggleScan(RQ_LampSearch search, boolean enable) {
        search.setScanning(enable);
    }

    public static void selectDevice(RQ_LampSearch search, int position) {
        search.connectDevice(position);
    }

    public static void reloadSavedDevices(RQ_LampSearch search) {
        search.loadSavedDevices();
    }

    public static void hideDialog(RQ_LampSearch search) {
        search.dismissDialog();
    }

	/**
	 * Each new view starts with empty lamp and ignored-address lists, so lamps that failed
	 * verification in an earlier search can be found again.
	 */
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_lampsearch, container, false);
        // Every lamp found in this search is stamped with this GROUP_INDEX.
        GROUP_INDEX = getArguments().getInt("GROUP_INDEX");
        AppState.lamps = new ArrayList<LampInfo>();
        mHandler = new Handler();
        AppState.ignoredAddresses = new ArrayList<String>();

        mListView = (PullToRefreshListView) view.findViewById(R.id.list_Search);
        tv_nolamp = (TextView) view.findViewById(R.id.tv_search_nolamp);
        tvTop = (TextView) view.findViewById(R.id.tvTop);
        tvTop.setText(R.string.title_lampadd);
        ibtn_Index = (ImageButton) view.findViewById(R.id.ibtn_Index);
        btn_Edit = (Button) view.findViewById(R.id.btn_Edit);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) view.getContext().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Verify BLE support
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            // System.exit never returns normally, so the return below only satisfies the compiler.
            System.exit(0);
            return null;
        }
        // Below API 21 mBleScanner stays null. Every scan start and stop must branch on SDK_INT
        // the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21+ scans through the BleScanner wrapper
            mBleScanner = new BleScanner(getActivity());
            // An unavailable scanner is only reported; setup continues.
            if(!mBleScanner.initialize())
                MainActivity.goBack();
            mBleScanner.setScanListener(scanListener);
        }

        Intent intent = new Intent(getActivity(), RQBLEService.class);
        // mBLEService stays null until setBleService is called.
        getActivity().getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Must run before any scan result arrives, because addDevice reads mSavedDevices without a
        // null check.
        loadSavedDevices();

        btn_Edit.setVisibility(View.VISIBLE);
        btn_Edit.setText(R.string.btn_search_refind);
        btn_Edit.setOnClickListener(new RefreshClickListener2(this));

        ibtn_Index.setVisibility(View.VISIBLE);
        ibtn_Index.setOnClickListener(new ServiceStopClickListener(this));

        mListView.setOnItemClickListener(new LampItemClickListener(this));
        mListView.setOnRefreshListener(new PullRefreshListener(this));
        return view;
    }

    @Override
    public final void onResume() {
        // Registration is recorded so that onPause() and onDestroy() unregister only once.
        super.onResume();
        getActivity().registerReceiver(mRevMsgUpdateReceiver, MainActivity.buildActionFilter());
        mRegistered = true;
    }

    @Override
    public final void onPause() {
        // onDestroy() repeats these steps, each guarded by a flag or null check, so running both does each
        // step once.
        super.onPause();
        dismissDialog();
        if (mScanning) {
            setScanning(false);
        }
        if (mRegistered) {
            getActivity().unregisterReceiver(mRevMsgUpdateReceiver);
            mRegistered = false;
        }
    }

    @Override
    public final void onStop() { super.onStop(); }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bindService call in onCreateView(); onDestroy still reaches the service
        // through mBLEService.
        getActivity().getApplicationContext().unbindService(mServiceConnection);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Set first so callbacks that arrive during teardown can see it through isStopped.
        mIsStop = true;
        if (mRegistered) {
            getActivity().unregisterReceiver(mRevMsgUpdateReceiver);
            mRegistered = false;
        }
        if (mBLEService != null) {
            // Drops every GATT connection opened during the search.
            mBLEService.disconnectAll();
        }
        if (mScanning) {
            setScanning(false);
        }
        dismissDialog();
        MainActivity.reset();
    }

    /** Starts or stops BLE scanning with a 3-second timeout. */
    private void setScanning(boolean enable) {
        if (enable) {
            mScanning = true;
            AppState.lamps.clear();
            btn_Edit.setEnabled(false);
            // adapter must already be set here.
            adapter.notifyDataSetChanged();
            // The stop task runs on the main thread after 3000 ms.
            mHandler = new Handler(getActivity().getMainLooper());
            mStopTask = new SearchStopTask(this);
            mHandler.postDelayed(mStopTask, 3000);

            showSearchDialog();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                mBluetoothAdapter.startLeScan(scanCallback);
            else
                mBleScanner.startScan();

            tv_nolamp.setVisibility(View.GONE);
        } else {
            mScanning = false;
            if (mHandler != null) {
                // Keeps the timer from stopping the scan a second time after a manual stop. The
                // field is nulled so a repeated stop skips this block.
                mHandler.removeCallbacks(mStopTask);
                mStopTask = null;
                mHandler = null;
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                mBluetoothAdapter.stopLeScan(scanCallback);
            else
                mBleScanner.stopScan();
            btn_Edit.setEnabled(true);
            if (AppState.lamps.size() == 0)
                tv_nolamp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a discovered BLE device.
     * Skips ignored and saved lamps, adds new ones to the list
     * and connects automatically to the first one.
     */
    public static void addDevice(RQ_LampSearch search, BluetoothDevice device, String scanRecord) {
        // Key and type are read from bytes 12 and 13, so at least 14 bytes are required; a shorter
        // record drops the device.
        byte[] manufacturer = AppState.decodeScanRecord(scanRecord);
        if (manufacturer == null || manufacturer.length < 14) {
            return;
        }

        String mac = device.getAddress();
        // Holds lamps that failed verification during this search, so a rescan does not list them
        // again.
        for(String ignored : AppState.ignoredAddresses) {
            if (mac.equals(ignored)) {
                return;
            }
        }
        boolean known = false;

        // Lamps that are already saved are never listed.
        if (search.mSavedDevices.contains(mac)) {
            known = true;
        }

        if (!known) {
            // Repeated advertisements from a listed lamp are dropped.
            for (LampInfo lp : AppState.lamps) {
                if (lp.mac.equals(device.getAddress())) {
                    known = true;
                    break;
                }
            }
            Log.e("SearchIndex", "addDevice:" + known + "_Mac:" + mac);
            if (!known) {
                LampInfo lamp = new LampInfo();
                lamp.mac = device.getAddress();
                lamp.name = device.getName();
                lamp.type = manufacturer[13];
                lamp.firm = manufacturer[12];
                lamp.groupId = search.GROUP_INDEX;
                // 21 marks a lamp that is not yet connected. connectDevice only connects in this
                // state; otherwise it writes on/off.
                lamp.state = 21;

                AppState.lamps.add(lamp);
                search.adapter.notifyDataSetChanged();
                search.tv_nolamp.setVisibility(View.GONE);
                // Only the first lamp is connected automatically, and only when no connection is
                // pending. Later lamps wait for a tap.
                if(!search.mConnect && AppState.lamps.size() == 1) {
                    search.mAutoConnect = true;
                    search.connectDevice(mPosition);
                }
            }
        }
    }

    /**
     * Reports a connection state change of the lamp with the given address.
     */
    public static void onConnectionState(RQ_LampSearch search, int state, String address) {
        // The UI update is posted to the main thread; the switch below runs on the caller's
        // thread.
        search.getActivity().runOnUiThread(new SelectDeviceTask(search, address, state));
        switch (state) {
            case 10:
                // Clearing mKeySent makes the next status read send the key before verification.
                search.mKeySent = false;
                search.sendReadDeviceCommand();
                break;
            case 21:
                // After a failed verification mSkipReconnect is set before disconnecting, so the
                // resulting state-21 report does not reconnect. Nor does a lamp that RQ_LampAdd
                // added or rejected, which has left the list.
                boolean listed = false;
                for (LampInfo lamp : AppState.lamps) {
                    listed |= lamp.mac.equals(address);
                }
                if (!search.mSkipReconnect && listed) {
                    search.mBLEService.connect(address);
                    break;
                }
                search.mSkipReconnect = false;
                break;
            default:
                break;
        }
    }

    /**
     * Handles a message from the BLE service for the lamp whose address the intent carries.
     */
    public static void onDeviceMessage(RQ_LampSearch search, int type, Intent intent) {
        String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
        // Messages are ignored while the list is empty, and so are those for a lamp no longer
        // listed (removed after verification or adding, or cleared by a rescan).
        if (AppState.lamps.size() != 0) {
            mSelectedIndex = -1;
            for (int i = 0; i < AppState.lamps.size(); i++) {
                if (AppState.lamps.get(i).mac.equals(address)) {
                    search.mCurrentLamp = AppState.lamps.get(i);
                    mSelectedIndex = i;
                    break;
                }
            }
            if (mSelectedIndex == -1) {
                return;
            }
            switch (type) {
                // Types 1 and 2 flip the local on state.
                case 1:
                case 2: {
                    boolean isOn = AppState.lamps.get(mSelectedIndex).isOn;
                    AppState.lamps.get(mSelectedIndex).isOn = !isOn;
                    break;
                }
                case 6: {
                    byte[] status = intent.getByteArrayExtra("com.normevo.ble.lamp.READ6");
                    // Only a 17-byte status is used: byte 6 is on/off, 9 is key, 10 is type, 11 is
                    // verify state, and 15 and 16 are the version bytes.
                    if (status != null && status.length == 17) {
                        AppState.lamps.get(mSelectedIndex).firm = status[9];
                        AppState.lamps.get(mSelectedIndex).type = status[10];
                        AppState.lamps.get(mSelectedIndex).verifyState = status[11];
                        AppState.lamps.get(mSelectedIndex).isOn = status[6] == 1;
                        byte major = status[15];
                        byte minor = status[16];
                        // Firmware up to 2.3 forces verifyState 1: 1.9 and 2.3 do, but 2.4 and 3.0
                        // do not. Bytes are signed, so values of 0x80 and above are negative and
                        // also pass.
                        if (major < 2 || major == 2 && minor <= 3) {
                            AppState.lamps.get(mSelectedIndex).verifyState = 1;
                        }
                        // Marks the first status read after a connection request.
                        if (search.mRead) {
                            search.mRead = false;
                        }
                        if (!search.mKeySent) {
                            // Send the key first; the status is read again afterwards
                            int key = search.mCurrentLamp.firm;
                            int seed = AppState.randomSeed();
                            byte[] cmdBytes = AppState.buildAuthCode(key, seed, AppState.hexToBytes("0201060302515206"));
                            mCmdBytes = new byte[5];
                            // The cast keeps only the low 8 bits of the seed.
                            mCmdBytes[0] = (byte) seed;
                            System.arraycopy(cmdBytes, 0, mCmdBytes, 1, 4);
                            // Returns before the adapter refresh. Verification continues when a
                            // type-7 message sets mKeySent and reads the status again.
                            search.mBLEService.writeCharacteristic(6, address, mCmdBytes);
                            return;
                        }
                        // 0 means retry, 1 means accepted, 2 means rejected.
                        switch (AppState.lamps.get(mSelectedIndex).verifyState) {
                            case 0: {
                                search.mReadCnt++;
                                // Status reads 1 to 5 that report state 0 trigger a re-read; the
                                // sixth gives up.
                                if (search.mReadCnt < 6) {
                                    search.sendReadDeviceCommand();
                                    break;
                                }
                                if (search.mConnect) {
                                    search.mConnect = false;
                                }
                                // An automatic connect showed no dialog, so there is nothing to
                                // dismiss; the flag is consumed instead.
                                if (!search.mAutoConnect) {
                                    search.dismissDialog();
                                } else {
                                    search.mAutoConnect = false;
                                }
                                AppState.showToast(search.getActivity(), R.string.toast_search_verifyfail);
                                // Must be set before disconnect so the resulting state-21 report
                                // does not reconnect.
                                search.mSkipReconnect = true;
                                AppState.ignoredAddresses.add(address);
                                search.mBLEService.disconnect(address);
                                // Removal by index shifts later lamps down by one.
                                AppState.lamps.remove(mSelectedIndex);
                                search.loadSavedDevices();
                                break;
                            }
                            case 1:
                                if (search.mConnect) {
                                    search.mConnect = false;
                                }
                                if (!search.mAutoConnect) {
                                    search.dismissDialog();
                                } else {
                                    search.mAutoConnect = false;
                                }
                                search.getActivity().runOnUiThread(new MarkDeviceTask(search));
                                AppState.showToast(search.getActivity(), R.string.toast_search_connok);
                                break;
                            case 2: {
                                if (search.mConnect) {
                                    search.mConnect = false;
                                }
                                if (!search.mAutoConnect) {
                                    search.dismissDialog();
                                } else {
                                    search.mAutoConnect = false;
                                }
                                AppState.showToast(search.getActivity(), R.string.toast_search_verifyfail);
                                search.mSkipReconnect = true;
                                AppState.ignoredAddresses.add(address);
                                search.mBLEService.disconnect(address);
                                AppState.lamps.remove(mSelectedIndex);
                                search.adapter.notifyDataSetChanged();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 7:
                    // Marks the key as sent, so the status read that follows goes through
                    // verification.
                    if (!search.mKeySent) {
                        search.mKeySent = true;
                    }
                    search.sendReadDeviceCommand();
                    break;
                default:
                    break;
            }
            // Runs after every handled message except the key-send path, which returns early.
            search.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Connects to a newly found lamp at the given list position,
     * otherwise writes its on/off value.
     */
    private void connectDevice(int position) {
        // -1 means no list position was chosen; only a toast is shown.
        if(position == -1)
            AppState.showToast(getActivity(), R.string.toast_para_error);
        else {
            mSuppressDisconnect = false;
            mSelectedIndex = position;
            mCurrentLamp = AppState.lamps.get(position);
            if (mCurrentLamp.state == 21) {
                if (!mConnect) {
                    mConnect = true;
                    // With 6 or more GATT connections open, all of them are dropped before a new
                    // connect.
                    if (RQBLEService.gatts.size() >= 6)
                        mBLEService.disconnectAll();
                    // An automatic connect from addDevice shows no dialog.
                    if(!mAutoConnect)
                        showSearchDialog();
                    mBLEService.connect(mCurrentLamp.mac);
                    // Each connection attempt starts with a fresh retry count.
                    mReadCnt = 0;
                    mRead = true;
                }
            } else {
                // Value size and characteristic depend on the lamp type
                byte[] value = null;
                int characteristics = 1;

                // Type 0 writes 2 bytes to characteristic 1; types 1 and 2 write 4 bytes to
                // characteristic 2. A lamp that is off gets all 0xFF; a lamp that is on gets all
                // zeros.
                switch (mCurrentLamp.type) {
                    case 0:
                        characteristics = 1;
                        value = new byte[2];
                        if (!mCurrentLamp.isOn) {
                            Arrays.fill(value, (byte) 0XFF);
                        }
                        break;
                    case 1:
                    case 2:
                        characteristics = 2;
                        value = new byte[4];
                        if (!mCurrentLamp.isOn) {
                            Arrays.fill(value, (byte) 0XFF);
                        }
                        break;
                }
                mBLEService.writeCharacteristic(characteristics, mCurrentLamp.mac, value);
            }
        }
    }

    private void sendReadDeviceCommand() {
        // Requires mCurrentLamp to be set. It reads characteristic 6, the same one the key is
        // written to.
        mBLEService.readCharacteristic(6, mCurrentLamp.mac);
    }

    private ProgressDialog mProgressDlg;

    private void showSearchDialog() {
        try {
            String content = getResources().getString(R.string.dialog_serch_info);
            // Indeterminate and cancelable with Back but not by touching outside. Exceptions are
            // only printed, so a dialog that fails to show does not stop the caller.
            mProgressDlg = ProgressDialog.show(getActivity(), "", content, true, true);
            mProgressDlg.setCanceledOnTouchOutside(false);

        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    private void loadSavedDevices() {
        // A new repository on every call; mSavedDevices is replaced with a fresh list.
        db = new GroupDatabase(getActivity());
        mSavedDevices = db.getPairLampMacs("");
    }

    private void dismissDialog() {
        // The null check makes repeated calls do nothing; clearing the field lets the next dialog
        // start fresh.
        if(mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
