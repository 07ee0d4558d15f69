/*
 * Runs a foreground media-projection service that mirrors the screen into an ImageReader and
 * passes throttled RGBA frames to NativeBridge.submitFrame. onStartCommand checks the consent
 * result and session extras, posts an ongoing notification, then builds the projection, reader and
 * virtual display on one handler thread before telling Engine the projection started and approving
 * the session. A runtime failure during setup rejects the session instead. The static active,
 * owner and nativeObserved fields are shared with Engine, which reads them on each poll and may
 * stop this service. onDestroy clears that shared state and reports projection_stopped only when
 * sharing had become active.
 */
package com.welrono.remotedesk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;

public final class CaptureService extends Service {
  static final String STOP = "com.welrono.remotedesk.STOP";
  /**
   * Becomes true only after both engine commands in onStartCommand have been issued; the frame
   * listener and resize do nothing while it is false.
   */
  static volatile boolean active;
  /**
   * Session id that owns the running projection, or empty; Engine compares it with the polled
   * projectionRequest and with stop_projection events.
   */
  static volatile String owner = "";
  /**
   * Reset on every start; Engine sets it once a poll echoes owner, and only after that does a
   * mismatching poll stop the service.
   */
  static volatile boolean nativeObserved;
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader images;
  private HandlerThread thread;
  private Handler handler;
  /**
   * Elapsed-realtime of the last submitted frame, used to keep submissions at least 180 ms apart.
   */
  private long lastFrame;

  @Override public int onStartCommand(Intent data, int flags, int id) {
    // A null intent, as on a system restart, or the notification's Stop action ends the service.
    if (data == null || STOP.equals(data.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A second start while sharing is ignored, so the running projection keeps its owner.
    if (active) return START_NOT_STICKY;
    int result = data.getIntExtra("result", 0);
    Intent permission = data.getParcelableExtra("consent");
    String session = data.getStringExtra("session");
    if (result != Activity.RESULT_OK || permission == null || session == null || session.isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // owner is set before setup so a failure path and onDestroy can see which session was
    // involved.
    owner = session;
    nativeObserved = false;
    try {
      NotificationManager notifications = getSystemService(NotificationManager.class);
      notifications.createNotificationChannel(new NotificationChannel("mca-sharing",
        "Remote screen sharing", NotificationManager.IMPORTANCE_LOW));
      PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, CaptureService.class).setAction(STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent open = PendingIntent.getActivity(this, 2,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notice = new Notification.Builder(this, "mca-sharing")
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle("MCA remoteDesk — sharing screen")
        .setContentText("An approved support session can see your screen. Tap Stop to end it.")
        .setContentIntent(open).setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build()).build();
      // The media-projection foreground notification is posted before getMediaProjection is
      // called, which recent Android versions require for this service type.
      startForeground(10, notice,
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

      // Projection callbacks and image-available callbacks all run on this one thread, so frame
      // copying and resize never overlap each other.
      thread = new HandlerThread("mca-screen-capture");
      thread.start();
      handler = new Handler(thread.getLooper());
      projection = getSystemService(MediaProjectionManager.class)
        .getMediaProjection(result, permission);
      // When the system ends the projection the service stops; content size changes rebuild the
      // reader through resize.
      projection.registerCallback(new MediaProjection.Callback() {
        @Override public void onStop() { stopSelf(); }
        @Override public void onCapturedContentResize(int width, int height) { resize(width, height); }
      }, handler);

      DisplayMetrics metrics = new DisplayMetrics();
      getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
      // Example: a 1440x3200 screen scales by 0.6 to 864x1920.
      int[] size = size(metrics.widthPixels, metrics.heightPixels);
      images = reader(size[0], size[1]);
      display = projection.createVirtualDisplay("MCA approved support", size[0], size[1],
        metrics.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        images.getSurface(), null, handler);
      // Touch is offered only if the sharer asked for it and the accessibility service reports it
      // is available.
      boolean touch = data.getBooleanExtra("touch", false)
        && SupportAccessibilityService.available();
      Engine.command("action", "projection_started", "session", session,
        "touch", touch, "files", data.getBooleanExtra("files", false));
      Engine.command("action", "approve", "session", session);
      // active is set last, so no frame reaches the native side before the engine has seen
      // projection_started and approve.
      active = true;
    } catch (RuntimeException unavailable) {
      // Because active is still false here, onDestroy sends no projection_stopped; the reject
      // command tells the engine instead.
      Engine.notice("Screen sharing could not start. Approve a new sharing request and try again.");
      Engine.command("action", "reject", "session", session);
      stopSelf();
      return START_NOT_STICKY;
    }
    return START_NOT_STICKY;
  }

  /**
   * Shrinks, never enlarges, so the long side is at most 1920 and the area at most 2.4 million
   * pixels. For 1440x3200, 1920/3200 = 0.6 and the square root of 2400000/4608000 is about 0.72,
   * so 0.6 wins; Math.max keeps each side at least 1.
   */
  private static int[] size(int width, int height) {
    int longSide = Math.max(width, height);
    double scale = Math.min(1, Math.min(1920d / longSide,
      Math.sqrt(2_400_000d / ((double) width * height))));
    return new int[] { Math.max(1, (int) (width * scale)),
      Math.max(1, (int) (height * scale)) };
  }

  private ImageReader reader(int width, int height) {
    // Two buffers let the display write one image while the listener reads the other.
    ImageReader reader = ImageReader.newInstance(width, height,
      PixelFormat.RGBA_8888, 2);
    reader.setOnImageAvailableListener(incoming -> {
      // acquireLatestImage skips older queued images, and try-with-resources closes the image on
      // every early return so the reader does not run out of buffers.
      try (Image image = incoming.acquireLatestImage()) {
        if (image == null || !active) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastFrame < 180) return;
        int frameWidth = image.getWidth(), frameHeight = image.getHeight();
        // Rejects empty or oversized images, which caps the copy array at 10 MB; the bound sits
        // just above the 2.4 million pixels size() allows.
        if (frameWidth <= 0 || frameHeight <= 0 || (long) frameWidth * frameHeight > 2_500_000) return;
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer source = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        // The output is tightly packed at four bytes per pixel, dropping any row padding implied
        // by rowStride.
        byte[] pixels = new byte[frameWidth * frameHeight * 4];
        for (int y = 0; y < frameHeight; y++) {
          // With four-byte pixels each row is one bulk copy of width*4 bytes starting at
          // y*rowStride; otherwise bytes are gathered pixel by pixel using pixelStride.
          if (pixelStride == 4) {
            source.position(y * rowStride);
            source.get(pixels, y * frameWidth * 4, frameWidth * 4);
          } else {
            for (int x = 0; x < frameWidth; x++) {
              int input = y * rowStride + x * pixelStride;
              int output = (y * frameWidth + x) * 4;
              for (int byteIndex = 0; byteIndex < 4; byteIndex++)
                pixels[output + byteIndex] = source.get(input + byteIndex);
            }
          }
        }
        // The 180 ms gap is measured from the end of the copy, so slow copies lower the frame rate
        // further.
        lastFrame = SystemClock.elapsedRealtime();
        NativeBridge.submitFrame(frameWidth, frameHeight, pixels);
      } catch (IllegalStateException | IndexOutOfBoundsException ignored) {
      }
    }, handler);
    return reader;
  }

  /**
   * Synchronized with onDestroy so a release cannot happen midway through swapping readers.
   */
  private synchronized void resize(int width, int height) {
    if (!active || display == null || width <= 0 || height <= 0) return;
    int[] size = size(width, height);
    if (images != null && images.getWidth() == size[0] && images.getHeight() == size[1]) return;
    // The new reader is attached to the display before the old one is closed, so the display never
    // targets a closed surface.
    ImageReader old = images;
    images = reader(size[0], size[1]);
    display.resize(size[0], size[1], getResources().getDisplayMetrics().densityDpi);
    display.setSurface(images.getSurface());
    if (old != null) old.close();
  }

  /**
   * Removing the app task from recents ends sharing.
   */
  @Override public void onTaskRemoved(Intent rootIntent) {
    stopSelf();
  }

  @Override public synchronized void onDestroy() {
    // active and owner are read before being cleared so the stop report below can still name the
    // session.
    boolean notify = active;
    String stoppedSession = owner;
    owner = "";
    active = false;
    // Touch control is revoked before the capture objects are released.
    Engine.touchAllowed = false;
    Engine.controlledSession = "";
    SupportAccessibilityService.releaseGesture();
    if (display != null) { display.release(); display = null; }
    if (images != null) { images.close(); images = null; }
    // The field is cleared before stop(), so the onStop callback's stopSelf finds no projection
    // left to handle.
    if (projection != null) { MediaProjection value = projection; projection = null; value.stop(); }
    if (thread != null) thread.quitSafely();
    stopForeground(STOP_FOREGROUND_REMOVE);
    // Only a session that fully started gets projection_stopped.
    if (notify) Engine.command("action", "projection_stopped", "session", stoppedSession);
    super.onDestroy();
  }

  /**
   * The service is started, never bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
