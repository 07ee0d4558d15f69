package com.welrono.remotedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import com.welrono.host.ShadowNativeBridge;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();

  @After public void end() { controller.pause(); ShadowNativeBridge.reset(); }

  private void await(BooleanSupplier condition) throws InterruptedException {
    for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertTrue(status(), condition.getAsBoolean());
  }

  private View child(int index) { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewGroup
    ? ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index) : null; }

  private String status() { return ((TextView) child(0)).getText().toString(); }

  @Test public void showsEngineStateAndThisDevice() throws Exception {
    await(() -> status().contains("Mode: idle"));
    assertTrue(status().contains("This device: " + ShadowNativeBridge.deviceId()));
  }

  @Test public void connectWithoutIdShowsNoticeAndSendsNothing() throws Exception {
    ((Button) child(4)).performClick();
    assertEquals("Enter the id of the device to connect to", ShadowToast.getTextOfLatestToast());
    await(() -> status().contains("Mode: idle"));
  }

  @Test public void connectedDeviceFramesAndClipboardArrive() throws Exception {
    ShadowNativeBridge.remoteOnline("android:remote42");
    await(() -> status().contains("Mode: idle"));
    ((EditText) child(3)).setText("android:remote42");
    ((Button) child(4)).performClick();
    await(() -> status().contains("Mode: controller"));
    ShadowNativeBridge.remoteShows(1, 1, new byte[] { 10, 20, 30, 0 });
    ImageView screen = (ImageView) child(5);
    await(() -> screen.getDrawable() instanceof BitmapDrawable);
    assertEquals(0xff0a141e, ((BitmapDrawable) screen.getDrawable()).getBitmap().getPixel(0, 0));
    ShadowNativeBridge.remoteClipboard("copied text");
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    await(() -> clipboard.hasPrimaryClip());
    assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void misfitCommandFailsWithEngineMessage() throws Exception {
    await(() -> status().contains("Mode: idle"));
    Engine.command("action", "approve", "session", "nobody");
    await(() -> status().contains("Status: No sharing request for session nobody"));
  }
}
