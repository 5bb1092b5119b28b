/*
 * Runs an Android bound service that opens and tracks BLE GATT connections to several lamps at
 * once, keyed by device address in the static gatts list. Callers must run initialize before
 * connect, readCharacteristic or writeCharacteristic. A read or write looks up the connection
 * through findGatt, records one pending request per address in readQueue or writeQueue, sends it,
 * and posts a 420 ms timeout task on the main looper. Static helpers that take the service as an
 * argument let the callback, binder and timeout objects built with this service reach its private
 * state, retry a queued request or finish it. When both queues are empty, finishRequest cancels
 * the timeout.
 */
package com.normevo.ble.lamp.sys;

import app.lamp.ui.LampGattCallback;
import app.lamp.ui.RqTimeoutTask;
import app.lamp.ui.LampBinder;
import app.lamp.ui.RqPendingAddress;
import app.lamp.ui.RqGattRequest;
import app.lamp.ui.RqRequestCallback;
import app.lamp.ui.AppState;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * One instance serves every connected lamp. gattService, readCharacteristic, writeCharacteristic
 * and currentRequest hold only the most recent operation and are overwritten by each read or write
 * call.
 */
public class RQBLEService extends Service {

	/**
	 * Static so closeDevice and findGatt work without an instance. It is null before initialize
	 * and after close, and may hold null entries that the lookups prune.
	 */
	public static List gatts;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Holds the gatt that the last connect found or created; close releases it on its own before
	 * walking gatts.
	 */
	private BluetoothGatt bluetoothGatt;
	BluetoothGattService gattService = null;
	BluetoothGattCharacteristic readCharacteristic = null;
	BluetoothGattCharacteristic writeCharacteristic = null;
	private boolean paused = false;
	private boolean disconnecting = false;
	private boolean scanning = false;
	/**
	 * Holds RqPendingAddress entries. It is null until initialize, emptied by every fresh
	 * connection attempt, and pruned by removePendingAddress.
	 */
	private List pendingEntries;
	private RqRequestCallback callback = null;
	
	/**
	 * Set to 0 by disconnectAll.
	 */
	private int disconnectIndex = 0;
	/**
	 * Only the newest posted timeout is held here; scheduleTimeout replaces both references on
	 * every call.
	 */
	private Handler handler = null;
	private Runnable timeoutTask = null;
	
	/**
	 * Holds at most one request per address, because writeCharacteristic reuses an existing entry
	 * for that address instead of adding another; readQueue follows the same rule for reads.
	 */
	private List writeQueue = new ArrayList<>();
	private List readQueue = new ArrayList<>();
	
	/**
	 * Reset to null before each queue lookup in the read and write methods, then set to the
	 * matched or newly created request.
	 */
	private RqGattRequest currentRequest;
	private int pendingCount = 0;
	private int retryCount = 0;
	private Long lastTime;
	/**
	 * Only true while finishRequest runs.
	 */
	private boolean busy = false;

	/**
	 * Every connectGatt call passes this one callback, so it receives events for all devices.
	 */
	private final BluetoothGattCallback gattCallback = new LampGattCallback(this);
	private final IBinder binder = new LampBinder(this);

	/**
	 * These static accessors give other classes the service's private fields; the list getters
	 * return the live lists, so changes made through them affect the queues directly.
	 */
	public static boolean isDisconnecting(RQBLEService service) {
		return service.disconnecting;
	}

	public static Handler getHandler(RQBLEService service) {
		return service.handler;
	}

	public static List getWriteQueue(RQBLEService service) {
		return service.writeQueue;
	}

	public static List getReadQueue(RQBLEService service) {
		return service.readQueue;
	}

	public static void setCurrentRequest(RQBLEService service, RqGattRequest request) {
		service.currentRequest = request;
	}

	public static RqGattRequest getCurrentRequest(RQBLEService service) {
		return service.currentRequest;
	}

	public static void setLastTime(RQBLEService service, Long time) {
		service.lastTime = time;
	}

	public static Long getLastTime(RQBLEService service) {
		return service.lastTime;
	}

	public static boolean isBusy(RQBLEService service) {
		return service.busy;
	}

	public static void broadcastAddress(RQBLEService service, String action, BluetoothGatt gatt)
	{
		// Sends the action with the device address under the BLEADDRESS extra; the gatt must have
		// a device.
		String tempAddress = gatt.getDevice().getAddress();
		Intent intent = new Intent(action);
		intent.putExtra("com.normevo.ble.lamp.BLEADDRESS",tempAddress);
		service.sendBroadcast(intent);
	}

	public static void broadcastCharacteristic(RQBLEService service, String action,
											   BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) 
	{
		String tempAddress = gatt.getDevice().getAddress();
		final Intent intent = new Intent(action);
		final byte[] data;

		// A value is attached only when the UUID and the action match. For example, CHAR3 with
		// READ3 adds the READ3 extra, while CHAR3 with any other action sends only the address.
		// For UUIDs outside CHAR3 to CHAR7, RFERROR and RFREADERROR send only the address. Any
		// other action attaches the value under EXTRA_DATA, if the value is non-empty.
		UUID uuid = characteristic.getUuid();
		if (AppState.CHAR3_UUID.equals(uuid)) {
			if ("com.normevo.ble.lamp.READ3".equals(action)) {
				data = characteristic.getValue();
				intent.putExtra("com.normevo.ble.lamp.READ3", data);
			}
		} else if (AppState.CHAR4_UUID.equals(uuid)) {
			if ("com.normevo.ble.lamp.READ4".equals(action)) {
				data = characteristic.getValue();
				intent.putExtra("com.normevo.ble.lamp.READ4", data);
			}
		} else if (AppState.CHAR5_UUID.equals(uuid)) {
			if ("com.normevo.ble.lamp.READ5".equals(action)) {
				data = characteristic.getValue();
				intent.putExtra("com.normevo.ble.lamp.READ5", data);
			}
		} else if (AppState.CHAR6_UUID.equals(uuid)) {
			if ("com.normevo.ble.lamp.READ6".equals(action)) {
				data = characteristic.getValue();
				intent.putExtra("com.normevo.ble.lamp.READ6", data);
			}
		} else if (AppState.CHAR7_UUID.equals(uuid)) {
			if ("com.normevo.ble.lamp.READ7".equals(action)) {
				data = characteristic.getValue();
				intent.putExtra("com.normevo.ble.lamp.READ7", data);
			}
		} else if("com.normevo.ble.lamp.RFERROR".equals(action)){

		}else if("com.normevo.ble.lamp.RFREADERROR".equals(action)){

		}
		else {
			data = characteristic.getValue();
			if (data != null && data.length > 0) {
				intent.putExtra("com.normevo.ble.lamp.EXTRA_DATA", data);
			}
		}
		// The address is added on every branch, so receivers can always tell which lamp the
		// broadcast is about.
		intent.putExtra("com.normevo.ble.lamp.BLEADDRESS",tempAddress);
		service.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Closes every GATT connection when the last client unbinds, so the service holds no
		// connection while unbound.
		close();
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
      
	/**
	 * Must run before connect and the read/write calls. Every call replaces gatts, pendingEntries
	 * and AppState.records with empty lists.
	 */
	public final boolean initialize() {
		// The manager and adapter are fetched only once and cached across calls. A failure returns
		// false before the lists are replaced.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e("www.lampmaker.example", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		if (bluetoothAdapter == null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				Log.e("www.lampmaker.example", "Unable to obtain a BluetoothAdapter.");
				return false;
			}
		}
		// Gatts left in the replaced list are not closed here.
		gatts = new ArrayList();
		pendingEntries = new ArrayList();
		AppState.records = new ArrayList<>();
		return true;
	}

	public final boolean connect(final String address)
	{
		// bluetoothAdapter is set only by a successful initialize, so this check also guards the
		// list use below.
		if ((bluetoothAdapter == null) || (address == null)) {
			Log.w("www.lampmaker.example", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// With closeOnDisconnect, any existing gatt for the address is closed and a new connection
		// is always opened. Otherwise an existing gatt is reused, and its connect() result is
		// returned without a new connection.
		if(AppState.closeOnDisconnect){
			closeDevice(address);
		}else{
			bluetoothGatt = findGatt(address);
			if (bluetoothGatt != null) {
				if (bluetoothGatt.connect()) {
					return true;
				} else {
					return false;
				}
			}
		}
		// Reached only when a new connection will be attempted.
		pendingEntries.clear();
		BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		if (bluetoothDevice == null) {
			Log.w("www.lampmaker.example", "Device not found.  Unable to connect.");
			return false;
		}
		// The adapter has no device type recorded for the address. No gatt is created;
		// CONNECTEDERROR is broadcast with the address instead.
		if(bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN){
			final Intent intent = new Intent("com.normevo.ble.lamp.CONNECTEDERROR");
			intent.putExtra("com.normevo.ble.lamp.BLEADDRESS",address);
			sendBroadcast(intent);
			return false;
		}
		// autoConnect is false, so this is a direct connection attempt. Returning true means the
		// attempt was started, not that the device is connected. If connectGatt yields null, that
		// null enters gatts, where the lookups later prune it.
		bluetoothGatt = bluetoothDevice.connectGatt(getApplicationContext(), false, gattCallback);
		gatts.add(bluetoothGatt);
		return true;
	}

	public final void disconnectAll()
	{
		// Counts null entries as well.
		pendingCount = gatts.size();
		disconnectIndex	= 0;
		// The loop is synchronous, so the flag is back to false before the method returns.
		disconnecting = true;
		for(int i=0;i<gatts.size();i++){
			if(gatts.get(i) == null) continue;
			((BluetoothGatt) gatts.get(i)).disconnect();
			if(AppState.closeOnDisconnect) ((BluetoothGatt) gatts.get(i)).close();
		}
		// Without closeOnDisconnect the gatts stay listed, so a later connect can reuse them.
		if(AppState.closeOnDisconnect) gatts.clear();
		disconnecting = false;
	}

	public final void disconnect(final String address)
	{
		if(gatts != null) {
			// Only the first gatt with the address is handled. The loop breaks right after the
			// removal, so the shifted indices are never read.
			for (int i = 0; i < gatts.size(); i++) {
				if (gatts.get(i) != null && ((BluetoothGatt) gatts.get(i)).getDevice() != null &&
						((BluetoothGatt) gatts.get(i)).getDevice().getAddress().equals(address)) {
					disconnecting = true;
					((BluetoothGatt) gatts.get(i)).disconnect();
					if (AppState.closeOnDisconnect) {
						((BluetoothGatt) gatts.get(i)).close();
						gatts.remove(i);
					}
					disconnecting = false;
					break;
				}
			}
		}
	}

	public final void close()
	{
		// Every gatt in the list is closed, also when the last connect set no bluetoothGatt.
		// Afterwards gatts is null until initialize runs again.
		if(bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		if(gatts != null) {
			for(int i=0;i<gatts.size();i++){
				if(gatts.get(i) != null) ((BluetoothGatt)gatts.get(i)).close();
			}
			gatts = null;
		}
	}


	public final boolean readCharacteristic(int index, String address){
		BluetoothGatt gatt = findGatt(address);
		if (gatt == null) {
			Log.w("ReadCharacteristic", "BluetoothAdapter not initialized");
			return false;
		}
		gattService = gatt.getService(AppState.SERVICE_UUID);
		if(gattService == null){
			return false;
		}
		// Indices 3 to 7 map to CHAR3 to CHAR7; any other index returns false with nothing queued.
		switch(index){
			case 3:
				readCharacteristic = gattService.getCharacteristic(AppState.CHAR3_UUID);
				break;
			case 4:
				readCharacteristic = gattService.getCharacteristic(AppState.CHAR4_UUID);
				break;
			case 5:
				readCharacteristic = gattService.getCharacteristic(AppState.CHAR5_UUID);
				break;
			case 6:
				readCharacteristic = gattService.getCharacteristic(AppState.CHAR6_UUID);
				break;
			case 7:
				readCharacteristic = gattService.getCharacteristic(AppState.CHAR7_UUID);
				break;
			default:
				readCharacteristic = null;
		}
		if(readCharacteristic != null) {
			Iterator it = readQueue.iterator();
			currentRequest = null;
			while(it.hasNext()){
				RqGattRequest req = (RqGattRequest)it.next();
				// Matches by address only, so a read with a different index for the same address
				// reuses that entry and counts as another attempt.
				if(req.address.equals(address)){
					currentRequest = req;
					break;
				}
			}
			if(currentRequest == null){
				currentRequest = new RqGattRequest(this);
				currentRequest.attempts = 0;
				currentRequest.type = 1;
				currentRequest.address = address;
				currentRequest.index = index;
				currentRequest.timestamp = System.currentTimeMillis();
				readQueue.add(currentRequest);
			}else{
				currentRequest.timestamp = System.currentTimeMillis();
				// Worked count: the first send leaves attempts at 0, and each resend through
				// retryRequest raises it, to 1, 2 and 3. The next retry then sees 3 and drops the
				// request.
				currentRequest.attempts++;
			}
			boolean status = gatt.readCharacteristic(readCharacteristic);
			// The timeout is posted even when the stack refused the read, so a refused read is
			// still retried.
			scheduleTimeout(address, 1);
			return status;
		}else{
			return false;
		}
	}

	public final boolean writeCharacteristic(int index, String address, byte[] data){
		BluetoothGatt gatt = findGatt(address);
		if (gatt == null) {
			Log.w("WriteCharacteristic", "BluetoothAdapter not initialized");
			return false;
		}else{
			gattService = gatt.getService(AppState.SERVICE_UUID);
			if(gattService == null){
				return false;
			}
			// Index 5 has no case, so CHAR5 cannot be written here.
			switch(index){
				case 1:
					writeCharacteristic = gattService.getCharacteristic(AppState.CHAR1_UUID);
					break;
				case 2:
					writeCharacteristic = gattService.getCharacteristic(AppState.CHAR2_UUID);
					break;
				case 3:
					writeCharacteristic = gattService.getCharacteristic(AppState.CHAR3_UUID);
					break;
				case 4:
					writeCharacteristic = gattService.getCharacteristic(AppState.CHAR4_UUID);
					break;
				case 6:
					writeCharacteristic = gattService.getCharacteristic(AppState.CHAR6_UUID);
					break;
				case 7:
					writeCharacteristic = gattService.getCharacteristic(AppState.CHAR7_UUID);
					break;
				default:
					writeCharacteristic = null;
			}
			if(writeCharacteristic != null) {
				Iterator it = writeQueue.iterator();
				currentRequest = null;
				while(it.hasNext()){
					RqGattRequest req = (RqGattRequest)it.next();
					if(req.address.equals(address)){
						currentRequest = req;
						break;
					}
				}
				if(currentRequest == null){
					currentRequest = new RqGattRequest(this);
					currentRequest.attempts = 0;
					currentRequest.type = 0;
					currentRequest.address = address;
					currentRequest.index = index;
					// The payload is copied only when the request is first queued; a later call
					// for the same address sends its new data but keeps the old copy, which is
					// what retryRequest resends.
					currentRequest.data = new byte[data.length];
					currentRequest.timestamp = System.currentTimeMillis();
					System.arraycopy(data, 0, currentRequest.data, 0, data.length);
					writeQueue.add(currentRequest);
				}else{
					currentRequest.attempts++;
					currentRequest.timestamp = System.currentTimeMillis();
				}
				// The value is set and the timeout posted before the write is issued.
				writeCharacteristic.setValue(data);
				scheduleTimeout(address, 0);
				return gatt.writeCharacteristic(writeCharacteristic);
			}else{
				return false;
			}		
		}
	}

	/**
	 * Closes and removes the first gatt with the address. It also remembers the last null entry
	 * seen, which lies before the match or anywhere in the list when nothing matches, and removes
	 * that one null. Example: given [null, A, null, B] and closeDevice(B), B is removed, giving
	 * [null, A, null], and then index 2 is removed, giving [null, A]. The remembered index always
	 * lies before the removed match, so it is still valid.
	 */
	public static void closeDevice(String address){
		if( gatts != null && gatts.size() > 0){
			int nullIndex = -1;
			for(int i=0; i<gatts.size(); i++){
				if(gatts.get(i) != null){
					if(((BluetoothGatt)gatts.get(i)).getDevice().getAddress().equals(address)){
						((BluetoothGatt)gatts.get(i)).close();
						gatts.remove(i);
						break;
					}
				}else{
					nullIndex = i;
				}
			}
			if(nullIndex != -1){
				gatts.remove(nullIndex);
			}
		}
	}

	public static void removePendingAddress(RQBLEService service, String address){
		Iterator it = service.pendingEntries.iterator();
		while(it.hasNext()){
			RqPendingAddress entry = (RqPendingAddress)it.next();
			if(entry.address.equals(address)){
				// Removing through the list and breaking at once means the iterator is never
				// advanced after the change, so no ConcurrentModificationException occurs.
				service.pendingEntries.remove(entry);
				break;
			}
		}
	}


	/**
	 * Returns the first gatt with the address, or null. It needs gatts to be non-null, so it works
	 * only between initialize and close.
	 */
	private static BluetoothGatt findGatt(String address){
		BluetoothGatt gatt = null;
		List indexList = new ArrayList();
		for(int i=0; i < gatts.size(); i++){
			if(gatts.get(i) != null){
				if(((BluetoothGatt)gatts.get(i)) .getDevice().getAddress().equals(address)){
					gatt = (BluetoothGatt)gatts.get(i);
					break;
				}
			}else{
				indexList.add(i);
			}
		}
		// drop the null entries met during the search, highest index first
		for(int j=indexList.size()-1;j>=0;j--){
			gatts.remove(((Integer) indexList.get(j)).intValue());
		}
		return gatt;
	}

	// posts the timeout check for the request just sent
	private void scheduleTimeout(String address, int type){
		// The 420 ms delay runs on the main looper. Each call builds a new handler and task, so an
		// earlier posted task stays queued but can no longer be cancelled through these fields.
		handler = new Handler(getApplication().getMainLooper());
		timeoutTask = new RqTimeoutTask(this, type, address);
		handler.postDelayed(timeoutTask, 420);
	}

	// type 0: both queues, 1: write queue, 2: read queue
	public static void finishRequest(RQBLEService service, String address, int type){
		// The queue loops break right after a removal so their iterators are never advanced past
		// it. A type outside 0 to 2 removes nothing but can still cancel the timeout below.
		service.busy = true;
		switch(type){
			case 0:
				Iterator iterator = service.writeQueue.iterator();
				while(iterator.hasNext()){
					RqGattRequest request = (RqGattRequest)iterator.next();
					if(request.address.equals(address)){
						service.writeQueue.remove(request);
						break;
					}
				}
				Iterator iterator2 = service.readQueue.iterator();
				while(iterator2.hasNext()){
					RqGattRequest request = (RqGattRequest)iterator2.next();
					if(request.address.equals(address)){
						service.readQueue.remove(request);
						break;
					}
				}
				break;
			case 1:
				Iterator iterator3 = service.writeQueue.iterator();
				while(iterator3.hasNext()){
					RqGattRequest request = (RqGattRequest)iterator3.next();
					if(request.address.equals(address)){
						service.writeQueue.remove(request);
						break;
					}
				}
				break;
			case 2:
				Iterator iterator4 = service.readQueue.iterator();
				while(iterator4.hasNext()){
					RqGattRequest request = (RqGattRequest)iterator4.next();
					if(request.address.equals(address)){
						service.readQueue.remove(request);
						break;
					}
				}
				break;
		}
		// The timeout is cancelled only when no request for any address remains pending.
		if(service.readQueue.size() == 0 && service.writeQueue.size() == 0){
			if(service.handler != null && service.timeoutTask != null) service.handler.removeCallbacks(service.timeoutTask);
			service.timeoutTask = null;
			service.handler = null;
		}
		service.busy = false;
	}

	// type 1: resend a write, 2: resend a read, which counts the attempt; gives up after three
	// resends
	public static void retryRequest(RQBLEService service, String address, int type){
		// The type numbers here differ from RqGattRequest.type, which is 0 for a write and 1 for a
		// read. A resend goes back through writeCharacteristic or readCharacteristic, which raises
		// attempts and posts a new timeout. An address with no queued request does nothing.
		switch(type){
			case 1:
				Iterator iterator = service.writeQueue.iterator();
				while(iterator.hasNext()){
					RqGattRequest request = (RqGattRequest)iterator.next();
					if(request.address.equals(address)){
						if(request.attempts < 3){
							service.writeCharacteristic(request.index, address, request.data);
						}else{
							service.writeQueue.remove(request);
						}
						break;
					}
				}
				break;
			case 2:
				Iterator iterator2 = service.readQueue.iterator();
				while(iterator2.hasNext()){
					RqGattRequest request = (RqGattRequest)iterator2.next();
					if(request.address.equals(address)){
						if(request.attempts < 3){
							service.readCharacteristic(request.index, address);
						}else{
							service.readQueue.remove(request);
						}
						break;
					}
				}
				break;
		}
	}

	public static void clearQueues(RQBLEService service){
		// Drops every pending request, then cancels only the newest posted timeout.
		service.writeQueue.clear();
		service.readQueue.clear();
		if(service.handler != null){
			service.handler.removeCallbacks(service.timeoutTask);
			service.timeoutTask = null;
			service.handler = null;
		}
	}


}
