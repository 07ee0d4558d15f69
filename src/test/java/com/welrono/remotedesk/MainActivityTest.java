package com.welrono.remotedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import com.welrono.host.ShadowMediaProjection;
import com.welrono.host.ShadowNativeBridge;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  private SupportAccessibilityService accessibility;
  private ServiceController<CaptureService> capture;

  /** Runs what Engine posted, so its once-queued flags are clear for the next test's main looper. */
  @After public void end() throws InterruptedException {
    controller.pause();
    ShadowNativeBridge.reset();
    if (accessibility != null) accessibility.onUnbind(null);
    if (CaptureService.active) capture.destroy();
    Thread.sleep(20);
    ShadowLooper.idleMainLooper();
  }

  private void await(BooleanSupplier condition) throws InterruptedException {
    for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertTrue(status(), condition.getAsBoolean());
  }

  private View child(int index) {
    return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
  }

  private String status() { return ((TextView) child(0)).getText().toString(); }

  @Test public void showsEngineStateAndThisDevice() throws Exception {
    await(() -> status().contains("Mode: idle"));
    assertTrue(status().contains("This device: " + ShadowNativeBridge.deviceId()));
  }

  private Intent askAndShare() throws Exception {
    ShadowNativeBridge.remoteAsksToView("session-remote");
    await(() -> child(1).getVisibility() == View.VISIBLE);
    ((Button) ((ViewGroup) child(1)).getChildAt(2)).performClick();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, consent.requestCode);
    return consent.intent;
  }

  /** The remote asks, the user shares (allowing touch or not) and consents; the system starts the service. */
  private void share(boolean touch) throws Exception {
    Intent asked = askAndShare();
    ((CheckBox) ((ViewGroup) child(1)).getChildAt(0)).setChecked(touch);
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, ShadowMediaProjection.consent());
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals("session-remote", started.getStringExtra("session"));
    assertEquals(touch, started.getBooleanExtra("touch", !touch));
    capture = Robolectric.buildService(CaptureService.class, started).create().startCommand(0, 1);
  }

  @Test public void consentedShareCapturesTheScreenForTheRemoteUntilStopped() throws Exception {
    child(0).setBackgroundColor(0xff336699);
    share(false);
    await(() -> ShadowNativeBridge.remoteSees() != null);
    ByteBuffer frame = ByteBuffer.wrap(ShadowNativeBridge.remoteSees()).order(ByteOrder.LITTLE_ENDIAN);
    int[] at = new int[2];
    child(0).getLocationOnScreen(at);
    int pixel = 12 + ((at[1] + 1) * frame.getInt(0) + at[0] + 1) * 4;
    assertEquals(0x336699ff, Integer.reverseBytes(frame.getInt(pixel)));
    await(() -> child(2).getVisibility() == View.VISIBLE && status().contains("Mode: host"));
    ((Button) child(2)).performClick();
    assertEquals(CaptureService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    capture.destroy();
    await(() -> status().contains("Mode: idle") && child(2).getVisibility() == View.GONE);
  }

  /** The accessibility service is connected, the screen shared and the device-id field focused. */
  private void sharedWithAccessibility(boolean touch) throws Exception {
    accessibility = Robolectric.setupService(SupportAccessibilityService.class);
    accessibility.onServiceConnected();
    share(touch);
    await(() -> status().contains("Mode: host"));
    child(3).requestFocus();
    shadowOf(accessibility).setRootInActiveWindow(AccessibilityNodeInfo.obtain(activity.getWindow().getDecorView()));
  }

  private void remoteInput(String json) throws Exception { ShadowNativeBridge.remoteInput(new JSONObject(json)); }

  @Test public void remoteControlTouchesAndTypesWhileTouchIsAllowed() throws Exception {
    sharedWithAccessibility(true);
    assertTrue(Engine.touchAllowed);
    remoteInput("{kind:pointer,phase:down,x:0.5,y:0.25}");
    remoteInput("{kind:pointer,phase:move,x:0.25,y:0.5}");
    remoteInput("{kind:pointer,phase:up,x:0.25,y:0.5}");
    remoteInput("{kind:key,key:4,shift:true}");
    List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(accessibility).getGesturesDispatched();
    await(() -> gestures.size() == 3 && "A".equals(((EditText) child(3)).getText().toString()));
    ShadowPath.Point down = shadowOf(gestures.get(0).description().getStroke(0).getPath()).getPoints().get(0);
    assertEquals(new ShadowPath.Point(160, 117.5f, ShadowPath.Point.Type.MOVE_TO), down);
    List<ShadowPath.Point> up = shadowOf(gestures.get(2).description().getStroke(0).getPath()).getPoints();
    assertEquals(new ShadowPath.Point(80, 235, ShadowPath.Point.Type.LINE_TO), up.get(1));
    assertFalse(gestures.get(2).description().getStroke(0).willContinue());
  }

  @Test public void remoteInputDoesNothingWhileTouchIsNotAllowed() throws Exception {
    sharedWithAccessibility(false);
    remoteInput("{kind:pointer,phase:down,x:0.5,y:0.25}");
    remoteInput("{kind:key,key:4,shift:true}");
    ShadowNativeBridge.remoteEnds();
    await(() -> shadowOf(activity.getApplication()).getNextStoppedService() != null);
    assertTrue(shadowOf(accessibility).getGesturesDispatched().isEmpty());
    assertEquals("", ((EditText) child(3)).getText().toString());
  }

  @Test public void refusedShareRejectsTheSession() throws Exception {
    shadowOf(activity).receiveResult(askAndShare(), Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    await(() -> status().contains("Mode: idle") && child(1).getVisibility() == View.GONE);
  }

  @Test public void connectWithoutIdShowsNoticeAndSendsNothing() throws Exception {
    ((Button) child(4)).performClick();
    assertEquals("Enter the id of the device to connect to", ShadowToast.getTextOfLatestToast());
    await(() -> status().contains("Mode: idle"));
  }

  @Test public void connectedDeviceShowsFramesTakesInputAndSendsClipboard() throws Exception {
    ShadowNativeBridge.remoteOnline("android:remote42");
    await(() -> status().contains("Mode: idle"));
    ((EditText) child(3)).setText("android:remote42");
    ((Button) child(4)).performClick();
    await(() -> status().contains("Mode: controller"));
    ShadowNativeBridge.remoteShows(1, 1, new byte[] { 10, 20, 30, 0 });
    ImageView screen = (ImageView) child(5);
    await(() -> screen.getDrawable() instanceof BitmapDrawable);
    assertEquals(0xff0a141e, ((BitmapDrawable) screen.getDrawable()).getBitmap().getPixel(0, 0));
    screen.layout(0, 0, 100, 50);
    screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 40, 0));
    activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    List<JSONObject> sent = ShadowNativeBridge.remoteReceived();
    assertEquals("[0.25, 0.8, 4, false]", List.of(sent.get(0).getDouble("x"), sent.get(0).getDouble("y"),
      sent.get(1).getInt("key"), sent.get(1).getBoolean("shift")).toString());
    ShadowNativeBridge.remoteClipboard("copied text");
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    await(() -> clipboard.hasPrimaryClip());
    assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void misfitCommandFailsWithEngineMessage() throws Exception {
    await(() -> status().contains("Mode: idle"));
    Engine.command("action", "approve", "session", "nobody");
    await(() -> "No sharing request for session nobody".equals(ShadowToast.getTextOfLatestToast()));
  }
}
