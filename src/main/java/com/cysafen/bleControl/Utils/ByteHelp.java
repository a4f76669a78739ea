package com.cysafen.bleControl.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字节工具类
 */
public class ByteHelp {

    /**
     * Upper-case hex with no separators, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; null gives "".
     */
    public static String byteToHexStr(byte... bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * A copy of length bytes from start.
     */
    public static byte[] interceptByte(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    /**
     * Low byte first: (1, 2, 0, 0) gives 0x0201 = 513.
     */
    public static int byteLowArrayToInt(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 0xff) | (b1 & 0xff) << 8 | (b2 & 0xff) << 16 | (b3 & 0xff) << 24;
    }

    /**
     * The bracelet's clock: seconds since 1970-01-01 UTC, unsigned, low byte first. Returns epoch
     * millis.
     */
    public static long byteToTimeLong(byte b0, byte b1, byte b2, byte b3) {
        return (byteLowArrayToInt(b0, b1, b2, b3) & 0xffffffffL) * 1000L;
    }

    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
    }
}
