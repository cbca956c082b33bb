/*
 * Base class for a form field view: it inflates a clear button, a status switcher and a mandatory
 * marker against the parent without attaching them, and leaves the field's own content to
 * subclasses. `bind` stores the record, then wires touch listeners and calls `initContent`. Last
 * it shows the error row and applies the record's status. Each touch listener pushes the bound
 * record into `onFocusLiveData`, so focus is reported from any of the accessory views.
 * `fieldRecord` is lateinit, so `bind` must run before `updateStatus`, `isMandatoryEmpty` or any
 * touch on the accessory views.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import app.form.fields.CameraLauncher
import util2.StringResolver

abstract class AbstractDynamicFieldView(
    val context: Context,
    private val parent: ViewGroup,
    @get:JvmName("viewLifecycleOwnerValue") val viewLifecycleOwner: LifecycleOwner,
    @get:JvmName("onFocusLiveDataValue") val onFocusLiveData: MutableLiveData<FieldRecord>,
    @get:JvmName("onChangedActionValue") val onChangedAction: (FieldRecord) -> LiveData<Status>,
    @get:JvmName("resultLauncherValue") val resultLauncher: CameraLauncher,
) {

    /**
     * Several values share one look in `updateStatus`: Abort and Mandatory look like Fail, and
     * Invalid looks like Success.
     */
    enum class Status {
        None,
        Progress,
        Pending,
        Success,
        Fail,
        Invalid,
        Abort,
        Mandatory
    }

    /**
     * Inflated with attachToRoot false: the parent only provides layout params, so the caller must
     * add the view to a layout itself.
     */
    @get:JvmName("clearViewValue") val clearView = LayoutInflater.from(context)
        .inflate(R.layout.dynamic_field_clear, parent, false)

    @get:JvmName("statusSwitcherValue") val statusSwitcher = LayoutInflater.from(context)
        .inflate(R.layout.dynamic_field_status, parent, false) as ViewSwitcher

    @get:JvmName("mandatoryViewValue") val mandatoryView = LayoutInflater.from(context)
        .inflate(R.layout.dynamic_field_mandatory, parent, false) as TextView

    fun getClearView(): View = clearView

    /**
     * Set only by `bind`; the touch listeners read it when a touch happens, not when they are
     * installed.
     */
    lateinit var fieldRecord: FieldRecord

    fun getMandatoryView(): TextView = mandatoryView

    fun getContext2(): Context =
        context

    fun getOnChangedAction(): (FieldRecord) -> LiveData<Status> = onChangedAction

    fun getOnFocusLiveData(): MutableLiveData<FieldRecord> = onFocusLiveData

    // View whose enabled and clickable state follows the field status.
    abstract fun getContainerView(): View

    fun getParentView(): ViewGroup =
        parent

    fun getResultLauncher(): CameraLauncher =
        resultLauncher

    fun getStatusSwitcher(): ViewSwitcher = statusSwitcher

    private fun initClearView() {
        clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView).setTextColor(
            context.resources.getColorStateList(R.color.dropdown_clear_tint, null)
        )
        // Returning false leaves the touch unconsumed, so the view's own click handling still runs
        // after focus is reported.
        clearView.setOnTouchListener { _, _ ->
            onFocusLiveData.value = fieldRecord
            false
        }
    }

    fun setClearText(clearText: String?) {
        clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView).text = clearText
    }

    fun setClearEnabled(isEnabled: Boolean) {
        clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView).isEnabled = isEnabled
    }

    private fun initMandatoryView() {
        // `== true` treats a null flag the same as false. INVISIBLE rather than GONE keeps the
        // marker's space, so the row does not shift between fields.
        mandatoryView.visibility =
            if (fieldRecord.isMandatoryPresented && fieldRecord.isMobileRequired == true)
                View.VISIBLE
            else
                View.INVISIBLE

        mandatoryView.setOnTouchListener { _, _ ->
            onFocusLiveData.value = fieldRecord
            false
        }
    }

    private lateinit var progressBar: ProgressBar

    private lateinit var statusImageView: ImageView

    private fun createProgressBar() {
        progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleLarge)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.INVISIBLE
    }

    open fun onStatusChanged(status: Status) {
    }

    private fun initStatusView() {
        // Must run before `updateStatus`, which writes to this lateinit image view.
        statusImageView = statusSwitcher.findViewById(R.id.statusImageView)
        statusSwitcher.setOnTouchListener { _, _ ->
            onFocusLiveData.value = fieldRecord
            false
        }
    }

    fun getResString(stringRes: Int): String =
        StringResolver.resolve(context, stringRes)

    /**
     * Example: "Ünit  name(END)" loses "Ü", then "(END)", then the double space becomes single,
     * giving "nit name". `\p{C}` also removes the tabs and line breaks the previous step kept.
     * Only one pass collapses spaces, so three spaces in a row end up as two.
     */
    protected fun sanitizeTitle(title: String): CharSequence {
        return title.replace(Regex("[^\\x00-\\x7F]"), "")
            .replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
            .replace(Regex("\\p{C}"), "")
            .replace("(END)", "")
            .replace("  ", " ")
            .trim()
    }

    fun getViewLifecycleOwner(): LifecycleOwner =
        viewLifecycleOwner

    /**
     * Only Progress disables the container; every other status re-enables it. The marker turns red
     * for Mandatory, Fail and Abort and teal for Success and Invalid; other statuses keep its last
     * colour. The error row is not refreshed here, only in `bind`.
     */
    fun updateStatus(status: Status) {
        when (status) {
            Status.Mandatory, Status.Fail, Status.Abort -> {
                statusImageView.setImageResource(R.drawable.ic_validation)
                mandatoryView.setTextColor(context.getColor(R.color.light_red))
                statusSwitcher.displayedChild = 0
                getContainerView().apply {
                    this.isEnabled = true
                    this.isClickable = true
                }
            }

            Status.None -> {
                statusImageView.setImageDrawable(null)
                statusSwitcher.displayedChild = 0
                getContainerView().apply {
                    this.isEnabled = true
                    this.isClickable = true
                }
            }

            Status.Progress -> {
                getContainerView().apply {
                    this.isEnabled = false
                    this.isClickable = false
                }
                statusImageView.setImageDrawable(null)
                // Child 1 of the switcher replaces the status icon while work is running.
                statusSwitcher.displayedChild = 1
            }

            Status.Success, Status.Invalid -> {
                statusImageView.setImageResource(R.drawable.ic_check_green_24dp)
                mandatoryView.setTextColor(context.getColor(R.color.tealish))
                statusSwitcher.displayedChild = 0
                getContainerView().apply {
                    this.isEnabled = true
                    this.isClickable = true
                }
            }

            Status.Pending -> {
                statusImageView.setImageResource(R.drawable.updates)
                statusSwitcher.displayedChild = 0
                getContainerView().apply {
                    this.isEnabled = true
                    this.isClickable = true
                }
            }
        }
        // The status is written back after the views change, so a later `bind` of the same record
        // restores this state.
        fieldRecord.status = status
    }

    fun bind(fieldRecord: FieldRecord) {
        // Stored first because the init steps and their touch listeners read the record.
        this.fieldRecord = fieldRecord

        initClearView()
        initMandatoryView()
        initStatusView()
        createProgressBar()
        // Runs before `updateErrorView` and `updateStatus`, which both call `getContainerView`.
        initContent()
        updateErrorView()
        // A record with no status is shown as None.
        updateStatus(fieldRecord.status ?: Status.None)
    }

    abstract fun initContent()

    /**
     * Fail shows the upload-failed text with a visible retry label. Mandatory shows the mandatory
     * text with the retry label invisible. Any other status hides the row entirely. The safe call
     * skips container views that have no error row.
     */
    private fun updateErrorView() {
        val stringRes = when (fieldRecord.status) {
            Status.Fail -> R.string.fieldUploadFailed
            Status.Mandatory -> R.string.fieldIsMandatory
            else -> R.string.empty
        }

        getContainerView().findViewById<LinearLayout>(R.id.dynamicFieldErrorContainer)?.apply {
            visibility = if (fieldRecord.status == Status.Fail || fieldRecord.status == Status.Mandatory)
                View.VISIBLE
            else
                View.GONE

            findViewById<TextView>(R.id.dynamicFieldErrorTextView).text =
                StringResolver.resolve(this@AbstractDynamicFieldView.context, stringRes)

            findViewById<TextView>(R.id.dynamicFieldTryAgainTextView).apply {
                visibility =
                    if (fieldRecord.status == Status.Mandatory) View.INVISIBLE else View.VISIBLE
                text = StringResolver.resolve(this.context, R.string.fieldUploadAgain)
            }
        }
    }

    /**
     * `TextUtils.isEmpty` is true for both null and "", so an unset value on a required field
     * counts as empty.
     */
    fun isMandatoryEmpty(): Boolean =
        fieldRecord.isMandatoryPresented
                && fieldRecord.isMobileRequired == true
                && TextUtils.isEmpty(fieldRecord.value)

}
