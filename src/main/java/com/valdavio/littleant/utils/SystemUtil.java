/*
 * Compares the process uid with Process.SYSTEM_UID, and any other uid gives false.
 */
package com.valdavio.littleant.utils;

import android.os.Process;

public class SystemUtil {

    /**
     * True when the app runs as the system user (android:sharedUserId "android.uid.system"), as
     * a box's system build does.
     */
    public static boolean isSystemMode() {
        return Process.myUid() == Process.SYSTEM_UID;
    }
}
