package installation;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.f_2;

/**
 * Both calls return asynchronous Tasks; results are available only after each task completes.
 */
public interface InstallationsApi {

    Task<String> getId();

    Task<f_2> forTokens(boolean forceRefresh);
}
