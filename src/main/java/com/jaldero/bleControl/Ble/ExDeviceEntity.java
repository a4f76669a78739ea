/*
 * Holds one scanned Bluetooth LE device (name, address, signal strength and raw advertisement)
 * plus, when the advertisement carries a recognised payload, a parsed HealthyData. The
 * four-argument constructor stores the raw bytes, keeps a hex string copy in data, then hands the
 * bytes to setHealthy(byte[]). That method looks for the marker pair 0xFF 0xB8 at one of three
 * offsets and builds HealthyData from the bytes after it. Equality and hashing use only the
 * address, so repeat sightings of one device match each other.
 */
package com.jaldero.bleControl.Ble;

import android.util.Log;

import com.cysafen.bleControl.Utils.ByteHelp;
import com.jaldero.bleControl.Entity.HealthyData;

import java.io.Serializable;

public class ExDeviceEntity implements Serializable {
    /**
     * 设备的名字
     */
    protected String mName;
    /**
     * 设备的mac地址
     */
    protected String mAddress;
    /**
     * 设备的信号强度
     */
    protected int rssi;
    /**
     * 设备广播的数据
     */
    protected byte[] mScanRecord;
    /**
     * 广播数据的十六进制字符串
     */
    protected String data;
    /**
     * 对数据进行解析后返回的健康数据
     */
    protected HealthyData healthy = null;
    private static final long serialVersionUID = 6349262396991397672L;

    public ExDeviceEntity() {
        this.mName = "";
    }

    public ExDeviceEntity(String name, String address, int rssi, byte[] scanRecord) {
        mName = name;
        mAddress = address;
        this.rssi = rssi;
        mScanRecord = scanRecord;
        // data must be filled before setHealthy runs, because setHealthy logs it when the first
        // marker matches.
        data = ByteHelp.byteToHexStr(scanRecord);
        Log.d("zgc2", "mAddress" + mAddress);
        setHealthy(scanRecord);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null) {
            if (this == o) {
                equal = true;
            } else if (o instanceof ExDeviceEntity) {
                ExDeviceEntity device = (ExDeviceEntity) o;
                // mAddress must be non-null here; two entities with the same address are equal
                // even when name, rssi or data differ.
                equal = this.mAddress.equals(device.getAddress());
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal entities always share a
        // hash; a null address hashes to 0.
        return mAddress == null ? 0 : mAddress.hashCode();
    }

    public void setHealthy(byte[] scanRecord) {
        // Requiring 31 bytes keeps every index read below (3 to 11) in range. The offsets are
        // tried in the order 8, 10, 4 and the first match wins.
        if (scanRecord != null && scanRecord.length >= 31) {
            if ((scanRecord[8] == -1) && (scanRecord[9] == -72)) {
                Log.d("zgc2", "data" + data);
                Log.d("zgc2", "mName" + mName);
                // The byte before the marker is read as a signed length, e.g. 0x16 gives 22; it is
                // passed with the marker offset to ByteHelp.interceptByte.
                int len = scanRecord[7];
                Log.d("zgc2", "length   " + len);
                byte[] intercepted = ByteHelp.interceptByte(scanRecord, 8, len);
                String str = ByteHelp.byteToHexStr(intercepted);
                Log.d("Bytename", "str   " + str);
                healthy = new HealthyData(false, ByteHelp.interceptByte(scanRecord, 8, len));
            } else if ((scanRecord[10] == -1) && (scanRecord[11] == -72)) {
                int len = scanRecord[9];
                // Offsets 8 and 10 build HealthyData with connectionStatus false; only the
                // offset-4 branch below passes true.
                healthy = new HealthyData(false, ByteHelp.interceptByte(scanRecord, 10, len));
            } else if ((scanRecord[4] == -1) && (scanRecord[5] == -72)) {
                int len = scanRecord[3];
                healthy = new HealthyData(true, ByteHelp.interceptByte(scanRecord, 4, len));

            }
        }
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String add) {
        mAddress = add;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public void setScanRecord(byte[] mScanRecord) {
        this.mScanRecord = mScanRecord;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public HealthyData getHealthy() {
        return healthy;
    }

    /**
     * Overloads setHealthy(byte[]); a bare setHealthy(null) call does not compile because both
     * overloads accept null, so cast the argument.
     */
    public void setHealthy(HealthyData healthy) {
        this.healthy = healthy;
    }

    @Override
    public String toString() {
        return "BlDevice{" + "Name=" + mName + ", mac=" + mAddress + ", rssi=" + rssi
                + ", data=" + data
                + '}';
    }
}
