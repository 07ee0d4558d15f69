/*
 * Stand-in for the host device's part: gives the device an ANDROID_ID before Robolectric creates
 * PilotApplication, as a real device has one before any app starts.
 */
package com.welrono.host;

import android.provider.Settings;
import java.util.Random;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class HostIdentity implements TestEnvironmentLifecyclePlugin {
  @Override public void onSetupApplicationState() {
    Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
  }
}
