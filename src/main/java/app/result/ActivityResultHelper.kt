/*
 * Starts an activity from a fragment and passes its ActivityResult to the callback given with each
 * launch. The launcher registers in the constructor, so the helper must be built before the
 * fragment is created. A later launch replaces the stored callback.
 */
package app.result

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.Fragment

/**
 * Usage:
 * callBackForResult = ActivityResultHelper(this)
 *
 *
 * callBackForResult.launch({ result -> resultTest(result) }, intent)
 *
 */
class ActivityResultHelper(caller: Fragment) {

    private var pendingCallback: ((ActivityResult) -> Unit)? =
        null

    private val launcher = caller.registerForActivityResult(
        StartActivityForResult()
    ) { result ->
        pendingCallback?.let {
            it(result)
        }
    }

    fun launch(action: (ActivityResult) -> Unit, intent: Intent) {
        pendingCallback = action
        launcher.launch(intent)
    }

}
