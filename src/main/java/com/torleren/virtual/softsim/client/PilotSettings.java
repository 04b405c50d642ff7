/*
 * Keeps two integer counters in the system-wide Settings.Global table through the context's
 * content resolver: the remaining pilot uses, defaulting to 3, and a banned level, defaulting to
 * 0.
 */
package com.torleren.virtual.softsim.client;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class PilotSettings {
  private ContentResolver resolver;

  public PilotSettings(Context context) {
    if (context != null) {
      this.resolver = context.getContentResolver();
    }
  }

  /**
   * A missing resolver, a null key or any exception from the settings provider gives false, so
   * callers only ever see success or failure.
   */
  private boolean putSetting(String key, int value) {
    if (resolver == null || key == null) {
      return false;
    }
    try {
      return Settings.Global.putInt(resolver, key, value);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Under the same conditions the caller's default comes back, which is 3 for pilot uses and 0 for
   * the banned level.
   */
  private int getSetting(String key, int defValue) {
    if (resolver == null || key == null) {
      return defValue;
    }
    try {
      return Settings.Global.getInt(resolver, key, defValue);
    } catch (Exception e) {
      return defValue;
    }
  }

  public int getPilotUseRemainTimes() {
    return getSetting("pilot_use_remain_times", 3);
  }

  public boolean setPilotUseRemainTimes(int times) {
    return putSetting("pilot_use_remain_times", times);
  }

  public int getBannedLevel() {
    return getSetting("banned_level", 0);
  }

  public boolean setBannedLevelValue(int value) {
    return putSetting("banned_level", value);
  }

}
