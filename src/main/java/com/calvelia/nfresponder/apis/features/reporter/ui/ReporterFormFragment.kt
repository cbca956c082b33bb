/*
 * Adapts the shared dynamic form screen to the reporter flow. It places the form inside a header
 * layout and shares a ReporterViewModel with the parent fragment. onAttach reads the form keys
 * from the arguments and starts loading; onCreate then replaces the arguments with a reporter-mode
 * bundle. Loads and status checks send NAVIGATION_RESULTS fragment results that say whether
 * reporting is enabled, and the view model's navigation LiveData controls the header card and
 * resets field statuses. Errors passed to showError become a ReporterAlert that is posted to the
 * view model.
 */
package com.calvelia.nfresponder.apis.features.reporter.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.model.FormKeys
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import com.calvelia.nfresponder.apis.features.dynamic.ui.DynamicFormFragment
import com.calvelia.nfresponder.apis.features.dynamic.ui.DynamicFormFragment.HandleImageLoadInProgressMessage
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.utils.resource.Resource
import places.getHtmlText
import app.incident.ReporterAlert

class ReporterFormFragment : DynamicFormFragment() {

    /**
     * Scoped with requireParentFragment, so this fragment and its parent use the same view model
     * instance. It throws IllegalStateException if accessed while the fragment has no parent
     * fragment.
     */
    private val viewModel: ReporterViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    /**
     * Set from the arguments in onAttach and observeFormKeys, and by bindFormKeys. It stays null
     * when there are no arguments and nothing has been bound.
     */
    private var formKeys: FormKeys? = null

    /**
     * Keys of the NAVIGATION_RESULTS bundles, so whatever listens for that result must read these
     * same strings.
     */
    companion object {
        private const val NAVIGATION_RESULTS = "NAVIGATION_RESULTS"
        private const val FROM_KEY = "from"
        private const val NAVIGATION_ACTION_KEY = "navigationAction"
        private const val REPORT_ACTION = "reportAction"
        private const val PREV_ACTION = "prevAction"
        private const val IS_PREV = "isPrev"
        private const val IS_NEXT_ENABLED = "isNextEnabled"
        private const val IS_REPORT_ENABLED = "isReportEnabled"
    }

    /**
     * Every record is marked as having its mandatory state presented. The mandatory info text is
     * chosen only if at least one record has isMobileRequired exactly true; null counts as not
     * required.
     */
    override fun onRecordsLoaded(lansaVex: List<FieldRecord>) {
        lansaVex.forEach { record ->
            record.isMandatoryPresented = true
        }

        val mobileRequiredRecord = lansaVex.firstOrNull {
            it.isMobileRequired == true
        }

        updateFormInfo(mobileRequiredRecord != null)
    }

    /**
     * String resources for the dialog the base class shows when a report is sent while form images
     * are still loading.
     */
    override fun getDialogText(): HandleImageLoadInProgressMessage {
        return HandleImageLoadInProgressMessage(
            titleRes = R.string.sendReportWhileFormImagesLoadingTitle,
            bodyRes = R.string.sendReportWhileFormImagesLoadingBody,
            continueRes = R.string.sendReportWhileFormImagesLoadingSend,
            stayRes = R.string.sendReportWhileFormImagesLoadingStay
        )
    }

    /**
     * Empty on purpose, so the base class leave dialog never appears on this screen.
     */
    override fun showDefaultLeaveDialog() {
        // override default dialog
    }

    override fun observeFormResources(formKeys: FormKeys): LiveData<Resource<List<FieldRecord>>> {
        return viewModel.getFormFields(formKeys)
    }
    /**
     * Returns without changes until incidentTypes has a value and the view exists, so earlier
     * calls leave the header texts as they were.
     */
    private fun updateFormInfo(isMandatoryForm: Boolean) {
        viewModel.incidentTypes.value ?: return
        val view = view ?: return

        val text = if (isMandatoryForm) {
            R.string.reporterFormInfo
        } else {
            R.string.reporterFormOptionalInfo
        }

        view.findViewById<TextView>(R.id.formInfoTextView).text = getHtmlText(requireContext(), text)
        val html = viewModel.getFormTitle()
        view.findViewById<TextView>(R.id.templateTypeTextView).text = html
        // The title view is hidden when getFormTitle returns null or an empty string.
        view.findViewById<TextView>(R.id.templateTypeTextView).isVisible = !TextUtils.isEmpty(html)
    }

    /**
     * When arguments exist, rebuilds formKeys from them, and Bundle getters return 0 for missing
     * entries. Otherwise it emits whatever formKeys already holds, which may be null.
     */
    override fun observeFormKeys(savedInstanceState: Bundle?): LiveData<FormKeys> {
        val keys = MutableLiveData<FormKeys>()
        arguments?.let { bundle ->
            formKeys = FormKeys(
                bundle.getInt("templateId"),
                bundle.getLong("missionKindId"),
                bundle.getInt("dynamicFieldsSource")
            )
        }
        keys.value = formKeys
        return keys
    }

    /**
     * The status depends only on isMissingRequired. Each call also sends the hasUnfilledField
     * result as isReportEnabled, so the report button follows every status check.
     */
    override fun observeRecordStatus(fieldRecord: FieldRecord): LiveData<Status> {
        val status = MutableLiveData<Status>()
        val hasValidField = viewModel.hasUnfilledField()
        status.value = if (fieldRecord.isMissingRequired()) {
            Status.Mandatory
        } else {
            Status.Success
        }

        parentFragmentManager.setFragmentResult(
            NAVIGATION_RESULTS,
            bundleOf(
                FROM_KEY to ReporterFormFragment::class.java.simpleName,
                NAVIGATION_ACTION_KEY to REPORT_ACTION,
                IS_REPORT_ENABLED to hasValidField
            )
        )

        return status
    }

    /**
     * Does nothing while the current form fields are null. Otherwise every invalid record becomes
     * Mandatory and valid records keep their status, and the adapter is then notified so the list
     * redraws.
     */
    private fun resetFieldStatuses() {
        if (viewModel.getCurrentFormFields() == null) { return }

        viewModel.getFormLansaVex().forEach { record ->
            record.status = if (!record.isValid) Status.Mandatory else record.status
        }

        notifyAdapterChanged()
    }

    /**
     * Only the FORM tag with the BACK action resets statuses; all other tag and action pairs are
     * ignored. It observes with viewLifecycleOwner, so it must only be called once the view
     * exists, as onViewCreated does.
     */
    fun observeNavigation() {
        viewModel.navigation.observe(viewLifecycleOwner) { (tag, action) ->
            when(tag) {
                ReporterFragment.Tag.MAIN -> { }
                ReporterFragment.Tag.FORM -> {
                    when(action) {
                        ReporterFragment.Navigation.BACK -> {
                            resetFieldStatuses()
                        }
                        else -> { }
                    }
                }
            }
        }
    }

    /**
     * Runs after onAttach, so the bundle stores the formKeys already read from the original
     * arguments. The no-op back action lasts until onViewCreated replaces it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back action does nothing on this screen
        setBackAction { }
        // Replace the arguments so the dynamic form runs in reporter mode
        val bundle = Bundle()
        bundle.putBoolean("isReporter", true)
        bundle.putSerializable("formKeys", formKeys)
        arguments = bundle
    }

    /**
     * Uses the first kind template of the loaded incident types, with a fixed source value of 2.
     * It returns null when incident types are not loaded or the template list is empty, because
     * takeIf yields null.
     */
    override fun readFormKeys(savedInstanceState: Bundle?): FormKeys? {
        return viewModel.incidentTypes.value?.kindTemplates?.run {
            takeIf { it.isNotEmpty() }
        }?.get(0)?.let {
            FormKeys(it.templateId, it.missionKindTemplateId, 2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val dynamicFormView = super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager attaches the returned view. The base
        // form view is nested inside formContainerLayout.
        val view = layoutInflater.inflate(R.layout.reporter_form_header_layout, container, false)

        view.findViewById<FrameLayout>(R.id.formContainerLayout).addView(dynamicFormView)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // HIDE and SHOW actions for the FORM tag toggle the header card; every other combination
        // is ignored.
        viewModel.navigation.observe(viewLifecycleOwner) { (tag, action) ->
            when (tag) {
                ReporterFragment.Tag.FORM -> {
                    when(action) {
                        ReporterFragment.Navigation.HIDE -> {
                            view.findViewById<View>(R.id.formHeaderCard).isVisible = false
                        }
                        ReporterFragment.Navigation.SHOW -> {
                            view.findViewById<View>(R.id.formHeaderCard).isVisible = true
                        }
                        else -> {}
                    }
                }
                ReporterFragment.Tag.MAIN -> {}
                else -> {}
            }
        }

        // Replaces the no-op set in onCreate: back now sends prevAction with isPrev true to the
        // result listener.
        setBackAction {
            parentFragmentManager.setFragmentResult(
                NAVIGATION_RESULTS,
                bundleOf(
                    FROM_KEY to ReporterFormFragment::class.java.simpleName,
                    NAVIGATION_ACTION_KEY to PREV_ACTION,
                    IS_PREV to true,
                )
            )
        }

        // Each time a view is created, the listener is told that Next is disabled before any field
        // state is known.
        parentFragmentManager.setFragmentResult(
            NAVIGATION_RESULTS,
            bundleOf(
                FROM_KEY to ReporterFormFragment::class.java.simpleName,
                NAVIGATION_ACTION_KEY to REPORT_ACTION,
                IS_NEXT_ENABLED to false
            )
        )

        observeNavigation()
    }

    /**
     * After the base handling, the header card is shown again and field statuses are reset.
     * Returning true marks the back press as consumed.
     */
    override fun onBackPressed(): Boolean {
        super.onBackPressed()

        view?.findViewById<View>(R.id.formHeaderCard)?.let {
            it.isVisible = true
        }

        resetFieldStatuses()

        return true
    }

    override fun isBackPressedSupport(): Boolean = true

    /**
     * Reads the keys and starts the load at attach time, before onCreate replaces the arguments.
     * Without arguments, no load starts here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let { bundle ->
            val keys = FormKeys(
                bundle.getInt("templateId"),
                bundle.getLong("missionKindId"),
                bundle.getInt("dynamicFieldsSource")
            )
            formKeys = keys
            loadForm(keys)
        }
    }

    override fun bindFormKeys(formKeys: FormKeys) {
        this.formKeys = formKeys
    }

    /**
     * After the base class handles the load result, the report-enabled flag is recomputed and sent
     * again.
     */
    override fun onLansaVexResult(lansaVex: Resource<List<FieldRecord>>) {
        super.onLansaVexResult(lansaVex)
        val hasValidField = viewModel.hasUnfilledField()
        parentFragmentManager.setFragmentResult(
            NAVIGATION_RESULTS,
            bundleOf(
                FROM_KEY to ReporterFormFragment::class.java.simpleName,
                NAVIGATION_ACTION_KEY to REPORT_ACTION,
                IS_REPORT_ENABLED to hasValidField
            )
        )
    }

    /**
     * The resource message becomes the extra body text. The alert goes to the shared view model
     * and is not displayed by this fragment.
     */
    override fun showError(resource: Resource<*>) {
        val alert = ReporterAlert(
            title = R.string.formErrorTitle,
            body = R.string.formErrorBody,
            yes = R.string.ok,
            no =  R.string.cancel,
            icon = R.drawable.ic_incident_form,
            hasNoButton = false,
            hasCloseButton = true,
            extraBody = resource.message
        )

        viewModel.postReporterError(alert)
    }
}
