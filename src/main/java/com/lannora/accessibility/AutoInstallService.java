package com.lannora.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Presses the system installer's buttons (install, next, replace, OK, done) so an install runs unattended.
 */
public class AutoInstallService extends AccessibilityService {

    private static final int[] LABELS = {
            R.string.auto_service_install,
            R.string.auto_service_next,
            R.string.auto_service_exchange,
            R.string.auto_service_ensure,
            R.string.auto_service_complete
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            pressButtons(root);
        }
    }

    private void pressButtons(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        if (text != null && node.isEnabled() && "android.widget.Button".equals(String.valueOf(node.getClassName()))) {
            for (int label : LABELS) {
                if (getString(label).equals(text.toString().trim())) {
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    break;
                }
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                pressButtons(child);
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
