/*
 * Runs the lamp app from one activity. onCreate checks for Bluetooth LE, registers a Bluetooth
 * state receiver and binds RQBLEService, and onDestroy undoes those steps. Pages are fragments
 * swapped into R.id.fragmentRoot by the static showPage and goBack methods, which share static
 * state: mainType and subType pick the page, and groupIndex, sceneIndex, lampIndex and opType
 * reach it in a Bundle. showPage records that state, and goBack reads it to rebuild the parent
 * page, rewriting mainType and subType so that repeated calls walk up to the group list.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.BleServiceConnection;
import app.lamp.ui.BluetoothStateReceiver;
import app.lamp.ui.LampControlFragment;
import app.lamp.ui.LampSingleFragment;
import app.lamp.ui.LampSingleFragment2;
import app.lamp.ui.LampSingleFragment3;
import app.lamp.ui.AppState;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.normevo.ble.lamp.sys.RQBLEService;

public class MainActivity extends FragmentActivity {

    /**
     * Set in onCreate and used by every static navigation method, so showGroupIndex, showPage and
     * goBack must not run before the activity has been created.
     */
    private static FragmentManager fragmentManager;
    private static Fragment currentFragment;
    /**
     * mainType and subType name the page on screen, as written by showPage and rewritten by
     * goBack. mainType 0 leads to RQ_GroupIndex or RQ_GroupEdit, 1 to RQ_SceneIndex, RQ_LampSearch
     * or RQ_SceneEdit, 2 to the lamp pages and 3 to RQ_About.
     */
    public static int mainType;
    public static int subType;
    /**
     * These index and op values come from the last showPage call. goBack never changes them, so a
     * page it rebuilds gets the same Bundle values.
     */
    public static int groupIndex;
    public static int sceneIndex;
    public static int lampIndex;
    public static int opType;
    /**
     * Counts back presses on the visible group list. It is static, so it keeps its value across
     * fragment changes until reset() sets it to 0.
     */
    public static int backPressCount = 0;
    public static BluetoothAdapter bluetoothAdapter = null;
    public static BluetoothManager bluetoothManager = null;
    /**
     * Both flags are cleared at the start of showPage and goBack. goBack sets pendingGroupReturn
     * when it leaves the scene section for the group list, and pendingSceneReturn when it leaves a
     * lamp page for the scene list.
     */
    public static boolean pendingGroupReturn = false;
    public static boolean pendingReturnFlag = false;
    public static boolean pendingSceneReturn = false;
    /**
     * Gets a copy of groupIndex when goBack returns from the scene section to the group list; it
     * stays -1 until that happens.
     */
    public static int savedGroupIndex = -1;
    public static int sceneSwitchState = 0;

    private RQBLEService bleService = null;
    /**
     * Lets onDestroy unregister bluetoothStateReceiver only if onCreate registered it, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Static accessors for an activity's bleService field. Whatever is stored here is what
     * onDestroy closes.
     */
    public static RQBLEService getBleService(MainActivity activity) {
        return activity.bleService;
    }

    public static void setBleService(MainActivity activity, RQBLEService service) {
        activity.bleService = service;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        // Without the LE feature or without an adapter, the activity shows a toast and finishes,
        // but it still falls through to bind the service below. The receiver is registered only
        // when both checks pass.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            this.finish();

        } else {
            bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.ble_not_available, Toast.LENGTH_LONG).show();
                this.finish();

            } else {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                this.registerReceiver(this.bluetoothStateReceiver, filter);
                receiverRegistered = true;
            }
        }

        Intent intent = new Intent(this, RQBLEService.class);
        // Bound through the application context with BIND_AUTO_CREATE, which creates the service
        // if it is not running. onDestroy unbinds through the same context, because the unbind has
        // to match the context used here.
        this.getApplicationContext().bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is missing when the device has no BLE; the activity is already finishing then
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Log.i("MainActivity", "onResume - BT not enabled yet");
            // The action string is the value of BluetoothAdapter.ACTION_REQUEST_ENABLE, and
            // request code 0x2 is the case 2 handled in onActivityResult. Because this check runs
            // on every resume, the prompt comes back each time the activity resumes with Bluetooth
            // off.
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 0x2);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            this.unregisterReceiver(this.bluetoothStateReceiver);
            receiverRegistered = false;
        }
        // Closes only when a service has been stored in bleService, and clears the field
        // afterwards. The binding made in onCreate is released either way.
        if (bleService != null) {
            bleService.close();
            bleService = null;
        }
        this.getApplicationContext().unbindService(this.serviceConnection);

    }


    /**
     * Adds a new group list on top of whatever fragmentRoot holds, rather than replacing it. It
     * uses commit(), which throws IllegalStateException once the activity has saved its state,
     * whereas showPage and goBack use commitAllowingStateLoss.
     */
    public static void showGroupIndex() {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = new RQ_GroupIndex();
        transaction.add(R.id.fragmentRoot, currentFragment, "RQ_GroupIndex");
        transaction.addToBackStack("RQ_GroupIndex");
        transaction.commit();
    }

    /**
     * Created together with this activity as a field, so the same object is passed to bindService
     * in onCreate and to unbindService in onDestroy.
     */
    private ServiceConnection serviceConnection = new BleServiceConnection(this);

    @Override
    public void onBackPressed() {
        String tag = "RQ_GroupIndex";

        // A back press counts toward exit only when the fragment tagged RQ_GroupIndex exists and
        // is visible. The first press shows a toast and raises the count to 1, and the second
        // finishes the activity and ends the process. super.onBackPressed is never called, so the
        // fragment back stack is not popped; every other page goes to goBack instead.
        if (fragmentManager.findFragmentByTag(tag) != null && fragmentManager.findFragmentByTag(tag).isVisible()) {
            if (backPressCount <= 0) {
                AppState.showToast(this, R.string.toast_app_exit);
                backPressCount++;
            } else {
                finish();
                System.exit(0);
            }
        } else {
            goBack();
        }
    }


    /**
     * Constructed with this activity; onCreate registers it for ACTION_STATE_CHANGED only.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);

    /**
     * Clears the back-press count, so the next back press on the group list shows the exit toast
     * again instead of exiting.
     */
    public static void reset() {
        backPressCount = 0;
    }

    /**
     * Builds a filter that matches the app's com.normevo.ble.lamp connection, write, read and list
     * broadcasts, together with Bluetooth state changes, the end of discovery, and screen on and
     * off.
     */
    public static IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.normevo.ble.lamp.CONNECTED");
        filter.addAction("com.normevo.ble.lamp.CONNECTED");
        filter.addAction("com.normevo.ble.lamp.DISCONNECTED");
        filter.addAction("com.normevo.ble.lamp.CONNECTEDERROR");
        filter.addAction("com.normevo.ble.lamp.DISCOVERED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("com.normevo.ble.lamp.WRITE1");
        filter.addAction("com.normevo.ble.lamp.WRITE2");
        filter.addAction("com.normevo.ble.lamp.WRITE3");
        filter.addAction("com.normevo.ble.lamp.WRITE4");
        filter.addAction("com.normevo.ble.lamp.WRITE6");
        filter.addAction("com.normevo.ble.lamp.WRITE7");
        filter.addAction("com.normevo.ble.lamp.RFERROR");
        filter.addAction("com.normevo.ble.lamp.RFREADERROR");
        filter.addAction("com.normevo.ble.lamp.READ3");
        filter.addAction("com.normevo.ble.lamp.READ4");
        filter.addAction("com.normevo.ble.lamp.READ5");
        filter.addAction("com.normevo.ble.lamp.READ6");
        filter.addAction("com.normevo.ble.lamp.READ7");
        filter.addAction("com.normevo.ble.lamp.list");
        filter.addAction("com.normevo.ble.lamp.listadd");
        filter.addAction("com.normevo.ble.lamp.listnamechange");
        return filter;
    }

    /**
     * Stores all six arguments in the static fields before building the page, so that goBack can
     * later rebuild the parent page from them.
     */
    public static void showPage(int mainType, int subType, int groupIndex, int sceneIndex, int lampIndex, int opType) {
        pendingGroupReturn = false;
        pendingSceneReturn = false;
        MainActivity.mainType = mainType;
        MainActivity.subType = subType;
        MainActivity.groupIndex = groupIndex;
        MainActivity.sceneIndex = sceneIndex;
        MainActivity.lampIndex = lampIndex;
        MainActivity.opType = opType;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragmentManager.findFragmentByTag("RQ_GroupIndex"));
        // Each page built below that takes arguments gets these same four values; RQ_GroupIndex
        // and RQ_About are created without them.
        Bundle bundle = new Bundle();
        bundle.putInt("GROUP_INDEX", groupIndex);
        bundle.putInt("SCENE_INDEX", sceneIndex);
        bundle.putInt("LAMP_INDEX", lampIndex);
        bundle.putInt("OP_TYPE", opType);
        // mainType, then subType, picks the fragment and its tag. A pair with no case adds no
        // page, and only the removal above is committed. For example, showPage(2, 4, 3, 1, 5, 1)
        // shows RQ_LampTime with GROUP_INDEX 3, SCENE_INDEX 1, LAMP_INDEX 5 and OP_TYPE 1.
        switch (mainType) {
            case 0:
                switch (subType) {
                    case 0:
                        currentFragment = new RQ_GroupIndex();
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_GroupIndex");
                        // Only the group list and the about page push named back-stack entries;
                        // every other page pushes an unnamed entry.
                        transaction.addToBackStack("RQ_GroupIndex");
                        break;
                    case 1:
                        currentFragment = new RQ_GroupEdit();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_GroupEdit");
                        transaction.addToBackStack(null);
                }
                break;
            case 1:
                switch (subType) {
                    case 0:
                        // Reset only when the scene list is opened here, so going back to the list
                        // through goBack keeps the switch state.
                        sceneSwitchState = 0;
                        currentFragment = new RQ_SceneIndex();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_SceneIndex");
                        transaction.addToBackStack(null);
                        break;
                    case 1:
                        currentFragment = new RQ_LampSearch();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampSearch");
                        transaction.addToBackStack(null);
                        break;
                    case 2:
                        currentFragment = new RQ_SceneEdit();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_SceneEdit");
                        transaction.addToBackStack(null);
                }
                break;
            case 2:
                switch (subType) {
                    case 0:
                        // Lamp page tags differ from the class names: LampSingleFragment2 is
                        // RQ_LampSingle2, LampControlFragment is RQ_LampMulti4,
                        // LampSingleFragment3 is RQ_LampSingle5 and LampSingleFragment is
                        // RQ_LampMulti5. goBack uses the same tags.
                        currentFragment = new LampSingleFragment2();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampSingle2");
                        transaction.addToBackStack(null);
                        break;
                    case 1:
                        currentFragment = new RQ_LampSingle4();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampSingle4");
                        transaction.addToBackStack(null);
                        break;
                    case 2:
                        currentFragment = new LampControlFragment();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampMulti4");
                        transaction.addToBackStack(null);
                        break;
                    case 4:
                        currentFragment = new RQ_LampTime();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampTime");
                        transaction.addToBackStack(null);
                        break;
                    case 5:
                        currentFragment = new LampSingleFragment3();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampSingle5");
                        transaction.addToBackStack(null);
                        break;
                    case 6:
                        currentFragment = new LampSingleFragment();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampMulti5");
                        transaction.addToBackStack(null);
                }
                break;
            case 3:
                transaction.replace(R.id.fragmentRoot, new RQ_About(), "RQ_About");
                transaction.addToBackStack("RQ_About");
        }

        // commitAllowingStateLoss lets navigation run after onSaveInstanceState without throwing,
        // but the change can be lost if the activity state is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Rebuilds the parent of the current page from mainType, subType and opType instead of popping
     * the back stack. It then rewrites mainType and subType to that parent, so the next call goes
     * one level higher. For example, on lamp page (2, 1) it shows the scene list and sets (1, 0)
     * and pendingSceneReturn. A second call shows the group list and sets (0, 0),
     * pendingGroupReturn and savedGroupIndex. A third call matches no case and only removes the
     * group list.
     */
    public static void goBack() {
        pendingGroupReturn = false;
        pendingSceneReturn = false;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragmentManager.findFragmentByTag("RQ_GroupIndex"));
        Bundle bundle = new Bundle();
        bundle.putInt("GROUP_INDEX", groupIndex);
        bundle.putInt("SCENE_INDEX", sceneIndex);
        bundle.putInt("LAMP_INDEX", lampIndex);
        bundle.putInt("OP_TYPE", opType);
        switch (mainType) {
            case 0:
                switch (subType) {
                    case 1:
                        currentFragment = new RQ_GroupIndex();
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_GroupIndex");
                        transaction.addToBackStack("RQ_GroupIndex");
                        subType = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subType) {
                    case 2:
                        currentFragment = new RQ_SceneIndex();
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_SceneIndex");
                        transaction.addToBackStack(null);
                        subType = 0;
                        break;
                    case 1:
                        currentFragment = new RQ_SceneIndex();
                        // A scene list reached from lamp search, or from a lamp page, gets OP_TYPE
                        // 0 in its Bundle, while the static opType keeps its old value.
                        bundle.putInt("OP_TYPE", 0);
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_SceneIndex");
                        transaction.addToBackStack(null);
                        subType = 0;
                        break;
                    default:
                        // Any other scene page, including the scene list itself, returns to the
                        // group list and records the group it came from in savedGroupIndex.
                        pendingGroupReturn = true;
                        currentFragment = new RQ_GroupIndex();
                        savedGroupIndex = groupIndex;
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_GroupIndex");
                        transaction.addToBackStack("RQ_GroupIndex");
                        subType = 0;
                        mainType = 0;
                }
                break;
            case 2:
                switch (subType) {
                    case 4:
                        // From RQ_LampTime, opType picks the lamp page to return to: 0 gives
                        // RQ_LampSingle2, 1 gives RQ_LampSingle4 and 2 gives RQ_LampSingle5. Any
                        // other value commits only the removal of the group list and leaves
                        // mainType and subType unchanged.
                        switch (opType) {
                            case 0:
                                currentFragment = new LampSingleFragment2();
                                currentFragment.setArguments(bundle);
                                transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampSingle2");
                                transaction.addToBackStack(null);
                                subType = 0;
                                break;
                            case 1:
                                currentFragment = new RQ_LampSingle4();
                                currentFragment.setArguments(bundle);
                                transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampSingle4");
                                transaction.addToBackStack(null);
                                subType = 1;
                                break;
                            case 2:
                                currentFragment = new LampSingleFragment3();
                                currentFragment.setArguments(bundle);
                                transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_LampSingle5");
                                transaction.addToBackStack(null);
                                subType = 2;
                        }
                        break;
                    default:
                        // Every lamp page other than RQ_LampTime returns to the scene list, not to
                        // the group list.
                        pendingSceneReturn = true;
                        currentFragment = new RQ_SceneIndex();
                        bundle.putInt("OP_TYPE", 0);
                        currentFragment.setArguments(bundle);
                        transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_SceneIndex");
                        transaction.addToBackStack(null);
                        mainType = 1;
                        subType = 0;
                }
                break;
            case 3:
                // The about page returns straight to the group list.
                currentFragment = new RQ_GroupIndex();
                transaction.replace(R.id.fragmentRoot, currentFragment, "RQ_GroupIndex");
                transaction.addToBackStack("RQ_GroupIndex");
                subType = 0;
                mainType = 0;
        }

        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2, sent from onResume, is handled; any other code is ignored.
        switch (requestCode) {
            case 2:
                // Any result other than RESULT_OK, including a cancelled prompt, closes the
                // activity.
                if (resultCode != RESULT_OK) {
                    Log.d("MainActivity", "BT not enabled");
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_LONG).show();
                    this.finish();
                } else {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
