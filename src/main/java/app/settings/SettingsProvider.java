/*
 * Offers Settings in two ways: fetched asynchronously as a Task, or read from the cache.
 */
package app.settings;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.settings.Settings;

public interface SettingsProvider {
  Task<Settings> fetchSettings();

  Settings getCachedSettings();
}
