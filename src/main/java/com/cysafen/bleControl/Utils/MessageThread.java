/*
 * Runs an endless worker loop. Each turn takes one device and its batch of id-to-text messages
 * from MessageMap, connects to the band, sends each message in order and reports a result per
 * message to the listener. Results live in res, keyed by message id, and both the loop and
 * messagesCallback write them. The BLE layer calls that callback on success or failure, and the
 * volatile isNext flag is the handshake between callback and loop. After a batch the link stays
 * open if the next queued address is the same device; otherwise it is closed.
 */
package com.cysafen.bleControl.Utils;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.galsatec.log.LogUtils;
import com.cysafen.bleControl.Ble.BleDataForQQAndOtherRemine;
import com.cysafen.bleControl.Ble.BleForQQWeiChartFacebook;
import com.cysafen.bleControl.Ble.BleGattHelperListener;
import com.cysafen.bleControl.Ble.BluetoothLeService;
import com.cysafen.bleControl.Ble.LocalDeviceEntity;
import com.cysafen.bleControl.BleGattHelper;
import com.cysafen.bleControl.Entity.ResultsMessage;
import com.cysafen.bleControl.MessageMap;
import com.cysafen.bleControl.TxBluetoothManager;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Title: MessageThread
 * @Description: 消息发送线程
 */
public class MessageThread implements Runnable{
    /**
     * Only logs incoming bytes as hex; connection changes are ignored here.
     */
    private static BleGattHelperListener helperListener = new BleGattHelperListener() {
        @Override
        public void onDeviceStateChangeUI(LocalDeviceEntity localDeviceEntity, BluetoothGatt bluetoothGatt, String uuid, byte[] bytes) {
            if(bytes!=null){
                Log.d("MessageThread->", "BleGattHelperListener  Message:"+ByteHelp.byteToHexStr(bytes));
            }        }

        @Override
        public void onDeviceConnectedChangeUI(LocalDeviceEntity localDeviceEntity, boolean isSuccess, boolean isConnected) {

        }
    };

    private Context context;
    private TxBluetoothManager.OnBraceletMessageListener messageListener;
    private LocalDeviceEntity device;
    /**
     * The current batch, shared with initRes and resultsMessage; it is emptied after every report.
     */
    private LinkedHashMap<Integer,String> map;
    /**
     * Synchronized because both the send loop and the callback put into it; LinkedHashMap keeps
     * ids in the order they were put.
     */
    private Map<Integer,ResultsMessage> res = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean isNext = false;
    /**
     * True when the previous batch was for this same address, so the connect call is skipped and
     * the open link is reused.
     */
    private boolean nextAddress = false;
    public MessageThread(Context context, TxBluetoothManager.OnBraceletMessageListener listener) {
        this.context = context;
        this.messageListener= listener;
    }

    @Override
    public void run() {
        while (true){
            sleep(1000);
            Object[] objs = MessageMap.getFast();
            // Polls once a second; a missing or incomplete entry just waits for the next turn.
            if(objs==null||objs[0]==null||objs[1]==null){
                continue;
            }
            device = (LocalDeviceEntity) objs[0];
            map = (LinkedHashMap<Integer, String>) objs[1];
            isNext = false;
            // Distance is only logged; a null RSSI gives -1.
            Integer rssi = messageListener.getDeviceRssi(device.getAddress());
            double distance = RssiUtil.getDistance(rssi);
            LogUtils.d("MessageThread","Device:"+device.getAddress()+"->StartSendMessage,Distance="+distance);
            if(BluetoothLeService.getInstance() == null){//判断手环蓝牙服务
                // The batch is already loaded here, so every message in it gets cmd 1001 with
                // status -1.
                resultsMessage(1001,-1,"蓝牙服务没有初始化成功 不能连接设备");
                LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:蓝牙服务没有初始化成功");
                continue;
            }
            //判断手环设备连接
            if(!nextAddress){
                BluetoothLeService.getInstance().connect(device);
            }
            boolean isBleConnection = false;
            // Waits up to 20 × 400 ms = 8 s, polling so that a quick connection moves on early.
            for (int i = 0; i < 20; i++) {
                sleep(400);
                isBleConnection = BluetoothLeService.getInstance().isDeviceConnected(device);
                if(isBleConnection){
                    break;
                }
            }
            if(!isBleConnection){
                // Resetting this makes the next batch connect again instead of trusting a link
                // that failed.
                nextAddress = false;
                resultsMessage(1001,-2,"手环设备连接超时");
                LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:手环设备连接超时");
                continue;
            }
            LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:手环设备连接成功");
            //手环蓝牙服务添加回调
            BluetoothLeService.getInstance().addCallback(BleGattHelper.getInstance(context, helperListener));
            BleDataForQQAndOtherRemine.getIntance().setCallbackListener(messagesCallback);
            //打开消息提醒
            sleep(400);
            BleForQQWeiChartFacebook.getInstance().openRemind((byte) 10, (byte) 1);
            LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:openRemind()");
            // Puts a placeholder for each id, so the callback's res.get(id) check passes only for
            // messages in this batch.
            initRes();
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                sleep(500);
                Integer key = entry.getKey();
                if(key!=null){
                    String value = entry.getValue();
                    byte[] messageBytes = messageBytes(key, value);
                    // Null means messageBytes already stored a -1 or -2 result, so nothing is
                    // sent.
                    if(messageBytes!=null){
                        // Must come before sending: it sets the id the callback will record and
                        // resets isNext.
                        messagesCallback.setMessage(key, value);
                        BleDataForQQAndOtherRemine.getIntance().sendMessageToDevice((byte) 2, messageBytes);
                        LogUtils.d("MessageThread","Device:"+device.getAddress()+",sendMessageToDevice:Id->"+key+","+value);
                        // Waits up to 50 × 200 ms = 10 s for the callback to set isNext; otherwise
                        // the entry is overwritten with status -4.
                        for (int i = 0; i < 50; i++) {
                            sleep(200);
                            if(isNext){
                                break;
                            }
                        }
                        if(!isNext){
                            res.put(key, new ResultsMessage(1003,-4,"消息发送失败-超时",key,value));
                            LogUtils.d("MessageThread","Id:"+key+",Message:消息发送失败-超时");
                        }
                    }
                }
            }
            // The next queued address is compared with this one, ignoring case, to decide whether
            // to keep the connection.
            String address = MessageMap.nextAddress();
            Log.d("MessageThread","Next="+address);
            nextAddress = false;
            if(address.equalsIgnoreCase(device.getAddress())){
                nextAddress = true;
            }
            Log.d("MessageThread","nextAddress=" + nextAddress);
            if(!nextAddress){
                BluetoothLeService.getInstance().disconnect();
                LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:disconnect()");
                sleep(2000);
            }
            // cmd 0 skips the overwrite, so the listener gets the statuses gathered during the
            // batch.
            resultsMessage(0,0,"");
        }

    }
    private byte[] messageBytes(int key,String value){
        byte[] message = null;
        try {
            message = value.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 144 UTF-8 bytes is the limit. Example: 48 three-byte Chinese characters fit at 144
        // bytes, while 49 take 147 and are rejected.
        if(message==null||message.length>144){
            if(message==null){
                LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:转码失败->"+key+","+value);
                res.put(key, new ResultsMessage(1003,-1,"消息使用utf-8字符集转码失败",key,value));
                message = null;
            }else if(message.length>144){
                LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:消息超过最大字节->"+key+","+value);
                res.put(key, new ResultsMessage(1003,-2,"消息超过最大字节",key,value));
                message = null;
            }
        }
        return message;
    }
    private void initRes(){
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            res.put(entry.getKey(), new ResultsMessage(entry.getKey(),entry.getValue()));
        }
    }
    /**
     * A nonzero cmd with a nonzero state overwrites every message's result with the same error.
     * The results then go to the listener, and both map and res are cleared.
     */
    private void resultsMessage(int cmd,int state,String msg){
        //返回其他异常结果
        if (cmd!=0&&state!=0){
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                res.put(entry.getKey(), new ResultsMessage(cmd,state,msg,entry.getKey(),entry.getValue()));
            }
        }
        messageListener.setMessageResults(device,res.values());
        map.clear();
        res.clear();
    }
    /**
     * An interruption is only printed, and the caller carries on as if the wait had finished.
     */
    private void sleep(int time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Tracks the message now in flight; a single instance serves every message the thread sends.
     */
    private TxBluetoothManager.MessageCallback messagesCallback = new TxBluetoothManager.MessageCallback() {
        private int id;
        private String message;
        @Override
        public void setMessage(int id, String message) {
            //发送消息前调用
            this.id = id;
            this.message = message;
            isNext = false;
        }

        @Override
        public void sendSuccess(byte[] data) {
            // Callbacks for ids not in res are ignored, such as one arriving after the batch was
            // reported and cleared.
            if(res.get(id)!=null){
                res.put(id, new ResultsMessage(1003,0,"消息发送成功",id,message));
                LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:消息发送成功->"+id+","+message);
                isNext = true;
            }
        }

        @Override
        public void sendFailed() {
            // A failure reported after success for the same message is ignored, because isNext is
            // already true.
            if(!isNext){
                if(res.get(id)!=null){
                    res.put(id,new ResultsMessage(1003,-3,"消息发送失败",id,message));
                    LogUtils.d("MessageThread","Device:"+device.getAddress()+",Message:消息发送失败->"+id+","+message);
                    isNext = true;
                }
            }
        }

        @Override
        public void sendFinished() {

        }
    };

}
