/*
 * Starts the panic flow and offers an emergency call as a fallback. observePanic launches the
 * panic countdown screen at once when either feature flag is off; otherwise it first waits for the
 * view model's closest point-of-interest lookup. handleResource turns each state of that lookup
 * into a visible progress view, the countdown launch, or an error dialog whose positive button
 * calls callEmergency. The PanicDialogs object forwards to the top-level functions for callers
 * that use it by name.
 */
package panic

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.utils.getEmergencyNumber
import com.calvelia.nfresponder.apis.features.reporter.utils.isFlag145Enabled
import com.calvelia.nfresponder.apis.features.reporter.utils.isFlag297Enabled
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.ui.screens.PanicActivity
import com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation.PanicViewModel
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import util2.localizedString

/**
 * Places a direct phone call to the emergency number; every way the call can fail (no handler, a
 * handler lookup that still throws, or a missing call permission) ends in the same long toast
 * naming the number.
 */
fun callEmergency(activity: Activity) {
    val number = getEmergencyNumber(activity)
    val intent = Intent(Intent.ACTION_CALL)
    intent.data = Uri.parse("tel:$number")
    intent.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
    try {
        // Checking for a handler first avoids the exception on devices without a dialer, while the
        // catch below still covers startActivity throwing anyway.
        if (intent.resolveActivity(activity.packageManager) != null)
            activity.startActivity(intent)
        else
            Toast.makeText(
                activity,
                activity.localizedString(R.string.dialNotSupportedBody, number),
                Toast.LENGTH_LONG
            ).show()
    } catch (ex: ActivityNotFoundException) {
        Toast.makeText(
            activity,
            activity.localizedString(R.string.dialNotSupportedBody, number),
            Toast.LENGTH_LONG
        ).show()
    } catch (ex: SecurityException) {
        // Without the phone-call permission the call cannot be placed either.
        Toast.makeText(activity, activity.localizedString(R.string.dialNotSupportedBody, number), Toast.LENGTH_LONG).show()
    }
}

fun observePanic(
    activity: Activity,
    viewLifecycleOwner: LifecycleOwner,
    panicViewModel: PanicViewModel,
    progressView: View
) {
    // With either flag off, the lookup is skipped and the countdown starts straight away.
    if (!isFlag145Enabled() || !isFlag297Enabled()) {
        PanicShell.getOrCreate(activity).launchPanicActivity(activity, PanicActivity.createCountdownBundle())
    } else {
        // The observer is tied to viewLifecycleOwner, so updates stop once that lifecycle is
        // destroyed; each emitted Resource goes to handleResource.
        panicViewModel.fetchClosestPoi().observe(viewLifecycleOwner) {
            handleResource(progressView, activity, it)
        }
    }
}

private fun handleResource(progressView: View, activity: Activity, it: Resource<AddressResult>) {
    when (it.status) {
        Resource.Status.LOADING -> progressView.visibility = View.VISIBLE
        Resource.Status.SUCCESS -> {
            progressView.visibility = View.INVISIBLE
            PanicShell.getOrCreate(activity).launchPanicActivity( activity, PanicActivity.createCountdownBundle())
        }
        else -> {
            AlertDialog.Builder(activity)
                .apply {
                    // A text message wins; otherwise the Resource's message resource id is used,
                    // and the not-found string is used when that is null too.
                    it.message?.let {str ->
                        setMessage(str)
                    } ?: setMessage(context.localizedString(it.messageRes ?: R.string.sosPoiNotFoundMessage))
                    setPositiveButton(
                        activity.localizedString(
                            R.string.sosNoPoiCallEmergency,
                            getEmergencyNumber(activity)
                        )
                    ) { _, _ ->
                        callEmergency(activity)
                    }
                    setNegativeButton(activity.localizedString(R.string.sosNoPoiDismiss)) { d, _ ->
                        d.dismiss()
                    }
                    // Both buttons end in dismissal, so hiding the progress view here covers them
                    // and a back-press as well.
                    setOnDismissListener {
                        progressView.visibility = View.INVISIBLE
                    }
                }
                .create()
                .show()
        }
    }
}

/**
 * The panic helpers above, for callers that name them through PanicDialogs.
 */
object PanicDialogs {
    fun callEmergency(activity: Activity) = panic.callEmergency(activity)

    fun observePanic(
        activity: Activity,
        viewLifecycleOwner: LifecycleOwner,
        panicViewModel: PanicViewModel,
        progressView: View
    ) = panic.observePanic(activity, viewLifecycleOwner, panicViewModel, progressView)
}
