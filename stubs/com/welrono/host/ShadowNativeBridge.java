/*
 * Stand-in for the native engine libremote_desktop_mobile (not part of this source): a Robolectric
 * shadow of NativeBridge that keeps the engine's session state in Java, and plays the remote party
 * (the signaling server and the other device) through the static remote* calls.
 */
package com.welrono.host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.welrono.remotedesk.NativeBridge")
public final class ShadowNativeBridge {
  private static String deviceId, mode = "", sessionId = "", request = "";
  private static boolean started, foreground, touch, approved;
  private static int sessions;
  private static final Set<String> online = new HashSet<>();
  private static JSONArray events = new JSONArray();
  private static final List<JSONObject> sent = new ArrayList<>();
  private static byte[] shared, remoteScreen;

  @Implementation protected static void __staticInitializer__() { }

  @Implementation protected static synchronized boolean start(String storage, String origin, String id) {
    started = storage != null && origin != null && id != null;
    deviceId = id;
    return started;
  }

  @Implementation protected static synchronized void command(String json) throws JSONException {
    if (!started) throw new IllegalStateException("The engine is not started");
    JSONObject value = new JSONObject(json);
    String action = value.getString("action"), session = value.optString("session");
    switch (action) {
      case "foreground": foreground = value.getBoolean("enabled"); return;
      case "projection_started":
        asked(session);
        touch = value.optBoolean("touch");
        return;
      case "approve": asked(session); approved = true; mode = "host"; sessionId = session; return;
      case "reject": asked(session); end(); return;
      case "projection_stopped":
        if (!session.equals(sessionId)) throw new IllegalStateException("Session " + session + " is not sharing");
        end();
        return;
      case "disconnect": end(); return;
      case "connect":
        String device = value.optString("device");
        if (!online.contains(device)) throw new IllegalStateException("Device " + device + " is not online");
        end();
        mode = "controller";
        sessionId = "session-" + (++sessions);
        return;
      case "input":
        if (!"controller".equals(mode) || !session.equals(sessionId))
          throw new IllegalStateException("No remote device is being controlled");
        sent.add(value);
        return;
      default: throw new IllegalArgumentException("Unknown action " + action);
    }
  }

  private static void asked(String session) {
    if (session.isEmpty() || !session.equals(request))
      throw new IllegalStateException("No sharing request for session " + session);
  }

  private static void end() {
    mode = ""; sessionId = ""; request = ""; approved = false; touch = false; remoteScreen = null;
  }

  @Implementation protected static synchronized String poll() throws JSONException {
    JSONObject state = new JSONObject().put("mode", mode).put("sessionId", sessionId)
      .put("projectionRequest", request)
      .put("permissions", new JSONObject().put("viewOnly", !touch).put("mouse", touch))
      .put("events", events);
    events = new JSONArray();
    return state.toString();
  }

  @Implementation protected static synchronized boolean submitFrame(int width, int height, byte[] rgba) {
    if (!approved || rgba.length != width * height * 4) return false;
    shared = header(width, height, rgba);
    return true;
  }

  @Implementation protected static synchronized byte[] takeFrame() {
    byte[] frame = "controller".equals(mode) ? remoteScreen : null;
    remoteScreen = null;
    return frame;
  }

  private static byte[] header(int width, int height, byte[] rgba) {
    return ByteBuffer.allocate(12 + rgba.length).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(width).putInt(height).putInt(0).put(rgba).array();
  }

  /** The remote side: a device asks to view this one. */
  public static synchronized void remoteAsksToView(String session) { end(); request = session; sessionId = session; }

  /** The remote side: a device with this id comes online, so this one can connect to it. */
  public static synchronized void remoteOnline(String device) { online.add(device); }

  /** The remote viewer sends input, e.g. {"kind":"key","key":4,"shift":false}. */
  public static synchronized void remoteInput(JSONObject input) throws JSONException {
    events.put(new JSONObject(input.toString()).put("type", "input").put("session", sessionId));
  }

  public static synchronized void remoteClipboard(String text) throws JSONException {
    events.put(new JSONObject().put("type", "clipboard").put("session", sessionId).put("text", text));
  }

  /** The remote viewer ends the session. */
  public static synchronized void remoteEnds() throws JSONException {
    events.put(new JSONObject().put("type", "stop_projection").put("session", sessionId));
    end();
  }

  /** The controlled remote device shows this RGBA screen. */
  public static synchronized void remoteShows(int width, int height, byte[] rgba) { remoteScreen = header(width, height, rgba); }

  /** The last frame that this device shared, with its 12-byte header, or null. */
  public static synchronized byte[] remoteSees() { return shared; }

  /** The input that this device sent to the device it controls. */
  public static synchronized List<JSONObject> remoteReceived() { return new ArrayList<>(sent); }

  public static synchronized String deviceId() { return deviceId; }

  @Resetter public static synchronized void reset() {
    end(); started = false; foreground = false; online.clear(); events = new JSONArray(); sent.clear(); shared = null;
  }
}
