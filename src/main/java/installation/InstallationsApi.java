/*
 * Abstracts fetching an installation ID and an auth token, optionally forcing a refresh, as
 * asynchronous Tasks.
 */
package installation;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationsApi {

    Task<String> getId();

    Task<InstallationTokenResult> forTokens(boolean forceRefresh);
}
