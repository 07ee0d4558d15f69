/*
 * Stand-in for the system's screen capture (MediaProjection), which Robolectric lacks: consent() is
 * what the system's consent dialog hands back, and the projection makes its virtual display through
 * Robolectric's DisplayManager and, as a display composing the screen would, posts a frame to the
 * display's surface every 100 ms until it is stopped. ShadowScreenImage gives those frames pixels.
 */
package com.welrono.host;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public final class ShadowMediaProjection {
  private Context context;
  private MediaProjection.Callback callback;
  private Handler callbackHandler;
  private volatile boolean stopped;

  /** The result data of the system's consent dialog when the user allows the capture. */
  public static Intent consent() {
    Bundle token = new Bundle();
    token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
    return new Intent().putExtras(token);
  }

  @Implementation protected void __constructor__(Context context, IMediaProjection projection) {
    this.context = context;
  }

  @Implementation protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
    this.callback = callback;
    callbackHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
  }

  @Implementation protected VirtualDisplay createVirtualDisplay(String name, int width, int height,
      int dpi, int flags, Surface surface, VirtualDisplay.Callback displayCallback, Handler handler) {
    VirtualDisplay display = context.getSystemService(DisplayManager.class)
      .createVirtualDisplay(name, width, height, dpi, surface, flags, displayCallback, handler);
    Handler composer = handler != null ? handler : new Handler(Looper.getMainLooper());
    composer.post(new Runnable() {
      @Override public void run() {
        Surface target = display.getSurface();
        if (stopped || target == null) return;
        target.unlockCanvasAndPost(target.lockCanvas(null));
        composer.postDelayed(this, 100);
      }
    });
    return display;
  }

  @Implementation protected void stop() {
    if (stopped) return;
    stopped = true;
    if (callback != null) callbackHandler.post(callback::onStop);
  }
}
