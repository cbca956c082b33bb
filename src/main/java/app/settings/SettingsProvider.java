package app.settings;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.settings.c_2;

/**
 * Settings come asynchronously from fetchSettings and synchronously from the cache.
 */
public interface SettingsProvider {
  Task<c_2> fetchSettings();

  c_2 getCachedSettings();
}
