package com.cysafen.bleControl.Ble;

import android.content.Context;

/**
 * Base of the bracelet commands. A command goes out as one frame on the vendor write
 * characteristic: command byte, payload length (low byte), payload, then the XOR of all bytes
 * before it. The write's outcome goes to the command's DataSendCallback.
 */
public abstract class BleBaseDataManage {

    /** The command whose write or read is under way. */
    private static volatile BleBaseDataManage pending;
    /** The command that wrote last: the bracelet's replies go to it. */
    private static volatile BleBaseDataManage last;

    protected DataSendCallback callback;

    public void setCallbackListener(DataSendCallback callback) {
        this.callback = callback;
    }

    protected void sendToDevice(byte command, byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = command;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        BleBaseDataManage previous = begin();
        last = this;
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service == null || !service.writeCommand(frame)) {
            notStarted(previous);
        }
    }

    /** Marks this command as the one under way; returns the one it replaces. */
    protected BleBaseDataManage begin() {
        BleBaseDataManage previous = pending;
        pending = this;
        return previous;
    }

    protected void notStarted(BleBaseDataManage previous) {
        pending = previous;
        if (callback != null) {
            callback.sendFailed();
        }
    }

    public static void onResult(byte[] value, boolean success) {
        BleBaseDataManage command = pending;
        pending = null;
        if (command != null && command.callback != null) {
            if (success) {
                command.callback.sendSuccess(value);
            } else {
                command.callback.sendFailed();
            }
        }
    }

    public static void onDeviceData(Context context, byte[] data) {
        BleBaseDataManage command = last;
        if (command != null) {
            command.dealOutLineMovementData(context, data, data.length);
        }
    }

    /** A reply frame from the bracelet. */
    public void dealOutLineMovementData(Context mContext, byte[] data, int dataLength) {
    }
}
