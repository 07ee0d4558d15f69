/*
 * Declares the JNI entry points of the remote_desktop_mobile library, which loads when the class
 * is first used.
 */
package com.welrono.remotedesk;

final class NativeBridge {
  static {
    System.loadLibrary("remote_desktop_mobile");
  }

  static native boolean start(String storage, String signalingOrigin, String deviceId);
  static native String poll();
  static native void command(String json);
  static native boolean submitFrame(int width, int height, byte[] rgba);
  static native byte[] takeFrame();
  private NativeBridge() { }
}
