/*
 * Starts Engine once, when the application process is created.
 */
package com.welrono.remotedesk;

import android.app.Application;

public final class PilotApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    Engine.start(this);
  }
}
