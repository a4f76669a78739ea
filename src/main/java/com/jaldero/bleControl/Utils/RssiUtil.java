/*
 * Estimates distance in metres from RSSI with a log-distance model.
 */
package com.jaldero.bleControl.Utils;

public class RssiUtil {
    /**
     * rssi强度为-60时，计算出的距离为1米
     */
    private static final double A_Value = 60;
    /**
     * 传播指数
     */
    private static final double n_Value = 1.5;

    //距离=10^((|RSSI|-A)/(10*n))
    public static double getDistance(Integer rsii) {
        if (rsii == null) {
            // 未检测到
            return -1;
        }
        // The sign is dropped, e.g. -75 gives (75 - 60) / 15 = 1, so 10 m; -60 gives 1 m.
        int rssi = Math.abs(rsii);
        double power = (rssi - A_Value) / (10 * n_Value);
        return Math.pow(10, power);
    }

}
