/*
 * Wraps the app's private SharedPreferences file so callers read and write typed settings through
 * methods instead of raw keys. Getters read straight from the file and return a fixed default when
 * a key was never written. Setters go through three private helpers that queue the change with
 * apply(). Because apply() updates the in-memory copy at once and writes to disk in the
 * background, a getter called right after a setter already sees the new value.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("SameParameterValue")
public class AppPreferences {
  private final SharedPreferences prefs;
  private final Context context;

  public AppPreferences(Context context) {
      this.context = context;
      // MODE_PRIVATE keeps the file readable only by this app. Every instance opened with this
      // name works on the same stored settings.
      this.prefs = context.getSharedPreferences("contactdiary", Context.MODE_PRIVATE);
  }

  // private set and get values
  private void setInt(String name, int value) {
      try {
          @SuppressLint("CommitPrefEdits")
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt(name, value);
          editor.apply();
      } catch (Exception ex) {
      }
  }
  private void setString(String name, String value) {
      try {
          @SuppressLint("CommitPrefEdits")
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(name, value);
          editor.apply();
      } catch (Exception ex) {
      }
  }
  private void setBoolean(String name, boolean value) {
      try {
          @SuppressLint("CommitPrefEdits")
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean(name, value);
          editor.apply();
      } catch (Exception ex) {
      }
  }

  public void setTheme(int theme) {
      setInt("theme", theme);
  }
  public boolean isBiometricSecurity() {
        return prefs.getBoolean("biometricSecurity", false);
  }
    public boolean isDeleteAfterDeadline() {
      return prefs.getBoolean("deleteAfterDeadline", false);
    }
  /**
   * Stored as a choice index, not as a day count; getDeleteDays turns it into days.
   */
  public int getDeleteDeadline() {
      return prefs.getInt("deleteDeadline", 0);
  }
  public int getDeleteDays() {
      // Maps the stored choice to days: 1 gives 21, 2 gives 30, and 0 (the default) or any other
      // value gives 14.
      switch (getDeleteDeadline()) {
          case 1: return 21;
          case 2: return 30;
          default: return 14;
      }
  }
    public boolean isDontShowAgain() {
        return prefs.getBoolean("dontShowAgain", false);
    }
    /**
     * Extended mode, only14Days, openAfterCopy and reminder default to true when unset; the other
     * booleans default to false.
     */
    public boolean isExtendedMode() {
        return prefs.getBoolean("extendedMode", true);
    }
  public boolean isKeepOn() {
      return prefs.getBoolean("keepon", false);
  }
  public boolean isOnly14Days() {
      return prefs.getBoolean("only14Days", true);
  }
  public boolean isOpenAfterCopy() {
      return prefs.getBoolean("openAfterCopy", true);
  }
  public boolean isReminder() {
      return prefs.getBoolean("reminder", true);
  }
  public String getReminderTime() {
      // Kept as an "HH:mm" string; ContactUtil.scheduleReminder parses it and falls back to 20:00
      // when the value is too short.
      return prefs.getString("reminderTime", "20:00");
  }
  public int getTheme() {
      return prefs.getInt("theme", 0);
  }

  public void setBiometricSecurity(boolean biometricSecurity) {
    setBoolean("biometricSecurity", biometricSecurity);
  }
    public void setDeleteAfterDeadline(boolean deleteAfterDeadline) {
      setBoolean("deleteAfterDeadline", deleteAfterDeadline);
    }

    public void setDeleteDeadline(int deleteDeadline) {
      setInt("deleteDeadline", deleteDeadline);
    }

    public void setDontShowAgain(boolean dontShowAgain) {
        setBoolean("dontShowAgain", dontShowAgain);
    }

    public void setExtendedMode(boolean extendedMode) {
        setBoolean("extendedMode", extendedMode);
    }
  public void setKeepOn(boolean keepon) {
      setBoolean("keepon", keepon);
  }

  public void setOnly14Days(boolean only14Days) {
      setBoolean("only14Days", only14Days);
  }
  public void setOpenAfterCopy(boolean openAfterCopy) {
      setBoolean("openAfterCopy", openAfterCopy);
  }
  public void setReminder(boolean reminder) {
      setBoolean("reminder", reminder);
  }
  public void setReminderTime(String reminderTime) {
      setString("reminderTime", reminderTime);
  }
  public void setVaccinationStatus(boolean vaccinationStatus) {
    setBoolean("vaccinationStatus", vaccinationStatus);
  }
}
