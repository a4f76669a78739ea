/*
 * Serializable holder for one scanned BLE device: its name, MAC address, signal strength, raw scan
 * record with hex text, and optional HealthyData parsed from the record. The four-argument
 * constructor derives the hex text and runs the parse; after that, each setter changes only its
 * own field. Equality and hashing use only the address, so hash sets and maps keep one entry per
 * device.
 */
package com.cysafen.bleControl.Ble;

import com.cysafen.bleControl.Entity.HealthyData;
import com.cysafen.bleControl.Utils.ByteHelp;

import java.io.Serializable;

/**
 * 主要功能是：设备一些信息的载体
 */
public class LocalDeviceEntity implements Serializable {

    private static final long serialVersionUID = 6349262396991397672L;
    protected int rssi;
    protected String mName = "";
    protected String mAddress;
    protected byte[] mScanRecord;
    /**
     * Set from the scan record only by the four-argument constructor; setScanRecord leaves this
     * text and healthy unchanged.
     */
    protected String data;
    /**
     * Stays null unless a marker in the scan record matches and its length passes fitsIn.
     */
    protected HealthyData healthy = null;

    public LocalDeviceEntity() {
    }

    public LocalDeviceEntity(String name, String mac, int rssi, byte[] scanRecord) {

        this.mName = name;
        this.mAddress = mac;
        this.rssi = rssi;
        this.mScanRecord = scanRecord;
        this.data = ByteHelp.byteToHexStr(scanRecord);
        setHealthy(scanRecord);
    }


    /**
     * Name, RSSI and scan data play no part here; this instance's address must be non-null when it
     * is compared with a different entity.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null) {
            if (this == obj) {
                equal = true;
            } else if (obj instanceof LocalDeviceEntity) {
                LocalDeviceEntity other = (LocalDeviceEntity) obj;
                equal = mAddress.equals(other.getAddress());
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the address alone; a null address hashes to 0.
        return mAddress == null ? 0 : mAddress.hashCode();
    }

    /**
     * Markers are checked at offsets 8, 10 and 4, in that order, and the first one found is the
     * only one tried. If none matches, or its length fails, healthy keeps its previous value. For
     * example, with byts[8]=-1, byts[9]=-72 and byts[7]=22 in 31 bytes, fitsIn(8, 22) holds
     * because 22 <= 23, so index 8 and length 22 go to interceptByte.
     */
    public void setHealthy(byte[] byts) {

        // Arrays shorter than 31 bytes are ignored, which also keeps every index read below in
        // range.
        if (byts != null && byts.length >= 31) {
            if (byts[8] == -1 && byts[9] == -72) {
                // The length is a signed byte, so values above 127 come out negative and fitsIn
                // rejects them, as it does lengths below 20.
                int length = byts[7];
                if (fitsIn(byts, 8, length)) {
                    healthy = new HealthyData(false, ByteHelp.interceptByte(byts, 8, length));
                }
            } else if (byts[10] == -1 && byts[11] == -72) {
                int length = byts[9];
                if (fitsIn(byts, 10, length)) {
                    healthy = new HealthyData(false, ByteHelp.interceptByte(byts, 10, length));
                }
            } else if (byts[4] == -1 && byts[5] == -72) {
                // The length comes from byts[3], and only this branch passes true to HealthyData.
                if (fitsIn(byts, 4, byts[3])) {
                    healthy = new HealthyData(true, ByteHelp.interceptByte(byts, 4, byts[3]));
                }
            }
        }
    }

    /**
     * HealthyData needs at least 20 bytes: a 31-byte array with start 8 allows lengths 20 to 23.
     */
    private static boolean fitsIn(byte[] byts, int start, int length) {
        return length >= 20 && length <= byts.length - start;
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
        this.mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.mScanRecord = scanRecord;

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
     * Because of the byte[] overload, a literal null argument is ambiguous and needs a cast.
     */
    public void setHealthy(HealthyData healthy) {
        this.healthy = healthy;
    }


    @Override
    public String toString() {
        // The output leaves out the raw scan record and healthy.
        return "BlDevice{" +
                "Name=" + mName +
                ", mac=" + mAddress +
                ", rssi=" + rssi +
                ", data=" + data +
                '}';
    }
}
