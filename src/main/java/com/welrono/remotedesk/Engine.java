/*
 * Holds process-wide state linking the native engine, the capture service and the UI. start
 * creates a worker thread that initializes NativeBridge and then calls tick every 40 ms. Each tick
 * parses the polled JSON into snapshot, derives touch permission, dispatches stop, input and
 * clipboard events, and posts state and decoded frames to the listener on the main thread.
 * Outgoing commands are JSON objects built by object and sent through send; notice shows a toast
 * when the app is in the foreground and writes a status into the snapshot. start must run first,
 * because it sets context and worker.
 */
package com.welrono.remotedesk;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Engine {
  /**
   * Every call to these callbacks is posted to the main thread.
   */
  interface Listener { void state(JSONObject view); void frame(Bitmap frame); void clipboard(String text); }
  static volatile Listener listener;
  static volatile boolean foreground;
  /**
   * Always replaced with a new object rather than edited in place, so a reader on another thread
   * sees one whole state.
   */
  static volatile JSONObject snapshot = new JSONObject();
  static volatile String controlledSession = "";
  static volatile boolean touchAllowed;
  /**
   * True only when NativeBridge.start returned true; until then send refuses every command.
   */
  private static volatile boolean initialized;
  static final Handler main = new Handler(Looper.getMainLooper());
  static final ExecutorService io = Executors.newSingleThreadExecutor();
  private static Handler worker;
  /**
   * Ensures at most one pending state post and at most one pending frame on the main thread, so a
   * slow UI drops updates instead of queueing them.
   */
  private static final AtomicBoolean updateQueued = new AtomicBoolean();
  private static final AtomicBoolean frameQueued = new AtomicBoolean();
  static Application context;

  static void start(Application application) {
    context = application;
    HandlerThread handlerThread = new HandlerThread("mca-native-events");
    handlerThread.start();
    worker = new Handler(handlerThread.getLooper());
    worker.post(() -> {
      try {
        String id = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
        // A missing or very short ANDROID_ID counts as initialization failure.
        if (id == null || id.length() < 8) throw new IllegalStateException("Android device identity is unavailable");
        initialized = NativeBridge.start(context.getFilesDir().getAbsolutePath(),
          BuildConfig.SIGNALING_ORIGIN, "android:" + id);
        // Replays foreground state recorded before initialization, since foreground() only sends a
        // command once initialized.
        NativeBridge.command(object("action", "foreground", "enabled", foreground).toString());
        tick();
      } catch (Throwable failure) {
        notice("Cannot initialize MCA remoteDesk. Reinstall the complete APK.");
      }
    });
  }

  /**
   * Takes alternating keys and values, for example object("action", "approve", "session", s) gives
   * {"action":"approve","session":s}. A non-string key throws ClassCastException and an odd count
   * throws ArrayIndexOutOfBoundsException.
   */
  static JSONObject object(Object... values) {
    JSONObject value = new JSONObject();
    try { for (int index = 0; index < values.length; index += 2) value.put((String) values[index], values[index + 1]); }
    catch (JSONException error) { throw new IllegalArgumentException(error); }
    return value;
  }

  static void command(Object... values) { send(object(values)); }

  static void send(JSONObject value) {
    if (!initialized) { notice("The application is still starting"); return; }
    try { NativeBridge.command(value.toString()); }
    catch (RuntimeException failure) {
      // If the engine refuses the projection start or the approval, the capture service is stopped
      // on the main thread so the screen is not shared.
      if ("projection_started".equals(value.optString("action"))
        || "approve".equals(value.optString("action")))
        main.post(() -> context.stopService(new Intent(context, CaptureService.class)));
      notice(failure.getMessage() == null ? "Operation unavailable" : failure.getMessage());
    }
  }

  static void foreground(boolean visible) {
    foreground = visible;
    if (initialized) command("action", "foreground", "enabled", visible);
  }

  /**
   * Touch is cleared before the service stops, and disconnect is sent even if nothing was sharing.
   */
  static void stopSharing() {
    touchAllowed = false;
    controlledSession = "";
    SupportAccessibilityService.releaseGesture();
    context.stopService(new Intent(context, CaptureService.class));
    command("action", "disconnect");
  }

  static void notice(String message) {
    main.post(() -> {
      if (foreground) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      try {
        // Copying through toString keeps the published snapshot unchanged while the status is
        // added.
        JSONObject updated = new JSONObject(snapshot.toString());
        updated.put("status", message);
        snapshot = updated;
        if (listener != null) listener.state(updated);
      } catch (JSONException ignored) { }
    });
  }

  /**
   * Runs on the worker thread and reschedules itself at the end, even after a failure.
   */
  private static void tick() {
    try {
      JSONObject state = new JSONObject(NativeBridge.poll());
      snapshot = state;
      if (CaptureService.active) {
        if (CaptureService.owner.equals(state.optString("projectionRequest"))) {
          CaptureService.nativeObserved = true;
        } else if (CaptureService.nativeObserved) {
          String stale = CaptureService.owner;
          main.post(() -> {
            if (stale.equals(CaptureService.owner))
              context.stopService(new Intent(context, CaptureService.class));
          });
        }
      }
      JSONObject permission = state.optJSONObject("permissions");
      String sessionId = state.optString("sessionId", "");
      // viewOnly defaults to true when missing, so touch needs host mode, active capture, viewOnly
      // explicitly false and mouse true.
      touchAllowed = CaptureService.active && "host".equals(state.optString("mode"))
        && permission != null && !permission.optBoolean("viewOnly", true)
        && permission.optBoolean("mouse");
      controlledSession = touchAllowed ? sessionId : "";
      JSONArray events = state.optJSONArray("events");
      if (events != null) {
        for (int index = 0; index < events.length(); index += 1) {
          JSONObject event = events.getJSONObject(index);
          String type = event.optString("type");
          // A stop_projection event stops capture only when its session still owns the projection;
          // input events go to the accessibility service on the main thread.
          if ("stop_projection".equals(type)) {
            String session = event.optString("session");
            main.post(() -> {
              if (session.equals(CaptureService.owner)) {
                touchAllowed = false;
                controlledSession = "";
                context.stopService(new Intent(context, CaptureService.class));
              }
            });
          } else if ("input".equals(type)) main.post(() -> SupportAccessibilityService.input(event));
          else if ("clipboard".equals(type) && foreground
            && "controller".equals(state.optString("mode"))
            && sessionId.equals(event.optString("session"))) {
            // Clipboard text is delivered only in controller mode, while foreground, for the
            // current session, and foreground is checked again on the main thread.
            String text = event.optString("text");
            main.post(() -> { if (foreground && listener != null) listener.clipboard(text); });
          }
        }
      }
      if (updateQueued.compareAndSet(false, true)) {
        main.post(() -> {
          updateQueued.set(false);
          if (listener != null) listener.state(snapshot);
        });
      }
      // Frames are taken from the native side only when they can be shown and none is already
      // waiting.
      if (foreground && listener != null && "controller".equals(state.optString("mode"))
        && !frameQueued.get()) {
        byte[] raw = NativeBridge.takeFrame();
        if (raw != null && raw.length >= 12) {
          // Header is three little-endian ints: width, height, then a field this code skips.
          // Pixels are RGBA bytes; alpha is forced opaque. Example: width 2 and height 1 require a
          // 20-byte array.
          ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
          int width = header.getInt(), height = header.getInt();
          // third header field is not used
          header.getInt();
          if (width > 0 && height > 0 && (long) width * height <= 4_000_000
            && raw.length == 12L + (long) width * height * 4L) {
            int[] pixels = new int[width * height];
            for (int y = 0, input = 12; y < height; y++)
              for (int x = 0; x < width; x++, input += 4)
                pixels[y * width + x] = 0xff000000 | ((raw[input] & 0xff) << 16)
                  | ((raw[input + 1] & 0xff) << 8) | (raw[input + 2] & 0xff);
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            // Set before posting and cleared in finally, so a failing listener does not block
            // later frames.
            frameQueued.set(true);
            main.post(() -> {
              try {
                // The frame is dropped if the session changed between decoding and display.
                if (foreground && listener != null
                  && sessionId.equals(snapshot.optString("sessionId"))) listener.frame(bitmap);
              } finally { frameQueued.set(false); }
            });
          }
        }
      }
    } catch (Exception failure) {
      notice("Session update failed");
    }
    // The delay counts from the end of each tick, so polling runs at most about 25 times a second.
    worker.postDelayed(Engine::tick, 40);
  }
}
