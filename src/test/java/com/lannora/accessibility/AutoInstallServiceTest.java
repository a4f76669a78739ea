/*
 * Checks that AutoInstallService clicks the install button of the installer window and nothing
 * else. The test builds a node tree holding a cancel button and an enabled install button, makes
 * it the service's active-window root, then delivers one window-state-changed event. Afterwards
 * the install node must have received exactly one click and the cancel node no action.
 */
package com.lannora.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoInstallServiceTest {

    /**
     * A plain enabled Button node with the given label. Obtained from the pool, so each call
     * returns a new node.
     */
    private static AccessibilityNodeInfo button(String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName("android.widget.Button");
        node.setText(text);
        node.setEnabled(true);
        return node;
    }

    @Test
    public void pressesInstallButtonInInstallerWindow() {
        AutoInstallService service = Robolectric.setupService(AutoInstallService.class);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo cancel = button("取消");
        // The label is read from the app's own string resource, so the test follows any change to
        // that text.
        AccessibilityNodeInfo install = button(service.getString(R.string.auto_service_install));
        shadowOf(root).addChild(cancel);
        shadowOf(root).addChild(install);
        shadowOf(service).setRootInActiveWindow(root);

        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));

        // A singleton list: one click, no other action such as focus or a second click.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK),
                shadowOf(install).getPerformedActions());
        assertTrue(shadowOf(cancel).getPerformedActions().isEmpty());
    }
}
