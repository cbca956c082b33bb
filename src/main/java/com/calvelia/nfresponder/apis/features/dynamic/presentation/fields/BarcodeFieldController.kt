package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ViewSwitcher

import androidx.activity.result.ActivityResult
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import app.form.fields.CameraLauncher
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.utils.resource.Resource
import ui.ScanIntegrator
import util2.StringResolver

/**
 * Controller for the barcode-scan field.
 *
 * Launches the scanner through [ScanIntegrator] and, when the field is linked to another control,
 * checks the scanned value against the value of that control.
 *
 * @param context the context used to inflate views and resolve strings.
 * @param parent the parent view group.
 * @param viewLifecycleOwner the lifecycle owner bound to the view's life-cycle.
 * @param onFocusLiveData live data carrying the focused field record.
 * @param onChangedAction the function applying changed values.
 * @param resultLauncher launcher used to start the scan activity.
 */
class BarcodeFieldController(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    resultLauncher: CameraLauncher
) : AbstractDynamicFieldController(
    context,
    parent,
    viewLifecycleOwner,
    onFocusLiveData,
    onChangedAction,
    resultLauncher,
) {

    /** Publishes the latest result or failure of the barcode workflow for the view state layer. */
    private val resultLiveData = MutableLiveData<Resource<String>>()

    /**
     * Launches the scan activity from the host fragment; the result is handled by [handleScanResult].
     *
     * @param triggerView the view that launched the scan used for viewing context.
     */
    private fun startScan(triggerView: View) {
        // The scanner is started from the host fragment.
        val scanIntent = ScanIntegrator
            .forFragment(resultLauncher.fragment)
            .apply {
                // Only the formats in SCAN_FORMATS are recognised, and the scan screen does not
                // rotate.
                setBarcodeFormats(ScanIntegrator.SCAN_FORMATS)
                setOrientationLocked(true)
                setBeepEnabled(true)
            }
        // triggerView is captured so the result updates the same row that started the scan.
        resultLauncher.launchActivity({ scanResult: ActivityResult ->
            handleScanResult(scanResult, triggerView)
            }, scanIntent.createScanIntent() )
    }

    /**
     * Determines whether the scan matches the value of the control the field is compared to.
     *
     * @return true if the scan value matches the comparison record, false if not and null if no comparison is needed.
     */
    private fun isScanMatchingValue(): Boolean? {
        // When controlToCompareTo is null the result is null and no comparison is made.
        val compareRecord = fieldRecord.controlToCompareTo
            ?.run {
                resultLauncher.findFieldRecord(compareToId )
            }
        return compareRecord
            ?.let { compareRecord ->
                val value = when(compareRecord.fieldType) {
                    // Labels are compared by title, text boxes by value2 and other types by
                    // fieldValue.value3.
                    FieldRecord.FieldType.Label -> compareRecord.title
                    FieldRecord.FieldType.TextBox -> compareRecord.value
                    else -> compareRecord.fieldValue.value
                }
                // Exact, case-sensitive string equality against this field's value2.
                value == fieldRecord.value
            }
    }

    /**
     * Parses the scanner response and updates field state alongside the UI.
     *
     * @param activityResult the activity result received.
     * @param triggerView the view that launched the scan used as viewing context.
     */
    private fun handleScanResult(activityResult: ActivityResult, triggerView: View) {
        // Only a cancel on an empty mandatory field stops here; any other cancel goes on to
        // parsing.
        if (activityResult.resultCode == Activity.RESULT_CANCELED && isMandatoryEmpty()) {
            // Cancelled scan: publish an empty success.
            resultLiveData.setValue(Resource.success(""))
            return
        }

        // Both a null result and null contents end in the scanFailed error at the bottom.
        val roughResult = ScanIntegrator.parseActivityResult(activityResult.resultCode, activityResult.data)
        roughResult
            ?.contents
            ?.let { capturedText ->
                // Save the text data.
                fieldRecord.value = capturedText
                fieldRecord.fieldValue.value = capturedText
                // Verify comparison validation
                val validation = isScanMatchingValue()
                // Adjust dynamic views visibility if required.
                if (validation != null) {
                    val isValid = validation
                    // The banner is updated before the dialog opens, so it already shows the
                    // mismatch behind it.
                    updateExtrasVisibility(validation, triggerView)
                    // The invalid result is published whatever the user then picks in the dialog.
                    if (!isValid) showScanDialog(triggerView)
                    resultLiveData.setValue(
                        if (isValid) Resource.success(capturedText)
                        else Resource.invalid(
                            getResString(R.string.scanNotValid),
                            capturedText
                        )
                    )
                    // Returns keep a read scan from falling through to the failure branch.
                    return
                }
                // No comparison result: either no comparison is set or the compared record is not available.
                resultLiveData.setValue(Resource.success(capturedText))
                return
            }
        // No scan contents could be read.
        resultLiveData.setValue(Resource.error(StringResolver.resolve(context, R.string.scanFailed), ""))
    }

    /**
     * Presents the rescan dialog to the user when the scanned value does not match the compared value.
     *
     * @param triggerView The anchor view needed to restart the scanning workflow.
     */
    private fun showScanDialog(triggerView: View) {

        // No parent is given because the dialog window hosts the view.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dynamic_field_scan_barcode, null)
        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
        // Transparent window background
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // The two close icons and the cancel button dismiss the dialog.
        dialogView
            .findViewById<ImageView>(R.id.scanCloseImageView)
            .setOnClickListener {
                alertDialog.dismiss()
            }
        dialogView
            .findViewById<ImageView>(R.id.scanXCloseImageView)
            .setOnClickListener {
                alertDialog.dismiss()
            }
        dialogView
            .findViewById<Button>(R.id.cancelScanButton)
            .setOnClickListener {
                alertDialog.dismiss()
            }

        // Scan again dismisses the dialog and restarts the scan.
        dialogView
            .findViewById<View>(R.id.scanAgainButton)
            .setOnClickListener {
                alertDialog.dismiss()
                // The dialog is dismissed first; the new scan reports through the same
                // resultLiveData.
                startScan(triggerView)
            }

        alertDialog.show()
    }

    /**
     * Toggles the comparison banner and the associated icon.
     * The banner is shown only when a comparison could be made.
     *
     * @param isMatching True if the scan matches with the compared value, false if not and null whether there is no comparison to be made.
     */
    private fun updateExtrasVisibility(isMatching: Boolean?, anchorView: View) {
        anchorView.findViewById<LinearLayout>(R.id.extrasContainerLayout)
            .run {
                // With no comparison the whole container is hidden, so the switcher state does not
                // matter.
                visibility = if (isMatching == null) View.GONE else View.VISIBLE
                findViewById<ViewSwitcher>(R.id.dynamicFieldBarcodeViewSwitcher)
                    .run {
                        // Child 0 shows a match, child 1 a mismatch.
                        displayedChild = if (isMatching == true) 0 else 1
                    }
            }
    }

    /**
     * Every call returns the same live data, so observers from earlier calls also receive later
     * scan results.
     */
    override fun createValueSource(anchorView: View): LiveData<Resource<String>> {
        startScan(anchorView)
        return resultLiveData
    }

    override val placeholderText: String get() = StringResolver.resolve(context, R.string.scanBarcode)

    override val defaultValueText: String get() = StringResolver.resolve(context, R.string.clearBarcode)

    override val iconResource: Int get() = R.drawable.ic_barcode

    override fun onViewInflated(anchorView: View) {
        anchorView
            .findViewById<LinearLayout>(R.id.extrasContainerLayout)
            .apply {
                // Each call adds another validation view; this relies on being called once per
                // inflated row.
                val extraView = LayoutInflater.from(this@BarcodeFieldController.context)
                    .inflate(R.layout.dynamic_field_barcode_validation, null)
                addView(extraView)
            }
    }

    override fun onFieldCleared(anchorView: View) {
        anchorView
            .findViewById<LinearLayout>(R.id.extrasContainerLayout)
            .visibility = View.GONE
    }

    override fun createRetryData(anchorView: View): LiveData<Resource<String>> {
        // Re-validates the value already stored in the field record
        val data = MutableLiveData<Resource<String>>()
        // Checks only the stored value and does not start a new scan.
        isScanMatchingValue()
            ?.run {
                // It was meaningful to compare values
                val value = if (this) Resource.success(fieldRecord.value?:"")
                        else Resource.invalid(getResString(R.string.scanNotValid), fieldRecord.value?:"")
                data.setValue(value)
                }
            // Without value comparison the stored value is reported as success
            ?: run {
                // A null stored value is reported as an empty string.
                data.setValue(Resource.success(fieldRecord.value?:""))
            }
        return data
    }

    override fun onFieldBound(anchorView: View) {
        // The banner is restored on bind only when a value is already stored.
        if (!TextUtils.isEmpty(fieldRecord.value)) {
            updateExtrasVisibility(isScanMatchingValue(), anchorView)
        }
        // Re-check the comparison when another field gets the focus
        onFocusLiveData.observe(viewLifecycleOwner, BarcodeChangeObserver { anyRecord ->
            if (anyRecord.id != fieldRecord.id)
                updateExtrasVisibility(isScanMatchingValue(), anchorView)
        })
    }

    /**
     * Observer relaying focused record changes to [function].
     */
    private class BarcodeChangeObserver( private val function: (FieldRecord) -> Unit) : Observer<FieldRecord> {
        override fun onChanged(data: FieldRecord) {
            function(data)
        }
    }
}
