/*
 * The app's one screen, built in code. It shows the engine state, offers Share when a remote
 * session asks to view this device, connects to another device by id and shows that device's
 * frames, sending touches and hardware keys on them as input. Registers as Engine's listener while
 * resumed.
 */
package com.welrono.remotedesk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements Engine.Listener {
  private static final int CONSENT = 1;
  private TextView status;
  private LinearLayout share;
  private CheckBox touch, files;
  private Button stop;
  private EditText device;
  private ImageView screen;
  /**
   * The session that Share was pressed for, so the consent result goes to that session.
   */
  private String requested = "";

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    share = new LinearLayout(this);
    share.setOrientation(LinearLayout.VERTICAL);
    touch = new CheckBox(this);
    touch.setText("Allow touch");
    files = new CheckBox(this);
    files.setText("Allow files");
    Button shareButton = button("Share", view -> share());
    share.addView(touch);
    share.addView(files);
    share.addView(shareButton);
    stop = button("Stop sharing", view -> Engine.stopSharing());
    device = new EditText(this);
    device.setHint("Device id");
    Button connect = button("Connect", view -> connect());
    screen = new ImageView(this);
    screen.setAdjustViewBounds(true);
    screen.setOnTouchListener(this::pointer);
    for (View view : new View[] { status, share, stop, device, connect, screen }) root.addView(view);
    setContentView(root);
    state(Engine.snapshot);
  }

  private Button button(String text, View.OnClickListener action) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(action);
    return button;
  }

  @Override protected void onResume() {
    super.onResume();
    Engine.listener = this;
    Engine.foreground(true);
  }

  @Override protected void onPause() {
    if (Engine.listener == this) Engine.listener = null;
    Engine.foreground(false);
    super.onPause();
  }

  @Override public void state(JSONObject view) {
    String mode = view.optString("mode");
    status.setText("Status: " + view.optString("status", "ready") + "\nMode: "
      + (mode.isEmpty() ? "idle" : mode) + "\nThis device: android:"
      + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
      + "\nSession: " + view.optString("sessionId"));
    boolean asked = !view.optString("projectionRequest").isEmpty();
    share.setVisibility(asked && !CaptureService.active ? View.VISIBLE : View.GONE);
    stop.setVisibility(CaptureService.active ? View.VISIBLE : View.GONE);
    screen.setVisibility("controller".equals(mode) ? View.VISIBLE : View.GONE);
  }

  @Override public void frame(Bitmap frame) { screen.setImageBitmap(frame); }

  @Override public void clipboard(String text) {
    getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("MCA remoteDesk", text));
  }

  private void share() {
    requested = Engine.snapshot.optString("projectionRequest");
    startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), CONSENT);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request != CONSENT) return;
    if (result == RESULT_OK && data != null) {
      startForegroundService(new Intent(this, CaptureService.class).putExtra("result", result)
        .putExtra("consent", data).putExtra("session", requested)
        .putExtra("touch", touch.isChecked()).putExtra("files", files.isChecked()));
    } else Engine.command("action", "reject", "session", requested);
  }

  private void connect() {
    String id = device.getText().toString().trim();
    if (id.isEmpty()) {
      Toast.makeText(this, "Enter the id of the device to connect to", Toast.LENGTH_LONG).show();
      return;
    }
    Engine.command("action", "connect", "device", id);
  }

  private boolean pointer(View view, MotionEvent event) {
    String phase = event.getActionMasked() == MotionEvent.ACTION_DOWN ? "down"
      : event.getActionMasked() == MotionEvent.ACTION_MOVE ? "move"
      : event.getActionMasked() == MotionEvent.ACTION_UP ? "up" : null;
    if (phase == null || view.getWidth() == 0 || view.getHeight() == 0) return false;
    input("kind", "pointer", "phase", phase, "x", (double) event.getX() / view.getWidth(),
      "y", (double) event.getY() / view.getHeight());
    return true;
  }

  @Override public boolean onKeyDown(int code, KeyEvent event) {
    if (!"controller".equals(Engine.snapshot.optString("mode"))) return super.onKeyDown(code, event);
    int[] typed = event.getUnicodeChar() == 0 ? null : HidKeys.character((char) event.getUnicodeChar());
    int key = typed != null ? typed[0] : HidKeys.android(code);
    if (key < 0) return super.onKeyDown(code, event);
    input("kind", "key", "key", key, "shift", typed != null ? typed[1] == 1 : event.isShiftPressed());
    return true;
  }

  private void input(Object... values) {
    JSONObject event = Engine.object(values);
    try { event.put("action", "input").put("session", Engine.snapshot.optString("sessionId")); }
    catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    Engine.send(event);
  }
}
