/*
 * Callback interface with one no-argument method for receiving offline data.
 */
package com.cysafen.bleControl.Ble;

public interface IBleDataReceves {

    void onOutLineDataRecevers();

}
