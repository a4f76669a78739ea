/*
 * Queues text, rename and time-sync messages for BLE bracelets, keyed by MAC address, and delivers
 * them one device at a time from a single worker thread. Callers enqueue DeviceMessage items
 * through sendMessage, syncTimeToDevice or writeNameToDevice. The worker starts five seconds after
 * the singleton is built. It takes one message, connects with retries, gathers every queued
 * message for that address and writes them in order, waiting for the shared DataSendCallback to
 * set a flag before it moves on. All outcomes are posted to the main looper for the registered
 * BleMessageSendCallback listeners, and GATT events are relayed to BleGattHelperListener listeners
 * the same way. Before each take and after each batch, the worker disconnects and polls until no
 * device is connected.
 */
package com.jaldero.bleControl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cysafen.bleControl.Ble.BleDataForQQAndOtherRemine;
import com.cysafen.bleControl.Ble.BleDataforSyn;
import com.cysafen.bleControl.Ble.BleForQQWeiChartFacebook;
import com.cysafen.bleControl.Ble.BleGattHelperListener;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.cysafen.bleControl.Ble.DataSendCallback;
import com.cysafen.bleControl.Ble.LocalDeviceEntity;
import com.cysafen.bleControl.BleGattHelper;
import com.jaldero.bleControl.Ble.ExDeviceEntity;
import com.jaldero.bleControl.Utils.LogCatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ExBleManager {

	private static ExBleManager sManager;
	private BluetoothManager blManager;
	private BluetoothAdapter blAdapter;
	/**
	 * Read by the worker loop on each pass and set by destroy; volatile so the worker thread sees
	 * the change.
	 */
	private volatile boolean mExit = false;
	private Thread mWorker;

	/**
	 * Number of connect attempts per message; each attempt waits up to reconnectCheckInterval ms,
	 * polling every 100 ms.
	 */
	private int reconnectCount = 3;
	private long reconnectCheckInterval = 10000l;

	/**  等待单条消息发送回调的时间 - 超过这个时间认为该条消息发送失败 */
	private long sendTimeout = 10000l;

	/** 发送完成，关闭连接的次数     */
	private int disconnectCheckCount = 5;
	
	/** 发送完成，关闭连接的次数时间间隔    */
	private long disconnectCheckInterval =  10000l;

	private List<BleGattHelperListener> mBleGattHelperListenerList = new ArrayList<BleGattHelperListener>();

	/**
	 * Shared by callers, which add, and the worker, which takes, iterates and removes; a message
	 * for one address stays here until that address's batch is handled.
	 */
	private LinkedBlockingQueue<DeviceMessage> mDeviceMessages = new LinkedBlockingQueue<DeviceMessage>();
	private List<BleMessageSendCallback> mBleMessageSendCallbacks = new ArrayList<BleMessageSendCallback>();
	private static String LOG_TAG = "demo_bracelet_msg";
	private Handler mHander;
	/** 当前正在发送的消息  */
	private DeviceMessage mCurrentSendingMessage = null;
	/** Gatt发送回调 是否有调用，默认为false   */
	private boolean mRecievedGattSendCallback = false;
	/**
	 * Raised just before a time-sync write, so the next success or failure callback logs the sync
	 * result and then clears it.
	 */
	private boolean startSyncTime = false;
	/** Hands the outcome of a text, rename or time-sync write to the queue. */
	private DataSendCallback mSendCallback = new DataSendCallback() {
		@Override
		public void sendSuccess(byte[] data) {
			onMessageRemineSuccess();
		}

		@Override
		public void sendFailed() {
			onMessageRemideFail();
		}

		@Override
		public void sendFinished() {
		}
	};

	

	/**
	 * Waits 5 s on the main looper, then registers a BleGattHelper whose events are reposted to
	 * every listener in mBleGattHelperListenerList, and starts the worker. Messages queued before
	 * then simply wait in the queue.
	 */
	private ExBleManager() {
		mHander = new Handler(Looper.getMainLooper());
		mHander.postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothLeService.getInstance().addCallback(BleGattHelper.getInstance(BluetoothLeService.getInstance().getApplicationContext(), new BleGattHelperListener() {
					@Override
					public void onDeviceStateChangeUI(final LocalDeviceEntity device, final BluetoothGatt gatt, final String uuid, final byte[] data) {
						mHander.post(new Runnable() {
							@Override
							public void run() {
								for (BleGattHelperListener listener : mBleGattHelperListenerList) {
									listener.onDeviceStateChangeUI(device, gatt, uuid, data);
								}
							}
						});
					}

					@Override
					public void onDeviceConnectedChangeUI(final LocalDeviceEntity device, final boolean connect, final boolean isConnectFail) {
						mHander.post(new Runnable() {
							@Override
							public void run() {
								for (BleGattHelperListener listener : mBleGattHelperListenerList) {
									listener.onDeviceConnectedChangeUI(device, connect, isConnectFail);
								}
							}
						});
					}

				}));
				mWorker = new Thread(new MessageReadRunnable());
				mWorker.start();
			}
		}, 5000);// 延迟5秒启动
	}

	
	/**
	 * Interrupting makes a blocked take or sleep throw; the worker catches it, then stops because
	 * mExit is true.
	 */
	public void destroy(){
		mExit = true;
		// Wakes the worker from take or sleep so it sees mExit.
		if (mWorker != null) {
			mWorker.interrupt();
		}
		BluetoothLeService.getInstance().onDestroy();
	}

	/**
	 * Lazy, synchronized singleton; the first call is what schedules the worker start.
	 */
	public static synchronized ExBleManager getInstance() {
		if (sManager == null) {
			sManager = new ExBleManager();
		}
		return sManager;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void init(Context context) {
		if (blManager == null || blAdapter == null) {
			blManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			blAdapter = blManager.getAdapter();
		}
	}

	/** 
	 * 开始扫描并回调ExLeScanCallback
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void startLeScan(ExLeScanCallback leScanCallback) {
		blAdapter.startLeScan(leScanCallback);
	}

	/**
	 * 停止扫描并回调ExLeScanCallback
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopLeScan(ExLeScanCallback leScanCallback) {
		// Tolerates init never having found an adapter.
		if (blAdapter != null) {

			blAdapter.stopLeScan(leScanCallback);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static abstract class ExLeScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(android.bluetooth.BluetoothDevice device, int rssi, byte[] scanRecord) {
			// 直接返回值
			onLeScanDevice(device, new ExDeviceEntity(device.getName(), device.getAddress(), rssi, scanRecord));
		}

		public abstract void onLeScanDevice(BluetoothDevice device, ExDeviceEntity entity);
	}

	/**
	 * The setters chain; the worker reads the new values the next time it uses them.
	 */
	public ExBleManager setReconnectCount(int count) {
		this.reconnectCount = count;
		return this;
	}

	public ExBleManager setReconnectInterval(long interval) {
		this.reconnectCheckInterval = interval;
		return this;
	}
	
	public ExBleManager setDisconnectCheckout(int count) {
		this.disconnectCheckCount = count;
		return this;
	}

	public ExBleManager setDisconnectInterval(long interval) {
		this.disconnectCheckInterval = interval;
		return this;
	}
	
	public void addBleGattHelperListenerList(BleGattHelperListener listener) {
		mBleGattHelperListenerList.add(listener);
	}

	/**
	 * An empty newName queues a text message and then a time sync. Otherwise, text, rename and
	 * sync are queued, in that order. For example, ("AA:..", uuid, "hi", "Band", "4142") queues
	 * three messages that one connection later sends in that order.
	 */
	public void sendMessage(String macAddress, String messageUUID, String content, String name,String newName) {
		if(!"".equals(newName)){
			mDeviceMessages.add(new DeviceMessage(macAddress, messageUUID, content,name,""));
			mDeviceMessages.add(new DeviceMessage(macAddress, messageUUID, content,name,newName));
			mDeviceMessages.add(new DeviceMessage(macAddress, messageUUID, content,name,"syncTime"));
		}else{
			mDeviceMessages.add(new DeviceMessage(macAddress, messageUUID, content,name,newName));
			mDeviceMessages.add(new DeviceMessage(macAddress, messageUUID, content,name,"syncTime"));
		}
	}
	
	/**
	 *	 向手环添加一条时间校对消息
	 * @param macAddress 手环地址
	 * @param messageUUID 发送消息的UUID
	 */
	public void syncTimeToDevice(String macAddress, String messageUUID){
		// The MAC address doubles as the name used for the connection entity.
		mDeviceMessages.add(new DeviceMessage(macAddress, messageUUID, "", macAddress,"syncTime"));
	}
	
	/**
	 * newName must be a hex string; an empty one makes the worker treat this as a text message
	 * instead.
	 */
	public void writeNameToDevice(String macAddress, String messageUUID, String newName){
		mDeviceMessages.add(new DeviceMessage(macAddress, messageUUID, "", "",newName));
	}

	public void addBleMessageSendCallback(BleMessageSendCallback callback) {
		mBleMessageSendCallbacks.add(callback);
	}

	public void removeBleMessageSendCallback(BleMessageSendCallback callback) {
		mBleMessageSendCallbacks.remove(callback);
	}

	/**
	 * Sets the flag right away so the worker's wait loop ends. The posted runnable reads
	 * mCurrentSendingMessage when it runs on the main thread, not when it is posted.
	 */
	public void onMessageRemineSuccess() {
		mRecievedGattSendCallback = true;
		if (mCurrentSendingMessage != null) {
			mHander.post(new Runnable() {
				@Override
				public void run() {
					for (BleMessageSendCallback callback : mBleMessageSendCallbacks) {
						callback.onSendSuccess(mCurrentSendingMessage.macAddress, mCurrentSendingMessage);
					}
					// Only text messages, which have an empty newName, are logged here.
					if("".equals(mCurrentSendingMessage.newName)){
						LogCatUtils.getInstance().e(LOG_TAG, "发送成功>" + mCurrentSendingMessage.macAddress + ">" + mCurrentSendingMessage.messageContent);
					}
					// 同步时间发送成功
					if(startSyncTime){
						LogCatUtils.getInstance().logSyncTime(mCurrentSendingMessage.macAddress+"手环校对成功");
						startSyncTime = false;
					}
					
				}
			});
		}
	}

	/**
	 * Mirrors the success path: the flag is set at once, and listeners get onSendFail on the main
	 * thread.
	 */
	public void onMessageRemideFail() {
		mRecievedGattSendCallback = true;
		if (mCurrentSendingMessage != null) {
			mHander.post(new Runnable() {
				@Override
				public void run() {
					for (BleMessageSendCallback callback : mBleMessageSendCallbacks) {
						callback.onSendFail(mCurrentSendingMessage.macAddress, mCurrentSendingMessage);
					}
					if("".equals(mCurrentSendingMessage.newName)){
						LogCatUtils.getInstance().e(LOG_TAG, "发送失败>" + mCurrentSendingMessage.macAddress + ">" + mCurrentSendingMessage.messageContent);
					}
				
					if(startSyncTime){
						LogCatUtils.getInstance().logSyncTime(mCurrentSendingMessage.macAddress+"手环校对失败");
						startSyncTime = false;
					}
					
				}
			});
		}

	}

	/** 
	 * 手机时间同步到手环..
	 */
	public void syncTime() {
		// The result comes back through mSendCallback, because the worker registers it on
		// BleDataforSyn before each batch.
		BleDataforSyn.getSynInstance().syncCurrentTime();
	}
	
	/**
	 * newName selects the kind of message: "" means text, "syncTime" means clock sync, and
	 * anything else is a hex rename payload.
	 */
	public class DeviceMessage {
		public String macAddress;
		public String messageUUID;
		public String messageContent;
		public String name;
		public String newName;

		public DeviceMessage(String macAddress, String messageUUID, String messageContent,String name,String newName) {
			super();
			this.macAddress = macAddress;
			this.messageUUID = messageUUID;
			this.messageContent = messageContent;
			this.name = name;
			this.newName = newName;
		}

	}

	private class MessageReadRunnable implements Runnable {

		@Override
		public void run() {
			MAIN: while (!mExit) {
				try {
					// Cleared so that a callback left over from an earlier batch cannot end the
					// next wait early.
					mRecievedGattSendCallback = false;
					// Makes up to disconnectCheckCount disconnect attempts, each followed by a
					// full sleep, and stops as soon as nothing is connected. With the defaults,
					// this can take up to 5 × 10 s.
					for (int i=0; i < disconnectCheckCount; i++) {
						if (BluetoothLeService.getInstance().getConnectedDevices().size()==0) {
							LogCatUtils.getInstance().e(LOG_TAG, "已连接设备....." + BluetoothLeService.getInstance().getConnectedDevices().size());
							break;
						} else {
							BluetoothLeService.getInstance().disconnect();
							Thread.sleep(disconnectCheckInterval);
							if (BluetoothLeService.getInstance().getConnectedDevices().size()==0) {
								LogCatUtils.getInstance().e(LOG_TAG, "已连接设备....." + BluetoothLeService.getInstance().getConnectedDevices().size());
								break;
							}
						}
					}

					// 阻塞 取出一条数据
					DeviceMessage deviceMessage = mDeviceMessages.take();
					// take has already removed this message from the queue, so the later removeAll
					// calls on lists that contain it have no effect for it.
					final String macAddress = deviceMessage.macAddress;
					// 连接设备...
					final LocalDeviceEntity localDeviceEntity = new LocalDeviceEntity(deviceMessage.name, macAddress, -60, null);
					final String name = localDeviceEntity.getName();
					// Makes up to reconnectCount attempts. It leaves early if the device is
					// already connected or if connect refuses the address. On success it posts
					// onConnectSuccess, pauses 3 s, and leaves through break DE.
					DE: for (int i = 0; i < reconnectCount; i++) {
						if (BluetoothLeService.getInstance().isDeviceConnected(localDeviceEntity)) {
							LogCatUtils.getInstance().e(LOG_TAG, "没连接的时候它已经连接上了..");
							break;
						} else {
							boolean connect = BluetoothLeService.getInstance().connect(localDeviceEntity);

							if (!connect) {
								LogCatUtils.getInstance().e(LOG_TAG, macAddress + "　此MAC地址不可连接...");
								break;
							} else {
								LogCatUtils.getInstance().e(LOG_TAG, "连接第" + (i + 1) + "次---" + macAddress);

								// j <= interval in 100 ms steps, so the default of 10000 gives 101
								// polls, about 10.1 s per attempt.
								for (int j = 0; j <= reconnectCheckInterval; j += 100) {
									Thread.sleep(100);
									if (BluetoothLeService.getInstance().isDeviceConnected(localDeviceEntity)) {
										LogCatUtils.getInstance().e(LOG_TAG, "已连接....." + macAddress);
										LogCatUtils.getInstance().logSyncTime("已经连接上"+macAddress+"手环");
										// 通知连接成功
										mHander.post(new Runnable() {
											@Override
											public void run() {
												for (BleMessageSendCallback callback : mBleMessageSendCallbacks) {
													callback.onConnectSuccess(macAddress,name);
												}
											}
										});

										Thread.sleep(3000);
										break DE;
									}
								}

							}
						}
					}

					// This final check decides the branch, so every early exit from the connect
					// loop ends up here.
					if (!BluetoothLeService.getInstance().isDeviceConnected(localDeviceEntity)) {
						// 设备连接不成功
						// 等于此设备的全部移走
						final List<DeviceMessage> toBeremovedMessage = new ArrayList<DeviceMessage>();
						// On connection failure, the taken message and every queued message for
						// this MAC are dropped and reported together in one onConnectFail list.
						toBeremovedMessage.add(deviceMessage);
						for (DeviceMessage msg : mDeviceMessages) {
							if (msg.macAddress.equals(macAddress)) {
								toBeremovedMessage.add(msg);
							}
						}
						mDeviceMessages.removeAll(toBeremovedMessage);
						LogCatUtils.getInstance().e(LOG_TAG, "连接失败" + macAddress);
						// 通知连接失败，并且清除此消息队列..
						mHander.post(new Runnable() {
							@Override
							public void run() {
								for (BleMessageSendCallback callback : mBleMessageSendCallbacks) {
									callback.onConnectFail(macAddress, toBeremovedMessage);
								}
							}
						});
					} else {
						// 设备连接成功
						BleDataForQQAndOtherRemine.getIntance().setCallbackListener(mSendCallback);
						BleDataforSyn.getSynInstance().setCallbackListener(mSendCallback);
						// 发送内容
						boolean breakSendOuter = false;
						// 只有当收到回调后才发送下一条信息...
						// 把消息内容都获取 然后遍历发送
						final List<DeviceMessage> toBatchSendMessages = new ArrayList<DeviceMessage>();
						// Snapshot: the taken message comes first, then queued messages for the
						// same address in queue order. Messages added for this address after this
						// point wait for a later round.
						toBatchSendMessages.add(deviceMessage);
						for (DeviceMessage msg : mDeviceMessages) {
							if (msg.macAddress.equals(macAddress)) {
								toBatchSendMessages.add(msg);
							}
						}

						// 遍历发送 toBatchSendMessages
						for (final DeviceMessage msg : toBatchSendMessages) {
							// Once a timeout or disconnect has happened, the remaining messages in
							// the batch are not written, and each one gets onSendFail.
							if (breakSendOuter) {// 发送超时 或者 设备断开
								mHander.post(new Runnable() {
									@Override
									public void run() {
										for (BleMessageSendCallback callback : mBleMessageSendCallbacks) {
											callback.onSendFail(macAddress, msg);
											LogCatUtils.getInstance().e(LOG_TAG, "发送超时或者连接状态发生改变，按发送失败算 > " + macAddress + ">" + msg.messageContent);
										}
									}
								});
							} else {
								// Set before the write so that the outcome callbacks report this
								// message.
								mCurrentSendingMessage = msg;// 备注 当前发送的是那条数据.. 
								
								/** 发送消息文本内容 */
								if("".equals(msg.newName)){
									// Text goes out as bytes in the platform default charset,
									// after openRemind is called with (10, 1).
									BleForQQWeiChartFacebook.getInstance().openRemind((byte)10, (byte)1);
									byte[] sendData = mCurrentSendingMessage.messageContent.getBytes();
									LogCatUtils.getInstance().e(LOG_TAG, "开始发送消息");
									BleDataForQQAndOtherRemine.getIntance().sendMessageToDevice((byte)2,sendData);
									LogCatUtils.getInstance().e(LOG_TAG, "sendMessageToDevice>" + mCurrentSendingMessage.macAddress + ">" + mCurrentSendingMessage.messageContent);
								}else if("syncTime".equals(msg.newName)){
								/** 校对时间*/
									LogCatUtils.getInstance().logSyncTime("开始校对");
									startSyncTime = true;
									syncTime();
								}else{
								/** 设置新名称，newName为十六进制字符串*/
								byte[] bytes = ExBleManager.hexStringToBytes(msg.newName);
								// The payload is parsed from hex; with an odd-length string, the
								// last character is ignored.
								BleDataForQQAndOtherRemine.getIntance().sendMessageToDevice(bytes);
								}
							
								// 等待发送回调，设备断开或超时则按失败算
								for (int j = 0; j <= sendTimeout; j+=100) {
									// Waits up to about 10.1 s in 100 ms steps. The disconnect
									// check comes before each sleep and the callback check after
									// it, so a callback counts even if it arrives just as the
									// timeout ends.
									if (BluetoothLeService.getInstance().getConnectedDevices().size()==0) {
										LogCatUtils.getInstance().e(LOG_TAG, "之前和手环已连接，现在断开了....");
										breakSendOuter  = true;
										break;
									}
									Thread.sleep(100);
									if (mRecievedGattSendCallback) {
										break;
									}
								}

								// No callback within the window is treated as a failed write and
								// stops the rest of the batch.
								if (!mRecievedGattSendCallback) {
									// 经过一段时间发送 没有成功...按失败算
									breakSendOuter = true;
								}

								if (breakSendOuter) {
									mHander.post(new Runnable() {
										@Override
										public void run() {
											for (BleMessageSendCallback callback : mBleMessageSendCallbacks) {
												callback.onSendFail(macAddress, msg);
												LogCatUtils.getInstance().e(LOG_TAG, "发送超时或者连接状态发生改变,按发送失败算 > " + macAddress + ">" + msg.messageContent);
											}
										}
									});
								} else {
									// Re-arms the flag for the next message and leaves a 500 ms
									// gap between writes.
									mRecievedGattSendCallback = false;
									Thread.sleep(500);
								}
							}
						}

						mRecievedGattSendCallback = false;
						// Removes the batch's queued entries; only those still in the queue are
						// affected.
						mDeviceMessages.removeAll(toBatchSendMessages);
						// After a failure, messages for this MAC queued after the snapshot are
						// also dropped and reported as a connection failure.
						if(breakSendOuter){
							final List<DeviceMessage> toBeremovedMessage = new ArrayList<DeviceMessage>();
							for (DeviceMessage msg : mDeviceMessages) {
								if (msg.macAddress.equals(macAddress)) {
									toBeremovedMessage.add(msg);
								}
							}
							mDeviceMessages.removeAll(toBeremovedMessage);
							mHander.post(new Runnable() {
								@Override
								public void run() {
									for (BleMessageSendCallback callback : mBleMessageSendCallbacks) {
										callback.onConnectFail(macAddress, toBeremovedMessage);
									}
									LogCatUtils.getInstance().e(LOG_TAG, "发送超时或者连接状态发生改变,对没有发送过的进行onconnectFail回调");
								}
							});
						}

						// 发送结束后断开连接，直到设备已断开
						for (int i=0; i < disconnectCheckCount; i++) {
							// Polls every 100 ms within each interval, and goes straight to the
							// next loop pass once nothing is connected. If every attempt fails,
							// the next pass's pre-take loop tries again.
							if (BluetoothLeService.getInstance().getConnectedDevices().size()==0) {
								LogCatUtils.getInstance().e(LOG_TAG, "已连接设备....." + BluetoothLeService.getInstance().getConnectedDevices().size());
								break;
							} else {
								BluetoothLeService.getInstance().disconnect();
								LogCatUtils.getInstance().e(LOG_TAG, "disconnect  device 第" + (i + 1) + "次--" + macAddress);
								for (int j = 0; j < disconnectCheckInterval; j+=100) {
									Thread.sleep(100);
									if (BluetoothLeService.getInstance().getConnectedDevices().size()==0) {
										LogCatUtils.getInstance().e(LOG_TAG, "已连接设备....." + BluetoothLeService.getInstance().getConnectedDevices().size());
										continue MAIN;
									}
								}
							}
						}
						// 发送完成
						
					}

				} catch (Exception e) {
					// Any exception, including the interrupt from destroy, is printed, and the
					// loop then re-checks mExit; messages already taken in that pass are not
					// re-queued.
					e.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Every method is invoked on the main looper through mHander.
	 */
	public interface BleMessageSendCallback {
		public void onSendFail(String macAddress, DeviceMessage message);

		public void onSendSuccess(String macAddress, DeviceMessage message);

		public void onConnectFail(String macAddress, List<DeviceMessage> messages);

		public void onConnectSuccess(String macAddress,String name);
	}

	/** 检查当前手机的蓝牙功能是否完善..           */
	public boolean checkBluetooth() {
		// True only once init has obtained an adapter.
		return blAdapter != null;
	}

	/**
	 * 把指定的字符串转换成为bytes 例如："FFFF" --> byte[]{-1,-1};
	 * 
	 * @return 输入为null或空字符串时返回null
	 * */
	public static byte[] hexStringToBytes(String hexString) {
		// Both null and empty input give null rather than an empty array.
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// Two characters make one byte, so "ABC" yields a single byte from "AB". For "FFFF", each
		// 'F' maps to 15, and 15<<4 | 15 = 255, which is stored as -1.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}
	
	/**
	 * 把一个字符转换成为byte
	 */
	public static byte charToByte(char c) {
		// The input was upper-cased first, so lowercase digits also resolve; a non-hex character
		// yields -1.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	
}
