/*
 * Shows the reporter screen's dialogs and keeps its progress and livestream indicators in step
 * with state. Each dialog is inflated from its own layout, given a transparent window so the
 * layout draws its own background, wired to private click handlers, and then shown. Every handler
 * dismisses its dialog first, then may report a chosen ReportType through onSendReport, close the
 * screen through finishFragment, or run an action carried by a ReporterAlert. Call details come
 * from viewModel.callCenterData, and call failures come back as alerts through showErrorDialog,
 * which also serves the fragment's own error alerts.
 */
package app.reporter.form

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.incident.ReporterAlert
import app.ui.binding.ReporterFragmentBinding
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.ReportType
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.features.reporter.utils.isAutoDispatchAllowed
import com.calvelia.nfresponder.apis.features.reporter.utils.isRegularReportAllowed
import com.calvelia.nfresponder.apis.features.reporter.utils.isSelfDispatchAllowed
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import places.PlaceAddressUtils
import util2.StringResolver

/**
 * onSendReport receives the report type the user picked, or the only allowed one; finishFragment
 * closes the screen and is called after a dialog has been dismissed.
 */
class ReporterDialogController(
    private val context: Context,
    private val binding: ReporterFragmentBinding,
    private val viewModel: ReporterViewModel,
    private val childFragmentManager: FragmentManager,
    private val onSendReport: (reportType: ReportType) -> Unit,
    private val finishFragment: () -> Unit
) {

    /**
     * Handles the extra "other" button of an alert.
     */
    private fun onOtherClicked(
        dialog: AlertDialog,
        reporterAlert: ReporterAlert,
        dialogController: ReporterDialogController,
        view: View?
    ) = with(reporterAlert) {
        dialog.dismiss()
        // finishFragment runs when the alert has no otherAction or its result is null; any
        // non-null result, Unit included, leaves the screen open.
        if (otherAction?.invoke() == null) {
            dialogController.finishFragment()
        }
    }

    /**
     * Handles the yes button of the two-button row and applies the same null-result rule as
     * onOtherClicked to yesAction.
     */
    private fun onPositiveClicked(
        dialog: AlertDialog,
        reporterAlert: ReporterAlert,
        dialogController: ReporterDialogController,
        view: View?
    ) = with(reporterAlert) {
        dialog.dismiss()
        if (yesAction?.invoke() == null) {
            dialogController.finishFragment()
        }
    }

    /**
     * Handles the call row of the sent-report dialog; this row only has a listener when a dispatch
     * number is present.
     */
    private fun onCallClicked(dialog: AlertDialog, dialogController: ReporterDialogController, view: View?) {
        dialog.dismiss()
        dialogController.finishFragment()
        // The call is placed after the screen has been asked to finish, so the phone app opens as
        // the reporter screen closes.
        dialogController.callReporter()
    }

    /**
     * Handles the close area of the sent-report dialog; it ends the screen in the same way as the
     * done button.
     */
    private fun onSentDoneClicked(dialog: AlertDialog, dialogController: ReporterDialogController, view: View?) {
        dialog.dismiss()
        dialogController.finishFragment()
    }

    private fun onSentOkClicked(dialog: AlertDialog, dialogController: ReporterDialogController, view: View?) {
        dialog.dismiss()
        dialogController.finishFragment()
    }

    /**
     * Only closes the options dialog, so no report type is sent and the screen stays open.
     */
    private fun onCloseOptionsClicked(dialog: AlertDialog, view: View?) = dialog.dismiss()

    /**
     * Unlike the yes and other handlers, this one never finishes the screen, whatever noAction
     * does.
     */
    private fun onNoClicked(dialog: AlertDialog, reporterAlert: ReporterAlert, view: View?) = with(reporterAlert) {
        dialog.dismiss()
        noAction?.invoke()
    }

    /**
     * Each of these three handlers maps one option row to its ReportType and hands it to
     * onSendReport.
     */
    private fun onSendReportClicked(dialog: AlertDialog, dialogController: ReporterDialogController, view: View?) {
        dialog.dismiss()
        dialogController.onSendReport(ReportType.REPORT)
    }

    private fun onSelfDispatchClicked(dialog: AlertDialog, dialogController: ReporterDialogController, view: View?) {
        dialog.dismiss()
        dialogController.onSendReport(ReportType.SELF_DISPATCH)
    }

    private fun onAutoDispatchClicked(dialog: AlertDialog, dialogController: ReporterDialogController, view: View?) {
        dialog.dismiss()
        dialogController.onSendReport(ReportType.AUTO_DISPATCH)
    }

    /**
     * value carries the number that was dialled, and showErrorDialog formats it into the body. The
     * default action returns Unit, so pressing yes only dismisses the alert and does not finish
     * the screen.
     */
    private fun ReporterDialogController.showCallFailedDialog(callNumber: String?, action: () -> Unit = { }) {
        showErrorDialog(
            ReporterAlert(
                R.string.dialNotSupportedTitle, R.string.dialNotSupportedBody,
                yes = R.string.ok,
                no = R.string.cancel,
                icon = R.drawable.ic_general_error,
                false, true, true,
                yesAction = action,
                value = callNumber
            )
        )
    }

    /**
     * No value is passed, so the body text is shown without formatting.
     */
    private fun ReporterDialogController.showNoEmergencyNumberDialog(action: () -> Unit = { }) {
        showErrorDialog(
            ReporterAlert(
                R.string.emergencyPhoneNumberNotDefinedTitle, R.string.emergencyPhoneNumberNotDefinedBody,
                yes = R.string.ok,
                no = R.string.cancel,
                icon = R.drawable.ic_general_error,
                false, true, true,
                yesAction = action
            )
        )
    }

    /**
     * GONE rather than INVISIBLE, so the hidden progress container takes no layout space.
     */
    fun setProgressVisible(show: Boolean) {
        binding.progressContainer.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showReportSentDialog() {
        // Hides any progress left over from sending before the confirmation is shown.
        setProgressVisible(false)

        val interceptLayout = LayoutInflater.from(context).inflate(R.layout.reporter_sent_report_options, null)

        val dialog = AlertDialog.Builder(context)
            .setView(interceptLayout)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialogController = this

        // The close area and the done button both dismiss the dialog and finish the screen.
        interceptLayout.findViewById<View>(R.id.closeViewGroup).setOnClickListener { onSentDoneClicked(dialog, dialogController, it) }

        interceptLayout.findViewById<View>(R.id.doneView).setOnClickListener { onSentOkClicked(dialog, dialogController, it) }

        val okTitleTextView = interceptLayout.findViewById<TextView>(R.id.okTitleTextView)
        okTitleTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, R.string.incidentReportedTitle)

        val imDoneTextView = interceptLayout.findViewById<TextView>(R.id.imDoneTextView)
        imDoneTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, R.string.okImDone)

        val callNumber = viewModel.callCenterData.dispatchNumber
        // TextUtils.isEmpty is true for both null and "", so the call row is removed unless there
        // is a number to show.
        if (!TextUtils.isEmpty(callNumber)) {

            val callTextView = interceptLayout.findViewById<TextView>(R.id.callTextView)
            callTextView.text = StringResolver.resolve(interceptLayout.context, R.string.callTo, callNumber)

            interceptLayout.findViewById<View>(R.id.callView).setOnClickListener { onCallClicked(dialog, dialogController, it) }
        } else {
            interceptLayout.findViewById<View>(R.id.callView).visibility = View.GONE
        }

        val reportingToTitleTextView = interceptLayout.findViewById<TextView>(R.id.reportingToTitleTextView)
        reportingToTitleTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, R.string.reportingTo)

        val reportingToValueTextView = interceptLayout.findViewById<TextView>(R.id.reportingToValueTextView)
        // The dialog names the dispatch center from the call-center data, while the send-options
        // dialog names the user's organization.
        reportingToValueTextView.text = viewModel.callCenterData.dispatchCenter

        dialog.setView(interceptLayout)

        dialog.show()
    }


    /**
     * Offers the allowed report types, or sends the only allowed one without asking.
     */
    @Suppress("ComplexMethod")
    fun showSendReportOptions() {
        val regularReportAllowed = isRegularReportAllowed
        val selfDispatchAllowed = isSelfDispatchAllowed
        val autoDispatchAllowed = isAutoDispatchAllowed

        // Counts how many of the three flags are true, from 0 to 3.
        val reportOptionsCount: Int = arrayOf(
            regularReportAllowed, selfDispatchAllowed, autoDispatchAllowed
        ).count { it }

        // With exactly one allowed type no dialog is built, and that type goes to onSendReport at
        // once. With 0 the code falls through and the dialog opens with all three option rows
        // gone.
        if (reportOptionsCount == 1) {
            when {
                regularReportAllowed -> onSendReport(ReportType.REPORT)
                selfDispatchAllowed -> onSendReport(ReportType.SELF_DISPATCH)
                autoDispatchAllowed -> onSendReport(ReportType.AUTO_DISPATCH)
            }
            return
        }

        val interceptLayout = LayoutInflater.from(context).inflate(R.layout.reporter_send_report_options, null)

        val dialog = AlertDialog.Builder(context)
            .setView(interceptLayout).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialogController = this

        interceptLayout.findViewById<View>(R.id.closeViewGroup).setOnClickListener { onCloseOptionsClicked(dialog, it) }

        val reportTextView = interceptLayout.findViewById<TextView>(R.id.reportTextView)
        reportTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, R.string.sendReport)

        val selfDispatchTextView = interceptLayout.findViewById<TextView>(R.id.selfDispatchTextView)
        selfDispatchTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, R.string.selfDispatch)

        val autoDispatchTextView = interceptLayout.findViewById<TextView>(R.id.autoDispatchTextView)
        autoDispatchTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, R.string.autoDispatch)

        val reportingToTitleTextView = interceptLayout.findViewById<TextView>(R.id.reportingToTitleTextView)
        reportingToTitleTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, R.string.reportingTo)

        val reportingToValueTextView = interceptLayout.findViewById<TextView>(R.id.reportingToValueTextView)
        // Reads the organization name from the shared ConfigurationStore instance rather than from
        // the view model.
        reportingToValueTextView.text = ConfigurationStore.getInstance().userDetails.organizationName

        val sendReportView = interceptLayout.findViewById<View>(R.id.sendReportView)
        // Visibility follows the allow flags checked above. Listeners are set on every row, but a
        // GONE row cannot be tapped. For example, flags true, false, true give a count of 2 and
        // show the report and auto-dispatch rows.
        sendReportView.visibility = if (regularReportAllowed) View.VISIBLE else View.GONE
        sendReportView.setOnClickListener { onSendReportClicked(dialog, dialogController, it) }

        val selfDispatchView = interceptLayout.findViewById<View>(R.id.selfDispatchView)
        selfDispatchView.visibility = if (selfDispatchAllowed) View.VISIBLE else View.GONE
        selfDispatchView.setOnClickListener { onSelfDispatchClicked(dialog, dialogController, it) }

        val autoDispatchView = interceptLayout.findViewById<View>(R.id.autoDispatchView)
        autoDispatchView.visibility = if (autoDispatchAllowed) View.VISIBLE else View.GONE
        autoDispatchView.setOnClickListener { onAutoDispatchClicked(dialog, dialogController, it) }

        dialog.show()
    }

    /**
     * Places a phone call to the dispatch number and reports problems through alerts.
     */
    fun callReporter() {
        // Every branch inside let yields Unit, which is not null, so the elvis branch runs only
        // when dispatchNumber itself is null.
        viewModel.callCenterData.dispatchNumber?.let { callNumber ->
            val intent = Intent(Intent.ACTION_CALL).apply {
                this.data = Uri.parse("tel:$callNumber")
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an
                // Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            }
            try {
                // resolveActivity returns null when no app handles ACTION_CALL, so the failure
                // alert is shown instead of starting the call.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                } else {
                    showCallFailedDialog(callNumber)
                }
            } catch (e: ActivityNotFoundException) {
                // Thrown when the handler disappears between resolving and starting the call.
                showCallFailedDialog(callNumber)
            } catch (e: SecurityException) {
                // ACTION_CALL needs the CALL_PHONE permission, and starting it without that
                // permission throws SecurityException.
                showCallFailedDialog(callNumber)
            }
        } ?: showNoEmergencyNumberDialog()
    }

    /**
     * Uses three states: null means the state is not known yet, so the spinner replaces the
     * switcher; true shows child 1 and false shows child 0.
     */
    fun updateRecordingState(isRecording: Boolean?) {
        if (isRecording != null) {
            binding.bottomInclude.reporterLivestreamViewSwitcher.visibility = View.VISIBLE
            binding.bottomInclude.reporterLivestreamProgressBar.visibility = View.GONE
            // Child 0 is the not-recording view and child 1 the recording view, as the true-to-1
            // mapping sets.
            binding.bottomInclude.reporterLivestreamViewSwitcher.displayedChild = if (isRecording) 1 else 0
            binding.bottomInclude.reporterLivestreamViewSwitcher.isEnabled = true
        } else {
            binding.bottomInclude.reporterLivestreamViewSwitcher.visibility = View.GONE
            binding.bottomInclude.reporterLivestreamProgressBar.visibility = View.VISIBLE
        }
    }


    /**
     * Renders any ReporterAlert. Title, body, icon and buttons each follow the alert's fields, and
     * -1 for body or icon means that part is hidden.
     */
    @Suppress("LongMethod")
    fun showErrorDialog(reporterAlert: ReporterAlert) {
        // Hides the progress container, so an alert never shows over a spinner.
        setProgressVisible(false)
        val interceptLayout = LayoutInflater.from(context).inflate(R.layout.reporter_generic_error, null)

        val dialog = AlertDialog.Builder(context)
            .setView(interceptLayout)
            .create()
        // dismissAction is tied to the dismiss listener, so it fires after any close: every button
        // handler, the close area, and back or outside taps when the dialog can be cancelled.
        reporterAlert.dismissAction?.let { action -> dialog.setOnDismissListener { action() } }
        with(reporterAlert.hasCloseButton) {
            // Only an explicit false counts here; null keeps the dialog cancellable and the close
            // area visible.
            if (this == false) {
                dialog.setCancelable(false)
            }
        }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val errorTitleTextView = interceptLayout.findViewById<TextView>(R.id.errorTitleTextView)
        errorTitleTextView.text = PlaceAddressUtils.getHtmlText(interceptLayout.context, reporterAlert.title)
        // The red color is used only when hasRedTitle is true; null falls back to the regular
        // color.
        errorTitleTextView.setTextColor(interceptLayout.resources.getColor(
            if (reporterAlert.hasRedTitle == true) R.color.reporterErrorTitleRedTextColor
            else R.color.reporterErrorTitleRegularTextColor,
            null
            )
        )

        if (reporterAlert.body != -1) {
            val errorBodyTextView = interceptLayout.findViewById<TextView>(R.id.errorBodyTextView)
            // extraBody is appended after a colon, once the body is formatted. For example, a body of
            // "Upload failed" with extraBody "timeout" gives "Upload failed: timeout".
            val error = "${PlaceAddressUtils.getHtmlText(interceptLayout.context, reporterAlert.body)}"
            // With a value, the body is used as a format string. For example, a body of "Cannot
            // dial %s" with value "1234" gives "Cannot dial 1234". Without a value, the body is
            // used as it is.
            errorBodyTextView.text = (reporterAlert.value?.let { String.format(error, it) } ?: error) +
                    (if (reporterAlert.extraBody == null) "" else ": ${reporterAlert.extraBody}")
        } else {
            interceptLayout.findViewById<TextView>(R.id.errorBodyTextView).visibility = View.GONE
        }
        // -1 hides the image view; any other value is used as a drawable resource id.
        if (reporterAlert.icon != -1) {
            interceptLayout.findViewById<ImageView>(R.id.errorImageView).setImageResource(reporterAlert.icon)
        } else {
            interceptLayout.findViewById<ImageView>(R.id.errorImageView).visibility = View.GONE
        }

        val dialogController = this

        // The close area only dismisses, so dismissAction still runs but yes, no and other actions
        // do not.
        interceptLayout.findViewById<View>(R.id.closeViewGroup).setOnClickListener { dismissDialog(dialog, it) }
        // INVISIBLE keeps the close area's space in the layout, so the header does not shift when
        // it is hidden.
        interceptLayout.findViewById<View>(R.id.closeViewGroup).visibility =
            if (reporterAlert.hasCloseButton == false) View.INVISIBLE else View.VISIBLE

        // Yes buttons
        interceptLayout.findViewById<TextView>(R.id.yesSingleTextView).visibility =
            if (reporterAlert.hasNoButton == false || reporterAlert.other != null) View.VISIBLE else View.GONE
        val buttonsContainerViewGroup = interceptLayout.findViewById<ViewGroup>(R.id.buttonsContainerViewGroup)
        // Button layouts by case. If hasNoButton is false and there is no other button, only the
        // single yes button shows. If there is no other button and hasNoButton is anything else,
        // the row shows no and yes. If there is an other button, the single yes shows above a row
        // with only no, and the other button is added below.
        buttonsContainerViewGroup.visibility =
            if (reporterAlert.hasNoButton == false && reporterAlert.other == null) View.GONE else View.VISIBLE
        // Yes Single Button
        val yesSingleTextView = interceptLayout.findViewById<TextView>(R.id.yesSingleTextView)
        yesSingleTextView.text = PlaceAddressUtils.getHtmlText(yesSingleTextView.context, reporterAlert.yes)
        yesSingleTextView.setOnClickListener { onYesSingleClicked(dialog, reporterAlert, dialogController, it) }

        // No Button
        val noTextView = interceptLayout.findViewById<TextView>(R.id.noTextView)
        noTextView.text = PlaceAddressUtils.getHtmlText(noTextView.context, reporterAlert.no)
        // The no button is always visible inside the row, so hiding the whole container is the
        // only way to remove it.
        noTextView.visibility = View.VISIBLE
        noTextView.setOnClickListener { onNoClicked(dialog, reporterAlert, it) }

        // Yes Button
        val yesTextView = interceptLayout.findViewById<TextView>(R.id.yesTextView)
        yesTextView.visibility = if (reporterAlert.other == null) View.VISIBLE else View.GONE
        // The separator sits between no and yes, so it is shown and hidden together with the yes
        // button.
        interceptLayout.findViewById<View>(R.id.buttonsContainerViewGroupSeparator).visibility = yesTextView.visibility
        yesTextView.text = PlaceAddressUtils.getHtmlText(yesTextView.context, reporterAlert.yes)
        yesTextView.setOnClickListener { onPositiveClicked(dialog, reporterAlert, dialogController, it) }

        // Other Button (if is on Yes)
        reporterAlert.other?.let {
            // Shown only when the alert names an other label, and that label doubles as the button
            // text resource.
            val otherSingleTextView = interceptLayout.findViewById<TextView>(R.id.otherSingleTextView)
            otherSingleTextView.visibility = View.VISIBLE
            otherSingleTextView.text = PlaceAddressUtils.getHtmlText(otherSingleTextView.context, it)
            otherSingleTextView.setOnClickListener { onOtherClicked(dialog, reporterAlert, dialogController, it) }
        }

        dialog.show()
    }

    /**
     * Used only by the close area; it adds nothing beyond dismissing.
     */
    private fun ReporterDialogController.dismissDialog(dialog: AlertDialog, view: View) = dialog.dismiss()

    /**
     * Same result as onPositiveClicked, used for the single yes button.
     */
    private fun ReporterDialogController.onYesSingleClicked(dialog: AlertDialog, reporterAlert: ReporterAlert, dialogController: ReporterDialogController, view: View) = with(reporterAlert) {
        dialog.dismiss()
        if (yesAction?.invoke() == null) {
            dialogController.finishFragment()
        }
    }
}
