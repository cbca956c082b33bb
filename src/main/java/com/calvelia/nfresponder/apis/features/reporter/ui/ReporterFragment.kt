package com.calvelia.nfresponder.apis.features.reporter.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.incident.ReporterAlert
import app.reporter.form.ReporterDialogController
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.ReportType
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.ui.binding.ReporterFragmentBinding
import com.calvelia.nfresponder.apis.features.quota.presentation.QuotaViewModel
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import util2.StringResolver

/**
 * The incident reporter: a breadcrumb on top and three steps below it (type, location, form),
 * which share one [ReporterViewModel]. The steps report through fragment results; this screen
 * moves between them and passes the moves on through the view model.
 */
class ReporterFragment : CustomArgsFragment() {

    /**
     * The parts of the reporter. index is the page of a step, or -1 for parts that are not pages.
     */
    class Tag private constructor(val index: Int, private val label: String) {
        override fun toString(): String = label

        companion object {
            val MAIN = Tag(-1, "MAIN")
            val BREADCRUMB = Tag(-1, "BREADCRUMB")
            val TYPE = Tag(0, "TYPE")
            val LOCATION = Tag(1, "LOCATION")
            val FORM = Tag(2, "FORM")

            private val steps = listOf(TYPE, LOCATION, FORM)

            fun fromIndex(index: Int): Tag? = steps.firstOrNull { it.index == index }
        }
    }

    enum class Navigation { UNDEFINED, BACK, NEXT, HIDE, SHOW }

    private val viewModel: ReporterViewModel by viewModels()

    /** The activity's, whose quota items feed the out-of-quota bar and the Report button and menu entry. */
    private val quotaViewModel: QuotaViewModel by activityViewModels()

    private var binding: ReporterFragmentBinding? = null

    private var errorDialog: AlertDialog? = null

    private var dialogController: ReporterDialogController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val newBinding = ReporterFragmentBinding.inflate(inflater, container, false)
        binding = newBinding
        return newBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return

        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(binding.breadcrumbContainer.id, ReporterBreadcrumbFragment())
                .commit()
        }

        binding.reporterPager.isUserInputEnabled = false
        binding.reporterPager.adapter = StepsAdapter(this)

        binding.bottomInclude.prevImageView.setOnClickListener { moveBy(-1) }
        binding.bottomInclude.nextTextView.setOnClickListener { moveBy(1) }
        val dialogController = ReporterDialogController(requireContext(), binding, viewModel, childFragmentManager,
            onSendReport = { sendReport(it) }, finishFragment = { finishFragment() })
        this.dialogController = dialogController
        binding.bottomInclude.sendReportTextView.setOnClickListener { dialogController.showSendReportOptions() }

        childFragmentManager.setFragmentResultListener(NAVIGATION_RESULTS, viewLifecycleOwner) { _, result ->
            onNavigationResult(result)
        }
        childFragmentManager.setFragmentResultListener(SKIP_RESULTS, viewLifecycleOwner) { _, result ->
            Tag.fromIndex(result.getInt(SKIP_TO_ACTION, -1))?.let { moveTo(it) }
        }

        viewModel.reporterError.observe(viewLifecycleOwner, ::showAlert)
        if (savedInstanceState == null) showStep(Tag.TYPE)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) currentStep()?.let { showStep(it) }
    }

    override fun onDestroyView() {
        errorDialog?.dismiss()
        errorDialog = null
        dialogController = null
        binding = null
        super.onDestroyView()
    }

    override fun back(): Boolean {
        val current = currentStep() ?: return false
        if (current == Tag.TYPE) return false
        moveBy(-1)
        return true
    }

    private fun currentStep(): Tag? = binding?.let { Tag.fromIndex(it.reporterPager.currentItem) }

    private fun onNavigationResult(result: Bundle) {
        val binding = binding ?: return
        when (result.getString(NAVIGATION_ACTION_KEY)) {
            NEXT_ACTION -> binding.bottomInclude.nextTextView.isEnabled = result.getBoolean(IS_NEXT_ENABLED, false)
            REPORT_ACTION -> binding.bottomInclude.sendReportTextView.isEnabled = result.getBoolean(IS_REPORT_ENABLED, false)
            PREV_ACTION -> moveBy(-1)
            else -> Unit
        }
    }

    private fun moveBy(delta: Int) {
        val current = currentStep() ?: return
        val target = Tag.fromIndex(current.index + delta) ?: return
        viewModel.postNavigation(current, if (delta < 0) Navigation.BACK else Navigation.NEXT)
        showStep(target)
    }

    private fun moveTo(target: Tag) {
        val current = currentStep() ?: return
        if (current == target) return
        viewModel.postNavigation(current, if (target.index < current.index) Navigation.BACK else Navigation.NEXT)
        showStep(target)
    }

    private fun showStep(step: Tag) {
        val binding = binding ?: return
        binding.reporterPager.setCurrentItem(step.index, true)
        val isLast = step == Tag.FORM
        binding.bottomInclude.prevImageView.visibility = if (step == Tag.TYPE) View.INVISIBLE else View.VISIBLE
        binding.bottomInclude.navigationViewSwitcher.displayedChild = if (isLast) 1 else 0
        viewModel.postNavigation(Tag.FORM, if (isLast) Navigation.SHOW else Navigation.HIDE)
    }

    private fun showAlert(alert: ReporterAlert) {
        val context = context ?: return
        errorDialog?.dismiss()
        val builder = AlertDialog.Builder(context)
            .setIcon(alert.icon)
            .setTitle(StringResolver.resolve(context, alert.title))
            .setMessage(
                listOfNotNull(StringResolver.resolve(context, alert.body), alert.extraBody)
                    .joinToString("\n")
            )
            .setPositiveButton(StringResolver.resolve(context, alert.yes)) { _, _ -> alert.yesAction?.invoke() }
            .setOnCancelListener { alert.dismissAction?.invoke() }
        if (alert.hasNoButton != false) {
            builder.setNegativeButton(StringResolver.resolve(context, alert.no)) { _, _ -> alert.noAction?.invoke() }
        }
        errorDialog = builder.show()
    }

    /** Sends the report; the sent dialog follows (with the reply's quotas handed on), or the error, or (queued offline) the screen closes. */
    private fun sendReport(reportType: ReportType) {
        dialogController?.setProgressVisible(true)
        viewModel.sendReport(reportType).observe(viewLifecycleOwner) { result ->
            val controller = dialogController ?: return@observe
            when (result.status) {
                Resource.Status.LOADING -> Unit
                Resource.Status.SUCCESS -> {
                    // The reply holds the user's quotas with this report counted.
                    result.data?.quotaItems?.let(quotaViewModel::updateQuotaItems)
                    controller.showReportSentDialog()
                }
                Resource.Status.ABORT -> {
                    controller.setProgressVisible(false)
                    finishFragment()
                }
                else -> controller.showErrorDialog(
                    ReporterAlert(
                        R.string.error, R.string.error, R.string.ok, R.string.cancel,
                        R.drawable.ic_general_error, hasNoButton = false, extraBody = result.message
                    )
                )
            }
        }
    }

    private class StepsAdapter(host: Fragment) : FragmentStateAdapter(host) {
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): Fragment = when (position) {
            Tag.TYPE.index -> ReporterTypeFragment()
            Tag.LOCATION.index -> ReporterLocationFragment()
            else -> ReporterFormFragment()
        }
    }

    companion object {
        private const val NAVIGATION_RESULTS = "NAVIGATION_RESULTS"
        private const val SKIP_RESULTS = "SKIP_RESULTS"
        private const val SKIP_TO_ACTION = "skipToAction"
        private const val NAVIGATION_ACTION_KEY = "navigationAction"
        private const val NEXT_ACTION = "nextAction"
        private const val PREV_ACTION = "prevAction"
        private const val REPORT_ACTION = "reportAction"
        private const val IS_NEXT_ENABLED = "isNextEnabled"
        private const val IS_REPORT_ENABLED = "isReportEnabled"
    }
}
