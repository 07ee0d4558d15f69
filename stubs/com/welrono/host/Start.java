/*
 * The start (mvn test -Dtest=Start): this machine has no Android device, so the app runs under
 * Robolectric. HostIdentity sets ANDROID_ID, Robolectric creates PilotApplication from the manifest
 * (which starts the engine, here ShadowNativeBridge), then MainActivity is created and resumed as the
 * launcher would, and what its screen shows is printed.
 */
package com.welrono.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.welrono.remotedesk.MainActivity;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public final class Start {
  @Test public void start() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (int ticks = 0; ticks < 10; ticks++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
    }
    System.out.println("MCA remoteDesk shows:");
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
    }
    if (view instanceof ViewGroup)
      for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) print(((ViewGroup) view).getChildAt(child));
  }
}
