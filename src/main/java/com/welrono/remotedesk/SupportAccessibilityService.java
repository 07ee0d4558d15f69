/*
 * Carries a controlling session's input into this device while it shares its screen. Pointer
 * events (x and y as fractions of the screen) become dispatched gesture strokes that continue
 * while the pointer is down; key events (HID usage and shift) are typed into the focused field.
 * Input is taken only while Engine allows touch and only from Engine's controlled session.
 */
package com.welrono.remotedesk;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

public final class SupportAccessibilityService extends AccessibilityService {
  private static volatile SupportAccessibilityService instance;
  /**
   * The stroke of a pointer that is still down, and where it last was; all used on the main thread.
   */
  private static GestureDescription.StrokeDescription stroke;
  private static float lastX, lastY;

  @Override protected void onServiceConnected() { instance = this; }
  @Override public boolean onUnbind(Intent intent) { instance = null; stroke = null; return super.onUnbind(intent); }
  @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
  @Override public void onInterrupt() { releaseGesture(); }

  static boolean available() { return instance != null; }

  static void releaseGesture() {
    if (stroke != null) move(lastX, lastY, false);
  }

  static void input(JSONObject event) {
    SupportAccessibilityService service = instance;
    if (service == null || !Engine.touchAllowed
      || !Engine.controlledSession.equals(event.optString("session"))) return;
    if ("pointer".equals(event.optString("kind"))) {
      DisplayMetrics metrics = new DisplayMetrics();
      service.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
      float x = (float) event.optDouble("x") * metrics.widthPixels;
      float y = (float) event.optDouble("y") * metrics.heightPixels;
      String phase = event.optString("phase");
      if ("down".equals(phase)) {
        Path path = new Path();
        path.moveTo(x, y);
        lastX = x; lastY = y;
        stroke = new GestureDescription.StrokeDescription(path, 0, 1, true);
        dispatch(service);
      } else if (stroke != null && ("move".equals(phase) || "up".equals(phase))) {
        move(x, y, "move".equals(phase));
      }
    } else if ("key".equals(event.optString("kind"))) {
      String text = HidKeys.character(event.optInt("key", -1), event.optBoolean("shift"));
      AccessibilityNodeInfo root = service.getRootInActiveWindow();
      AccessibilityNodeInfo field = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
      if (text == null || field == null) return;
      CharSequence current = field.getText();
      Bundle arguments = new Bundle();
      arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
        (current == null ? "" : current.toString()) + text);
      field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }
  }

  private static void move(float x, float y, boolean continues) {
    SupportAccessibilityService service = instance;
    Path path = new Path();
    path.moveTo(lastX, lastY);
    path.lineTo(x, y);
    lastX = x; lastY = y;
    stroke = stroke.continueStroke(path, 0, 1, continues);
    if (service != null) dispatch(service);
    if (!continues) stroke = null;
  }

  private static void dispatch(SupportAccessibilityService service) {
    service.dispatchGesture(new GestureDescription.Builder().addStroke(stroke).build(), null, null);
  }
}
