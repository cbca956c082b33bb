/*
 * Builds and shows a one-off alert dialog from a ReporterAlert, filling a fixed layout's title,
 * body, icon and buttons from the alert's fields. showReporterAlert does all the wiring and then
 * shows the dialog. Each button's private click handler dismisses the dialog, and the yes and no
 * handlers also run the matching action from the alert. A dismiss action, when given, is attached
 * as a dismiss listener, so it runs on every dismissal, including ones caused by the buttons. The
 * companion helper separately decides from a transmission change event whether transmission counts
 * as unavailable.
 */
package com.calvelia.nfresponder.apis.features.channels.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.pelberen.sdk.models.TransmissionType
import app.transmission.events.ContactTransmissionChangeEvent
import app.incident.ReporterAlert
import places.getHtmlText

/**
 * Holds only the Context used to inflate the layout and build the dialog; each showReporterAlert
 * call makes a new dialog, so no dialog state is kept between calls.
 */
class ReporterErrorDialog(private val context: Context) {
    fun setProgressVisible(show: Boolean) {

    }

    /**
     * Nullable Boolean flags are compared with true or false explicitly, so null takes the branch
     * an unset value falls into: for hasCloseButton and hasNoButton null acts like true, and for
     * hasRedTitle null acts like false.
     */
    fun showReporterAlert(reporterAlert: ReporterAlert) {
        setProgressVisible(false)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.reporter_generic_error, null)
        val alertDialog = AlertDialog.Builder(context).setView(dialogView).create()

        reporterAlert.dismissAction?.let { dialogOnDismissAction ->
            alertDialog.setOnDismissListener { dialogInterface ->
                invokeOnDismiss(dialogOnDismissAction, dialogInterface)
            }
        }

        // Only an explicit false makes the dialog non-cancelable; true or null leaves back-button
        // dismissal on.
        if (reporterAlert.hasCloseButton == false)
            alertDialog.setCancelable(false) // disable closing the dialog with the back button

        // Clears the window background so only the inflated layout's own background shows.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogView.findViewById<TextView>(R.id.errorTitleTextView).text =
            getHtmlText(dialogView.context, reporterAlert.title)
        dialogView.findViewById<TextView>(R.id.errorTitleTextView).setTextColor(
            dialogView.resources.getColor(
                if (reporterAlert.hasRedTitle == true) R.color.reporterErrorTitleRedTextColor else R.color.reporterErrorTitleRegularTextColor,
                null
            )
        )

        // A body of -1 means no body, and the body view is hidden. Otherwise extraBody is joined
        // after ": ", so a body of "Failed" with extraBody "timeout" reads "Failed: timeout". The
        // join happens after formatting, so extraBody is never part of the format pattern.
        if (reporterAlert.body != -1) {
            var bodyText =
                "${getHtmlText(dialogView.context, reporterAlert.body)}"
            // the body is only used as a format pattern when a value is supplied
            reporterAlert.value?.let { bodyText = String.format(bodyText, it) }
            bodyText += if (reporterAlert.extraBody == null) "" else ": ${reporterAlert.extraBody}"
            dialogView.findViewById<TextView>(R.id.errorBodyTextView).text = bodyText
        } else
            dialogView.findViewById<TextView>(R.id.errorBodyTextView).visibility = View.GONE

        if (reporterAlert.icon != -1)
            dialogView.findViewById<ImageView>(R.id.errorImageView).setImageResource(
                reporterAlert.icon
            )
        else
            dialogView.findViewById<ImageView>(R.id.errorImageView).visibility = View.GONE

        dialogView.findViewById<View>(R.id.closeViewGroup).setOnClickListener {
            onCloseClick(
                alertDialog,
                it
            )
        }
        // INVISIBLE rather than GONE keeps the close area's space in the layout while hiding it.
        dialogView.findViewById<View>(R.id.closeViewGroup).visibility =
            if (reporterAlert.hasCloseButton == false) View.INVISIBLE else View.VISIBLE

        // hasNoButton and other choose the button layout. With hasNoButton false and other null,
        // only yesSingleTextView shows. With hasNoButton null or true and other null, only the
        // button container shows. With other set, both show.
        dialogView.findViewById<TextView>(R.id.yesSingleTextView).visibility =
            if (reporterAlert.hasNoButton == false || reporterAlert.other != null) View.VISIBLE else View.GONE
        dialogView.findViewById<ViewGroup>(R.id.buttonsContainerViewGroup).visibility =
            if (reporterAlert.hasNoButton != false || reporterAlert.other != null) View.VISIBLE else View.GONE
        dialogView.findViewById<TextView>(R.id.yesSingleTextView).text =
            getHtmlText(dialogView.context, reporterAlert.yes)
        dialogView.findViewById<TextView>(R.id.yesSingleTextView).setOnClickListener {
            onYesSingleClick(
                alertDialog,
                reporterAlert,
                it
            )
        }

        dialogView.findViewById<TextView>(R.id.noTextView).text =
            getHtmlText(dialogView.context, reporterAlert.no)
        dialogView.findViewById<TextView>(R.id.noTextView).visibility = View.VISIBLE
        dialogView.findViewById<TextView>(R.id.noTextView)
            .setOnClickListener {
                onNoClick(
                    alertDialog,
                    reporterAlert,
                    it
                )
            }

        // yesTextView and its separator appear only when other is null; the separator copies the
        // yes view's visibility so the two always show or hide together.
        dialogView.findViewById<TextView>(R.id.yesTextView).visibility =
            if (reporterAlert.other == null) View.VISIBLE else View.GONE
        dialogView.findViewById<View>(R.id.buttonsContainerViewGroupSeparator).visibility =
            dialogView.findViewById<TextView>(R.id.yesTextView).visibility
        dialogView.findViewById<TextView>(R.id.yesTextView).text =
            getHtmlText(dialogView.context, reporterAlert.yes)
        dialogView.findViewById<TextView>(R.id.yesTextView)
            .setOnClickListener { onYesTextClick(alertDialog, reporterAlert, it) }

        // When other is null, the other button's visibility and text are left as the layout
        // defines them.
        if (reporterAlert.other != null) {
            dialogView.findViewById<TextView>(R.id.otherSingleTextView).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.otherSingleTextView).text =
                getHtmlText(dialogView.context, reporterAlert.other)
            dialogView.findViewById<TextView>(R.id.otherSingleTextView)
                .setOnClickListener { onOtherClick(alertDialog, it) }
        }

        alertDialog.show()
    }


    /**
     * Dismisses first, then runs noAction if present; a dismiss action from the alert also fires
     * for this dismissal through the listener.
     */
    private fun onNoClick(alertDialog: AlertDialog, reporterAlert: ReporterAlert, view: View) {
        alertDialog.dismiss()
        reporterAlert.noAction?.invoke()
    }

    /**
     * Same flow as the no handler, but runs yesAction; onYesTextClick behaves identically for the
     * container's yes button.
     */
    private fun onYesSingleClick(alertDialog: AlertDialog, reporterAlert: ReporterAlert, view: View) {
        alertDialog.dismiss()
        reporterAlert.yesAction?.invoke()
    }

    private fun onCloseClick(alertDialog: AlertDialog, view: View) {
        alertDialog.dismiss()
    }

    /**
     * Only dismisses; no action from the alert is run by this handler itself.
     */
    private fun onOtherClick(alertDialog: AlertDialog, view: View) {
        alertDialog.dismiss()
    }

    private fun onYesTextClick(alertDialog: AlertDialog, reporterAlert: ReporterAlert, view: View) {
        alertDialog.dismiss()
        reporterAlert.yesAction?.invoke()
    }

    /**
     * Runs the alert's dismiss action; the DialogInterface argument is not used.
     */
    private fun invokeOnDismiss(function: () -> Unit, dialogInterface: DialogInterface) {
        function.invoke()
    }


    companion object {

        /** Transmission is unavailable when there is none, the contact is busy
         * or the transmission is not the focused one for this user (isTransmitting false).
         */
        fun isTransmissionUnavailable(contactTransmissionChangeEvent: ContactTransmissionChangeEvent): Boolean {
            // Returns false only when the type is none of None, BusyAudio or BusyVideo and
            // isTransmitting is true; for example, BusyAudio with isTransmitting true still
            // returns true.
            return contactTransmissionChangeEvent.transmissionType == TransmissionType.None
                    || contactTransmissionChangeEvent.transmissionType == TransmissionType.BusyAudio
                    || contactTransmissionChangeEvent.transmissionType == TransmissionType.BusyVideo
                    || !contactTransmissionChangeEvent.isTransmitting
        }
    }
}
