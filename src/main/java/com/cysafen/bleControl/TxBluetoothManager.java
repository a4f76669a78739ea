/*
 * Static facade for a BLE bracelet. getInstance captures the Context and adapter and starts
 * BluetoothLeService if it has no instance. The scan helpers turn adapter results into
 * LocalDeviceEntity callbacks, while connect and sendMessageToBracelet poll the service for a
 * connection and then register callbacks on helper singletons. Outcomes reach the caller as
 * ResultsMessage objects through one static listener, which each connect or send call replaces and
 * disconnect clears. getInstance must run first, since blAdapter and context are set only there.
 */
package com.cysafen.bleControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.galsatec.log.LogUtils;
import com.cysafen.bleControl.Ble.BleDataForBattery;
import com.cysafen.bleControl.Ble.BleDataForLangue;
import com.cysafen.bleControl.Ble.BleDataForQQAndOtherRemine;
import com.cysafen.bleControl.Ble.BleDataforSyn;
import com.cysafen.bleControl.Ble.BleForPhoneAndSmsRemind;
import com.cysafen.bleControl.Ble.BleForQQWeiChartFacebook;
import com.cysafen.bleControl.Ble.BleGattHelperListener;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.cysafen.bleControl.Ble.DataSendCallback;
import com.cysafen.bleControl.Ble.LocalDeviceEntity;
import com.cysafen.bleControl.Entity.ResultsMessage;
import com.cysafen.bleControl.Utils.ByteHelp;
import com.cysafen.bleControl.Utils.MessageThread;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

public class TxBluetoothManager {

    private static BluetoothAdapter blAdapter;

    private static BluetoothManager blManager;

    private static TxBluetoothManager bluetoothManager;

    private static Context context;

    private static OnBraceletMessageListener listener;

    private static MessageTimeout timeout;

    private static Thread mesaageThread;

    /**
     * Tags the log lines of one send; sendMessageToBracelet resets it to the current milliseconds.
     */
    private static String id = System.currentTimeMillis() + "";

    private TxBluetoothManager(BluetoothManager mBlManager) {
        blManager = mBlManager;
        blAdapter = blManager.getAdapter();
    }

    /**
     * Only the first call's Context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized TxBluetoothManager getInstance(Context mContext) {
        if (bluetoothManager == null) {
            context = mContext;
            bluetoothManager = new TxBluetoothManager((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE));

            Intent intent = new Intent(mContext, BluetoothLeService.class);
            if (BluetoothLeService.getInstance() == null) {
                mContext.startService(intent);
            }
            //设置log
            LogUtils.setLogDir(Environment.getExternalStorageDirectory() + File.separator + "BluetoothLog");
            LogUtils.setLogLevel(LogUtils.LogLevel.DEBUG);
        }
        return bluetoothManager;
    }

    /**
     * 检查蓝牙能否打开
     *
     * @return
     */
    public static boolean checkBluetooth() {
        // Only reports whether getInstance obtained an adapter; it does not check whether
        // Bluetooth is switched on.
        return blAdapter == null ? false : true;
    }

    /**
     * 开始扫描
     *
     * @param callback
     */
    public static void startLeScan(TxLeScanCallback callback) {
        // blAdapter stays null until getInstance has run, so scanning requires that call first.
        blAdapter.startLeScan(callback);
    }

    /**
     * 结束扫描
     */
    public static void stopLeScan(TxLeScanCallback callback) {
        blAdapter.stopLeScan(callback);

    }

    /**
     * Adapts the adapter's raw callback so subclasses receive a LocalDeviceEntity holding name,
     * address, rssi and the raw scan record.
     */
    public abstract static class TxLeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onLeScanDevice(new LocalDeviceEntity(device.getName(), device.getAddress(), rssi, scanRecord));
        }

        public abstract void onLeScanDevice(LocalDeviceEntity device);

    }

    /**
     * 连接蓝牙手表
     *
     * @param device 扫描到的Bluetooth设备
     */
    public synchronized static boolean connect(LocalDeviceEntity device, OnBraceletMessageListener messageListener) {
        return connect(device, messageListener, true);
    }

    /**
     * With addHelper false the GATT helper, battery and message callbacks are not registered; the
     * public overload always passes true.
     */
    private synchronized static boolean connect(LocalDeviceEntity device, OnBraceletMessageListener messageListener, boolean addHelper) {
        boolean isConnection = false;
        listener = messageListener;
        if (BluetoothLeService.getInstance() != null) {
            BluetoothLeService.getInstance().connect(device);
            // Polls up to 20 times, 500 ms apart, so the caller blocks for up to about 10 seconds;
            // an interrupt only shortens one sleep.
            for (int i = 0; i < 20; i++) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isConnection = BluetoothLeService.getInstance().isDeviceConnected(device);
                if (isConnection)
                    break;
            }

            // Under code 1001 the result is -2 for timeout, -1 for a missing service and 0 for
            // success.
            if (!isConnection) {
                // messageListener must be non-null, because every outcome of this method is
                // reported through it.
                listener.onBraceletMessage(new ResultsMessage(1001, -2, "手环设备连接超时"));
                return false;
            }

            if (addHelper) {
                BluetoothLeService.getInstance().addCallback(BleGattHelper.getInstance(context, helperListener));
                BleDataForBattery.getInstance().setBatteryListener(batteryCallback);
                BleDataForQQAndOtherRemine.getIntance().setCallbackListener(messageCallback);
            }
            //接口代码
            listener.onBraceletMessage(new ResultsMessage(1001, 0, "手环设备连接成功"));
            return true;
        } else {
            listener.onBraceletMessage(new ResultsMessage(1001, -1, "蓝牙服务没有初始化成功 不能连接设备"));
            return false;
        }
    }

    /**
     * A running MessageTimeout is told to exit, so it reports nothing, not even to a listener that
     * a later call sets.
     */
    public synchronized static void disconnect() {
        // The disconnect log line is written only when a listener was set.
        if (listener != null) {
            LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Message:disconnect()");

            listener = null;
        }
        if (timeout != null) {
            // Setting the flag without interrupting means the watchdog may sleep up to 500 ms more
            // before it notices and returns.
            timeout.exit = true;
        }
        timeout = null;
        // Requires BluetoothLeService to have an instance.
        BluetoothLeService.getInstance().disconnect();
    }

    public synchronized static void syncTime() {
        // The callback is set before the sync is triggered so the reply reaches synTimeCallback,
        // which reports under code 1005 and then disconnects.
        BleDataforSyn.getSynInstance().setCallbackListener(synTimeCallback);
        BleDataforSyn.getSynInstance().syncCurrentTime();
    }

    public synchronized static void setLangue(int langue) {
        BleDataForLangue.getInstance().setLanguage(langue);
    }

    /**
     * 获取电量
     */
    public synchronized static void getBattery() {
        BleDataForBattery.getInstance().getBatteryPx();
    }

    /**
     * Expects a connection made through connect(), whose messageCallback reports the result. The
     * 144-byte limit is on UTF-8 bytes: 48 three-byte characters (144 bytes) are sent, 49 (147
     * bytes) are rejected with -2.
     */
    public synchronized static void sendMessage(String message) {
        BleForPhoneAndSmsRemind.getInstance().openSmsRemind((byte) 0x0A, (byte) 0x01);
        byte[] bytes = null;

        try {
            bytes = message.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (bytes == null) {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1003, -1, "消息使用utf-8字符集转码失败"));
            }
        } else if (bytes.length > 144) {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1003, -2, "消息超过最大字节"));
            }
        } else {
            BleDataForQQAndOtherRemine.getIntance().sendMessageToDevice((byte) 0x02, bytes);
        }
    }

    /**
     * 开启线程发送消息
     *
     * @param messageListener
     */
    public synchronized static void startSendMessageThread(OnBraceletMessageListener messageListener) {
        // The thread is created once; after it ends its state is TERMINATED, so it is never
        // restarted, and later listener arguments are ignored.
        if (mesaageThread == null)
            mesaageThread = new Thread(new MessageThread(context, messageListener));

        if (mesaageThread.getState() == Thread.State.NEW)
            mesaageThread.start();
    }

    /**
     * 发送消息到手环
     *
     * @param device
     * @param message
     */
    @Deprecated
    public synchronized static void sendMessageToBracelet(LocalDeviceEntity device, String message, OnBraceletMessageListener messageListener) {
        // Replaces the shared listener, so earlier callers stop receiving results.
        listener = messageListener;
        id = System.currentTimeMillis() + "";
        LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Device:" + device.getAddress() + ",SendMessage:" + message);
        byte[] bytes = null;
        try {
            bytes = message.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Oversized or unencodable text is rejected before any connection attempt is made.
        if (bytes == null || bytes.length > 144) {
            //接口代码
            if (bytes == null) {
                listener.onBraceletMessage(new ResultsMessage(1003, -1, "消息使用utf-8字符集转码失败"));
            }

            if (bytes.length > 144) {
                listener.onBraceletMessage(new ResultsMessage(1003, -2, "消息超过最大字节"));
            }
            LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Device:" + device.getAddress() + ",Message:转码失败Or超过最大字节");
            return;
        }

        if (BluetoothLeService.getInstance() == null) {
            //接口代码
            listener.onBraceletMessage(new ResultsMessage(1001, -1, "蓝牙服务没有初始化成功 不能连接设备"));
            LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Device:" + device.getAddress() + ",Message:蓝牙服务没有初始化成功");
            return;
        }


        // Same connection polling as connect: up to 20 checks 500 ms apart, about 10 seconds.
        BluetoothLeService.getInstance().connect(device);
        boolean isConnection = false;

        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isConnection = BluetoothLeService.getInstance().isDeviceConnected(device);
            if (isConnection)
                break;
        }

        if (!isConnection) {
            //接口代码
            listener.onBraceletMessage(new ResultsMessage(1001, -2, "手环设备连接超时"));
            LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Device:" + device.getAddress() + ",Message:手环设备连接超时");
            return;
        }

        //接口代码
        listener.onBraceletMessage(new ResultsMessage(1001, 0, "手环设备连接成功"));
        LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Device:" + device.getAddress() + ",Message:手环设备连接成功");

        // messagesCallback, unlike messageCallback, ends the session after either success or
        // failure.
        BluetoothLeService.getInstance().addCallback(BleGattHelper.getInstance(context, helperListener));

        BleDataForQQAndOtherRemine.getIntance().setCallbackListener(messagesCallback);

        // openRemind is sent twice, with 500 ms pauses between the sends and before the payload
        // write.
        BleForQQWeiChartFacebook.getInstance().openRemind((byte) 0x0A, (byte) 0x01);
        BleForQQWeiChartFacebook.getInstance().setOnDeviceDataBack(deviceDataBack);
        BleForQQWeiChartFacebook.getInstance().setOnDeviceCheckBack(deviceCheckBack);

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BleForQQWeiChartFacebook.getInstance().openRemind((byte) 0x0A, (byte) 0x01);
        LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Device:" + device.getAddress() + ",Message:openRemind()");

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BleDataForQQAndOtherRemine.getIntance().sendMessageToDevice((byte) 0x02, bytes);
        LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Device:" + device.getAddress() + ",Message:sendMessageToDevice");

        // The watchdog starts only after the write. If neither sendSuccess nor sendFailed arrives
        // within 60 × 500 ms = 30 s, it reports -4 and disconnects.
        timeout = new MessageTimeout();
        timeout.start();
    }

    /**
     * 设置蓝牙服务回调的实例化
     */
    private static BleGattHelperListener helperListener = new BleGattHelperListener() {

        @Override
        public void onDeviceConnectedChangeUI(LocalDeviceEntity device, boolean isSuccess, boolean isConnected) {

        }

        @Override
        public void onDeviceStateChangeUI(LocalDeviceEntity device, BluetoothGatt gatt, String uuid, byte[] data) {
            if (data != null) {
                // Reads the second byte as unsigned, so 0xFF becomes 255 rather than -1; values 0
                // and 1 are not reported. It needs data of at least two bytes.
                int heart = data[1] & 0x000000ff;
                if (heart > 1) {
                    // Heart rates are reported under code 1004, with the rate as the extra value.
                    listener.onBraceletMessage(new ResultsMessage(1004, 0, "有新的心率返回", heart));
                }
            }
        }
    };

    /**
     * onBraceletMessage is the only method of this interface that the code here calls.
     */
    public static interface OnBraceletMessageListener {
        /**
         * 获取到手环提示消息 比如连接状态
         *
         * @param resultsMessage
         */
        void onBraceletMessage(ResultsMessage resultsMessage);

        /**
         * 获取到当前消息到设备Rssi值
         *
         * @param id
         * @return
         */
        Integer getDeviceRssi(String id);

        /**
         * 获取已发送消息的回调
         *
         * @param device
         * @param collection
         */
        void setMessageResults(LocalDeviceEntity device, Collection<ResultsMessage> collection);
    }

    /**
     * 同步时间的回调
     */
    private static DataSendCallback synTimeCallback = new DataSendCallback() {
        // Time sync ends the session whether it succeeds or fails.
        @Override
        public void sendSuccess(byte[] receveData) {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1005, 0, "手环同步时间成功"));
            }
            disconnect();
        }

        @Override
        public void sendFailed() {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1005, -1, "手环同步时间失败"));
            }
            disconnect();
        }

        @Override
        public void sendFinished() {

        }
    };

    private static DataSendCallback batteryCallback = new DataSendCallback() {
        @Override
        public void sendSuccess(byte[] receveData) {
            // Reports the first reply byte as an unsigned value from 0 to 255 under code 1002.
            listener.onBraceletMessage(new ResultsMessage(1002, 0, "获取手环电量成功", receveData[0] & 0xff));
        }

        @Override
        public void sendFailed() {

        }

        @Override
        public void sendFinished() {

        }
    };

    /**
     * 连接后发送消息的回调
     */
    private static DataSendCallback messageCallback = new DataSendCallback() {
        @Override
        public void sendSuccess(byte[] receveData) {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1003, 0, "消息发送成功"));
            }
        }

        @Override
        public void sendFailed() {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1003, -3, "消息发送失败"));
            }
        }

        @Override
        public void sendFinished() {

        }
    };

    /**
     * 发送消息的回调
     */
    private static DataSendCallback messagesCallback = new DataSendCallback() {
        @Override
        public void sendSuccess(byte[] receveData) {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1003, 0, "消息发送成功"));
                LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Message:消息发送成功->sendSuccess");
            }
            if (timeout != null) {
                // The flag plus an interrupt wakes the watchdog at once; run swallows the
                // InterruptedException, then sees exit and returns.
                timeout.exit = true;
                timeout.interrupt();
            }
            // disconnect clears the listener, so a late timeout cannot report a second result.
            disconnect();
        }

        @Override
        public void sendFailed() {
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1003, -3, "消息发送失败"));
                LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Message:消息发送失败->sendFailed");
            }
            if (timeout != null) {
                timeout.exit = true;
                timeout.interrupt();
            }
            disconnect();
        }

        @Override
        public void sendFinished() {
            // sendFinished only logs and does not stop the timeout.
            if (listener != null) {
                LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Message:消息发送失败->sendFinished");
            }
        }
    };
    /**
     * 发送比特返回的回调
     */
    private static DataSendCallback deviceDataBack = new DataSendCallback() {
        // deviceDataBack and deviceCheckBack only log the replies as hex strings for the current
        // id.
        @Override
        public void sendSuccess(byte[] receveData) {
            LogUtils.d("sendMessageToBracelet->deviceDataBack", "Id:" + id + ",Message:" + ByteHelp.byteToHexStr(receveData));
        }

        @Override
        public void sendFailed() {
            LogUtils.d("sendMessageToBracelet->deviceDataBack", "Id:" + id + ",Message:sendFailed()");
        }

        @Override
        public void sendFinished() {

        }
    };

    private static DataSendCallback deviceCheckBack = new DataSendCallback() {
        @Override
        public void sendSuccess(byte[] receveData) {
            LogUtils.d("sendMessageToBracelet->deviceCheckBack", "Id:" + id + ",Message:" + ByteHelp.byteToHexStr(receveData));
        }

        @Override
        public void sendFailed() {
            LogUtils.d("sendMessageToBracelet->deviceCheckBack", "Id:" + id + ",Message:sendFailed()");
        }

        @Override
        public void sendFinished() {

        }
    };

    /**
     * 消息发送超时的线程
     */
    private static class MessageTimeout extends Thread {

        /**
         * volatile so that a write from a callback thread is seen by the polling loop.
         */
        public volatile boolean exit = false;

        @Override
        public void run() {
            // Sixty checks 500 ms apart give a 30-second limit.
            for (int i = 0; i < 60; i++) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (exit)
                    return;
            }

            // If disconnect has already cleared the listener, nothing is reported and no second
            // disconnect runs.
            if (listener != null) {
                listener.onBraceletMessage(new ResultsMessage(1003, -4, "消息发送失败-超时"));
                LogUtils.d("sendMessageToBracelet", "Id:" + id + ",Message:消息发送失败-超时");
                disconnect();
            }
        }
    }

    public static interface MessageCallback extends DataSendCallback {
        void setMessage(int id, String message);
    }

}
