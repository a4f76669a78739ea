/*
 * Declared in order from INIT to RUNNED_FAIL, so ordinal() gives 0 to 4.
 */
package com.cysafen.bleControl.Ble;

/**
 * 主要功能是：每一个可能的状态是
 * 初始、等待、执行中、执行失败、执行成功
 */
public enum OperateState {

    INIT,
    PENDING,
    RUNNING,
    RUNNED_SUCCESS,
    RUNNED_FAIL

}
