/*
 * Drives a fragment's user-update screen: it loads a list of updates through UserUpdateViewModel,
 * shows them, and takes a chosen update either through an external dynamic form or straight to
 * sending. onCreateView must run first, because it creates the binding and the ViewModel that
 * initObserves and every later step use. initObserves then sets the context and connects the
 * LiveData observers to renderStatuses and applyProgress. Choosing an update, or accepting the
 * pending-status prompt, leads to observeUpdate, which branches to the form activity, an edit
 * dialog or sendUpdate. Errors, a successful send and the refresh signal all end in closeAction.
 */
package com.calvelia.nfresponder.apis.features.updates.presentation

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.ui.DynamicUserUpdateFormActivity
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.policy2.FullPolicyStore
import app.result.ActivityResultHelper
import util2.StringResolver
import app.updates.ui.UserUpdatesViews

/**
 * Subclasses supply the view binding and the progress display. The fragment passed as
 * lifecycleOwner is both the LiveData owner and the ViewModel store. categories is an exclusion
 * list: null shows every update, and otherwise updates whose category is listed are hidden.
 */
abstract class UserUpdateHandler(
    private val lifecycleOwner: Fragment,
    private val categories: List<String>? = null,
    private val closeAction: () -> Unit = {},
    private val includeCategoryTitles: Boolean? = true,
    private val resultLauncher: ActivityResultHelper
) : KoinComponent {

    // Koin resolves both lazily on first access, so a missing definition fails only when a method
    // first reads them.
    private val policyItems: FullPolicyStore by inject()
    private val repository: UserUpdateRepo by inject()

    // Set in onCreateView and nulled by clearBinding; outside that window getBinding throws a
    // NullPointerException.
    private var binding: ViewBinding? = null

    private fun getBinding() = binding!!
    // Both are lateinit: viewModel is assigned in onCreateView and context in initObserves, and
    // reading either before its assignment throws UninitializedPropertyAccessException.
    private lateinit var context: Context
    private lateinit var viewModel: UserUpdateViewModel

    private fun showErrorDialog(message: String?): AlertDialog {
        // Hides progress before showing, so callers need not. The dialog cannot be cancelled by
        // back or an outside touch, which leaves Close, and with it closeAction, as the only exit.
        viewModel.hideProgress()
        return AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.error))
            .setCancelable(false)
            .setMessage(message)
            .setNeutralButton(context.getString(R.string.close)) { dialog, _ ->
                dialog.cancel()
                closeAction()
            }
            .show()
    }

    private fun showHealthStatusPrompt() {
        if (repository.getStatusAction() != null) {
            // Reads promptUser from the last policy entry, and a missing policy or value counts as
            // true, meaning the prompt is optional. When it is false, the dialog cannot be
            // cancelled, shows the mandatory text and offers no Later button, so OK is the only
            // way out.
            val promptUser = policyItems.last().asNullOrPolicy?.crossCheckActions?.promptUser ?: true
            AlertDialog.Builder(context).apply {
                setTitle(StringResolver.resolve(context, R.string.healthStatusUpdateTitle))
                    .setCancelable(promptUser)
                    .setMessage(
                        if (!promptUser) StringResolver.resolve(context, R.string.healthStatusUpdateMessageMandatory) else
                            StringResolver.resolve(context, R.string.healthStatusUpdateMessageOptional)
                    )
                    .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                        invokePendingUserUpdate()
                    }
                // apply makes this conditional button land on the same builder before create is
                // called.
                if (promptUser) setNeutralButton(context.getString(R.string.later)) { dialog, _ ->
                    dialog.cancel()
                }
            }
                .create()
                .show()
        }
    }

    private fun renderStatuses(statusRecordsResource: Resource<List<UserUpdates.UserUpdate>>) {
        when (statusRecordsResource.status) {
            Resource.Status.LOADING -> viewModel.showProgress(lifecycleOwner.getString(R.string.loadingStatuses))

            Resource.Status.SUCCESS -> {
                viewModel.hideProgress()
                // This changes categoryDesc on the records themselves. Blank categories get the
                // general label before filtering, so a caller's categories list must name that
                // label to skip them.
                val allStatuses = statusRecordsResource.data.map { status ->
                    if (status.categoryDesc.isNullOrEmpty())
                        status.categoryDesc = lifecycleOwner.getString(R.string.generalUpdates)
                    status
                }
                // With categories = ["A"], records in A are dropped, while those in B, and blank
                // ones relabelled as general, remain.
                val filteredStatuses =
                    if (categories == null)
                        allStatuses
                    else allStatuses.filter { data ->
                        data.categoryDesc !in categories
                    }
                val surveyLayout = getBinding().root.findViewById<LinearLayout>(R.id.viewsContainer)
                // When nothing survives the filter, only the empty-state text is revealed;
                // otherwise each rendered update calls observeUpdate when chosen.
                if (filteredStatuses.isEmpty())
                    surveyLayout.findViewById<TextView>(R.id.noUserUpdatesTextView).visibility =
                        View.VISIBLE
                else
                    UserUpdatesViews.populateUpdates(
                        context,
                        surveyLayout,
                        includeCategoryTitles ?: true,
                        filteredStatuses
                    ) {
                        observeUpdate(it)
                    }

                // Flips the switcher once after either branch, then checks for a pending health
                // status, so the prompt can appear only after a successful load.
                getBinding().root.findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
                showHealthStatusPrompt()
            }

            Resource.Status.ERROR -> showErrorDialog(statusRecordsResource.message)
            else -> {}
        }
    }

    fun initObserves(source: List<UserUpdates.UserUpdate>? = null) {
        context = lifecycleOwner.requireContext()
        // Each call registers fresh observers on the fragment; refreshSignal closes the screen
        // whenever it emits.
        viewModel.refreshSignal.observe(lifecycleOwner) {
            closeAction()
        }
        viewModel.getUserUpdates(context, source).observe(lifecycleOwner) { statusRecordsResource ->
            renderStatuses(statusRecordsResource)
        }
        viewModel.getLoading().observe(lifecycleOwner) { applyProgress(getBinding().root, it) }
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = createBinding(inflater, container)
        // Keyed on the fragment, so every handler built on the same fragment shares one ViewModel
        // instance.
        viewModel = ViewModelProvider(lifecycleOwner).get(UserUpdateViewModel::class.java)
        bindViewModel(getBinding(), viewModel)
        // The safe call skips layouts that lack the empty-state view.
        getBinding().root.findViewById<TextView>(R.id.noUserUpdatesTextView)?.run {
            text = StringResolver.resolve(context, R.string.noUserUpdates)
        }
        return getBinding().root
    }

    private fun invokePendingUserUpdate() {
        val statusAction = repository.getStatusAction()
        val message = StringResolver.resolve(context, R.string.loadingStatus, statusAction?.name)
        viewModel.showProgress(message)
        // One Job parents both scopes, so cancelling it stops the main and IO coroutines together.
        val job = Job()
        val mainScope = CoroutineScope(job + Dispatchers.Main)
        val ioScope = CoroutineScope(job + Dispatchers.IO)
        // The action is read again here; when it is null, no dialog is built and no search starts.
        repository.getStatusAction()?.run {
            val dialog = with(AlertDialog.Builder(context)) {
                setTitle(R.string.loadingStatuses)
                    .setCancelable(false)
                    .setView(
                        LayoutInflater.from(context).inflate(R.layout.pending_user_update_progress, null).apply {
                            findViewById<TextView>(R.id.loadingUserUpdateTextView).text = message
                        }
                    )
                create()
            }
            // The dialog is shown on the main dispatcher before the IO lookup starts, and every UI
            // change after the lookup goes back through mainScope.
            mainScope.launch {
                dialog.show()
                ioScope.launch {
                    // Any exception from the lookup is caught, printed and reported in an error dialog.
                    kotlin.runCatching {
                        // Takes the first update whose statusAction equals the repository's
                        // pending action under ==, so that type's equals decides the match.
                        val foundAction = repository.getUserUpdates().firstOrNull {
                            it.statusAction == repository.getStatusAction()
                        }
                        if (foundAction != null) {
                            mainScope.launch {
                                viewModel.hideProgress()
                                dialog.dismiss()
                                observeUpdate(foundAction)
                            }
                        } else
                            mainScope.launch {
                                viewModel.hideProgress()
                                dialog.dismiss()
                                Toast.makeText(
                                    context,
                                    StringResolver.resolve(
                                        context,
                                        R.string.pendingStatusNotFound,
                                        repository.getStatusAction()?.name
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                    }.onFailure {
                        it.printStackTrace()
                        // Progress is hidden by showErrorDialog, which calls hideProgress first.
                        mainScope.launch {
                            dialog.dismiss()
                            showErrorDialog(it.message)
                        }
                    }
                }
            }
        }
    }

    private fun sendUpdate(userUpdate: UserUpdates.UserUpdate) {
        try {
            // Only an IllegalStateException raised while registering the observer is caught, such
            // as LiveData.observe called off the main thread. Exceptions inside the callback
            // happen later and are not caught here.
            viewModel.observeDynamicForm(userUpdate).observe(lifecycleOwner) {
                when (it.status) {
                    Resource.Status.LOADING -> viewModel.showProgress(
                        String.format(context.getString(R.string.sendingStatus), userUpdate.name)
                    )

                    Resource.Status.SUCCESS -> {
                        viewModel.hideProgress()
                        val view = LayoutInflater.from(context).inflate(R.layout.user_update_sent, null)
                        view.findViewById<TextView>(R.id.userUpdateSendTitleTextView)?.run {
                            text = StringResolver.resolve(context, R.string.user_update_send_title)
                        }
                        view.findViewById<TextView>(R.id.userUpdateSendBodyTextView)?.run {
                            text = StringResolver.resolve(context, R.string.user_update_send_body)
                        }
                        // Dismissal by any route, the close icon included, runs closeAction
                        // through this listener.
                        val dialog = with(AlertDialog.Builder(context, R.style.CustomAlertDialog)) {
                            setView(view)
                            setOnDismissListener {
                                closeAction()
                            }
                        }.create()
                        view.findViewById<ImageView>(R.id.closeImageView)
                            .setOnClickListener { dialog.dismiss() }
                        // Must come before show, because a dialog window rejects feature requests
                        // once its content is added.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.show()
                    }

                    Resource.Status.ERROR -> showErrorDialog(it.message)
                    else -> {}
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    // After this, getBinding throws until onCreateView sets a new binding.
    fun clearBinding() {
        binding = null
    }

    private fun observeUpdate(record: UserUpdates.UserUpdate) {
        // A dynamic form opens DynamicUserUpdateFormActivity and returns through handleFormResult.
        // Otherwise, allowText opens an edit dialog whose cancel hides progress and whose submit
        // calls sendUpdate; without allowText the record is sent unchanged.
        viewModel.hasDynamicForm(record).observe(lifecycleOwner) {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    viewModel.hideProgress()
                    if (it.data)
                        resultLauncher.launch(
                            { activityResult: ActivityResult ->
                                handleFormResult(
                                    activityResult
                                )
                            },
                            DynamicUserUpdateFormActivity.createIntent(
                                context,
                                record.id,
                                record.name,
                                record.templateId
                            )
                        )
                    else
                        if (record.allowText)
                            UserUpdatesViews.showEditDialog(
                                context, record, { viewModel.hideProgress() }, ::sendUpdate
                            )
                        else
                            sendUpdate(record)
                }

                Resource.Status.LOADING -> {
                    // The string resource needs one format placeholder, which is filled with the
                    // record name.
                    viewModel.showProgress(lifecycleOwner.getString(R.string.checkingStatus).let {
                        String.format(it, record.name)
                    })
                }

                Resource.Status.ERROR -> showErrorDialog(it.message)
                else -> {}
            }
        }
    }

    private fun handleFormResult(activityResult: ActivityResult) {
        viewModel.hideProgress()
        val intentData = activityResult.data
        // 100: the form returned a status id, -100: the form returned an error
        when (activityResult.resultCode) {
            // Any other code, including RESULT_OK (-1) and RESULT_CANCELED (0), falls through to
            // the toast. For 100, getStatusId returns -1 when no id came back; any other id is
            // reloaded and then sent.
            100 -> {
                val updateId =
                    DynamicUserUpdateFormActivity.getStatusId(intentData)
                if (updateId == -1)
                    showErrorDialog("User Update ID was not found")
                else
                    viewModel.getUserUpdate(updateId).observe(lifecycleOwner) {
                        when (it.status) {
                            Resource.Status.SUCCESS -> sendUpdate(it.data as UserUpdates.UserUpdate)
                            Resource.Status.ERROR -> showErrorDialog(it.message)
                            else -> {}
                        }
                    }
            }

            -100 -> showErrorDialog(
                DynamicUserUpdateFormActivity.getErrorMessage(
                    context,
                    intentData
                )
            )

            else -> Toast
                .makeText(
                    context,
                    context.getString(R.string.noStatusReported), Toast.LENGTH_LONG
                )
                .show()
        }
    }

    // Called once per onCreateView. The root must hold viewSwitcher and viewsContainer, and
    // viewsContainer must hold noUserUpdatesTextView for the empty case.
    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding
    abstract fun bindViewModel(binding: ViewBinding, viewModel: UserUpdateViewModel)
    // Receives the binding root and each loading value emitted by the ViewModel.
    abstract fun applyProgress(viewParent: View, isProgress: Boolean)

    companion object
}
