/*
 * Stand-in for the system's accessibility connection, which Robolectric lacks: findFocus(FOCUS_INPUT)
 * answers with the text field that has the focus on screen, and actions on that node go to the field.
 */
package com.welrono.host;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

@Implements(AccessibilityNodeInfo.class)
public final class ShadowInputFocus extends ShadowAccessibilityNodeInfo {
  @Implementation protected AccessibilityNodeInfo findFocus(int focus) {
    for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
      View field = window.findFocus();
      if (focus != AccessibilityNodeInfo.FOCUS_INPUT || !(field instanceof TextView) || !field.onCheckIsTextEditor()) continue;
      AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(field);
      node.setText(((TextView) field).getText());
      Shadow.<ShadowAccessibilityNodeInfo>extract(node).setOnPerformActionListener(field::performAccessibilityAction);
      return node;
    }
    return null;
  }
}
