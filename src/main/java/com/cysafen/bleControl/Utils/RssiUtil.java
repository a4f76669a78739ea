/*
 * Estimates distance from RSSI as 10^((|rssi| − 60) / 15), for example −75 gives 10^1 = 10.
 */
package com.cysafen.bleControl.Utils;

/**
 * @Title: RssiUtil
 * @Description: 取得当前位置与蓝牙发射机之间的距离
 */
public class RssiUtil {

    private static final double n_Value = 1.5 ; //介质传播因子
    private static final double A_Value = 60;

    public static double getDistance(Integer rssi) {
        if (rssi == null) return -1;
        int iRssi = Math.abs(rssi);
        double power = (iRssi - A_Value) / (10 * n_Value);
        return Math.pow(10, power);
    }
}
