/*
 * Stand-in for the capture device's image buffers: Robolectric's ImageReader images have no pixels,
 * so this shadow gives each image one RGBA plane computed from what the screen shows (the solid
 * colour backgrounds of the visible windows' views, scaled to the image; black elsewhere).
 */
package com.welrono.host;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public final class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
  @RealObject private Image image;

  @Implementation protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
    int width = image.getWidth(), height = image.getHeight();
    DisplayMetrics real = new DisplayMetrics();
    RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay()
      .getRealMetrics(real);
    int[] screen = new int[width * height];
    Arrays.fill(screen, Color.BLACK);
    for (View window : WindowManagerGlobal.getInstance().getWindowViews())
      paint(window, screen, width, height, (float) width / real.widthPixels, (float) height / real.heightPixels);
    ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
    for (int color : screen)
      pixels.put((byte) Color.red(color)).put((byte) Color.green(color)).put((byte) Color.blue(color))
        .put((byte) Color.alpha(color));
    pixels.rewind();
    Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true,
      image.getClass().getClassLoader());
    Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
    make.setAccessible(true);
    Object result = Array.newInstance(plane, 1);
    Array.set(result, 0, make.newInstance(image, width * 4, 4, pixels));
    return result;
  }

  private static void paint(View view, int[] screen, int width, int height, float scaleX, float scaleY) {
    if (view.getVisibility() != View.VISIBLE) return;
    int color = view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    if (Color.alpha(color) != 0) {
      int[] at = new int[2];
      view.getLocationOnScreen(at);
      for (int y = Math.max(0, (int) (at[1] * scaleY)); y < Math.min(height, (int) ((at[1] + view.getHeight()) * scaleY)); y++)
        for (int x = Math.max(0, (int) (at[0] * scaleX)); x < Math.min(width, (int) ((at[0] + view.getWidth()) * scaleX)); x++)
          screen[y * width + x] = color;
    }
    if (view instanceof ViewGroup)
      for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++)
        paint(((ViewGroup) view).getChildAt(child), screen, width, height, scaleX, scaleY);
  }
}
