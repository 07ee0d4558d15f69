/*
 * Converts between USB HID keyboard usage codes, US-layout characters and Android key codes.
 * character(int, boolean) maps a usage code and shift state to text, and character(char) inverts
 * it by searching that mapping, so both directions stay consistent. android translates Android key
 * codes to usage codes and returns -1 for anything unmapped.
 */
package com.welrono.remotedesk;

import android.view.KeyEvent;

final class HidKeys {
  static String character(int key, boolean shifted) {
    // Letters are contiguous: 0x06 gives "c", or "C" when shifted.
    if (key >= 0x04 && key <= 0x1d) {
      return String.valueOf((char) ((shifted ? 'A' : 'a') + key - 0x04));
    }
    // The digit row runs from 1 to 0, so 0x1e gives "1" and 0x27 gives "0", or ")" when shifted.
    if (key >= 0x1e && key <= 0x27) {
      return String.valueOf((shifted ? "!@#$%^&*()" : "1234567890").charAt(key - 0x1e));
    }
    if (key == 0x28) return "\n";
    if (key == 0x2b) return "\t";
    if (key == 0x2c) return " ";
    // 0x32 is absent from the table, so it yields null like any other unmapped code.
    int[] keys = { 0x2d, 0x2e, 0x2f, 0x30, 0x31, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38 };
    String plain = "-=[]\\;'`,./", extra = "_+{}|:\"~<>?";
    for (int index = 0; index < keys.length; index += 1) {
      if (key == keys[index]) return String.valueOf((shifted ? extra : plain).charAt(index));
    }
    return null;
  }

  /**
   * Searches every code from 0x04 to 0x38, unshifted first, and returns {code, 1} when shift is
   * needed; 'A' gives {0x04, 1}. Characters with no mapping give null.
   */
  static int[] character(char value) {
    for (int key = 0x04; key <= 0x38; key += 1) {
      for (int modifier = 0; modifier < 2; modifier += 1) {
        String current = character(key, modifier == 1);
        if (current != null && current.length() == 1 && current.charAt(0) == value)
          return new int[] { key, modifier };
      }
    }
    return null;
  }

  static int android(int keyCode) {
    if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
      return 0x04 + keyCode - KeyEvent.KEYCODE_A;
    // Digits 1 to 9 are handled as a range; KEYCODE_0 is mapped separately because HID places 0
    // after 9.
    if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9)
      return 0x1e + keyCode - KeyEvent.KEYCODE_1;
    // F1 to F12 map onto 0x3a to 0x45.
    if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
      return 0x3a + keyCode - KeyEvent.KEYCODE_F1;
    switch (keyCode) {
      case KeyEvent.KEYCODE_0: return 0x27;
      case KeyEvent.KEYCODE_ENTER: return 0x28;
      case KeyEvent.KEYCODE_ESCAPE: return 0x29;
      case KeyEvent.KEYCODE_DEL: return 0x2a;
      case KeyEvent.KEYCODE_TAB: return 0x2b;
      case KeyEvent.KEYCODE_SPACE: return 0x2c;
      case KeyEvent.KEYCODE_MINUS: return 0x2d;
      case KeyEvent.KEYCODE_EQUALS: return 0x2e;
      case KeyEvent.KEYCODE_LEFT_BRACKET: return 0x2f;
      case KeyEvent.KEYCODE_RIGHT_BRACKET: return 0x30;
      case KeyEvent.KEYCODE_BACKSLASH: return 0x31;
      case KeyEvent.KEYCODE_SEMICOLON: return 0x33;
      case KeyEvent.KEYCODE_APOSTROPHE: return 0x34;
      case KeyEvent.KEYCODE_GRAVE: return 0x35;
      case KeyEvent.KEYCODE_COMMA: return 0x36;
      case KeyEvent.KEYCODE_PERIOD: return 0x37;
      case KeyEvent.KEYCODE_SLASH: return 0x38;
      case KeyEvent.KEYCODE_CAPS_LOCK: return 0x39;
      case KeyEvent.KEYCODE_INSERT: return 0x49;
      case KeyEvent.KEYCODE_MOVE_HOME: return 0x4a;
      case KeyEvent.KEYCODE_PAGE_UP: return 0x4b;
      case KeyEvent.KEYCODE_FORWARD_DEL: return 0x4c;
      case KeyEvent.KEYCODE_MOVE_END: return 0x4d;
      case KeyEvent.KEYCODE_PAGE_DOWN: return 0x4e;
      case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x4f;
      case KeyEvent.KEYCODE_DPAD_LEFT: return 0x50;
      case KeyEvent.KEYCODE_DPAD_DOWN: return 0x51;
      case KeyEvent.KEYCODE_DPAD_UP: return 0x52;
      // Left modifiers occupy 0xe0 to 0xe3 and right ones 0xe4 to 0xe7.
      case KeyEvent.KEYCODE_CTRL_LEFT: return 0xe0;
      case KeyEvent.KEYCODE_CTRL_RIGHT: return 0xe4;
      case KeyEvent.KEYCODE_SHIFT_LEFT: return 0xe1;
      case KeyEvent.KEYCODE_SHIFT_RIGHT: return 0xe5;
      case KeyEvent.KEYCODE_ALT_LEFT: return 0xe2;
      case KeyEvent.KEYCODE_ALT_RIGHT: return 0xe6;
      case KeyEvent.KEYCODE_META_LEFT: return 0xe3;
      case KeyEvent.KEYCODE_META_RIGHT: return 0xe7;
      default: return -1;
    }
  }
}
