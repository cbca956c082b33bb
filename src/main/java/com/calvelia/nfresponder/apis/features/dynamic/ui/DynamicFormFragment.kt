/*
 * Hosts a dynamic form: about half a second after the view is created it gets form keys from the
 * subclass, either directly or through LiveData, then observes the field records for those keys.
 * When the records load, it builds a FieldVisibilityManager, DynamicFieldAdapter and
 * DynamicFormNavigator over the visible records and fades the form in. Each field edit goes
 * through onRecordChanged, which updates the visibility rules and the navigator and then returns
 * the subclass's status LiveData. CameraLauncher is shared state: onAttach gives it the fragment
 * managers, setupForm gives it the records and helpers, it receives camera URIs through
 * "cameraResults" fragment results, and its records are written into saved state. Back presses
 * first close a visible camera fragment, then may show a leave dialog while any field is in
 * progress.
 */
package com.calvelia.nfresponder.apis.features.dynamic.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.model.LansaVex
import com.calvelia.nfresponder.apis.features.dynamic.model.FormKeys
import com.calvelia.nfresponder.apis.features.dynamic.presentation.DynamicFormViewModel
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource

import app.form.fields.CameraLauncher
import app.form.fields.DynamicFieldAdapter

import dynamicform.DynamicFormNavigator
import dynamicform.FieldVisibilityManager

import app.ui.binding.DynamicFormLayoutBinding

import navigation.FragmentTransactionHelper
import util2.StringResolver

import org.koin.core.component.KoinComponent

/**
 * Subclasses supply the form keys, the records, the status observation and the dialog texts; this
 * class fixes the loading order and the back and leave flow.
 */
abstract class DynamicFormFragment : CustomArgsFragment(), KoinComponent {

	/**
	 * Runs only the delayed restore posted in onViewCreated; onDestroyView removes its pending
	 * callbacks.
	 */
	private val handler = Handler(Looper.getMainLooper())
	private val gson: Gson = GsonBuilder()
		.excludeFieldsWithoutExposeAnnotation()
		.create()

	/**
	 * Both are assigned in setupForm. hasInProgressFields checks the manager's init state, but
	 * onRecordChanged assumes setupForm has already run.
	 */
	private lateinit var dynamicFormNavigator: DynamicFormNavigator
	private lateinit var dynamicFormRulesHelper: FieldVisibilityManager
	private val viewModel: DynamicFormViewModel by viewModels()

	private var _binding: DynamicFormLayoutBinding? = null
	/**
	 * Throws if used before onCreateView or after onDestroyView has cleared the binding.
	 */
	private val requireBinding get() = _binding!!

	/**
	 * Set by loadForm and saved as "formKeys" when not null.
	 */
	private var formKeys: FormKeys? = null

	/**
	 * Action performed when the user intend to leave the fragment.
	 */
	private var backAction: () -> Unit = { exitCameraMode() }
	
	/**
	 * Replaces the default exitCameraMode; onBackPressed runs it, and so does the leave dialog
	 * when it was given no continue action.
	 */
	protected fun setBackAction(action:()->Unit) {
		this.backAction = action
	}

	/**
	 * Created with the fragment, so it exists before onAttach fills in its activity and managers.
	 */
	private val stateHolder = CameraLauncher(this)

	/**
	 * Passed to the adapter so that each field change reaches onRecordChanged.
	 */
	private val onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status> = this::onRecordChanged

	/**
	 * Code executed as soon as the fragment is ready to interact with the user.
	 */
	open fun onFormReady() {}

	/**
	 * When a field state changed, you may have a special action to observe this change
	 */
	abstract fun observeRecordStatus(fieldRecord: FieldRecord): LiveData<AbstractDynamicFieldView.Status>

	/**
	 * You may retrieve the dynamic form keys from the Bundle or wherever you want to.
	 */
	abstract fun readFormKeys(savedInstanceState: Bundle?):FormKeys?

	/**
	 * Observe the form keys that may be passed to the dynamic form
	 */
	abstract fun observeFormKeys(savedInstanceState: Bundle?):LiveData<out FormKeys?>

	/**
	 * Bind the form keys
	 */
	abstract fun bindFormKeys(formKeys:FormKeys)

	/**
	 * You may retrieve the field records from wherever you want to.
	 */
	abstract fun observeFormResources(formKeys:FormKeys): LiveData<Resource<List<FieldRecord>>>

	/**
	 * When the fields are loaded, you can optionally extend the records.
	 */
	abstract fun onRecordsLoaded(lansaVex: List<FieldRecord>)

	/**
	 * When the form is loading, you may applies performs additional actions.
	 */
	open fun onFormLoading() {}

	/**
	 * When the form is in error.
	 */
	open fun onFormError(error: String?) {}

	/**
	 * Show the error over the UI
	 */
	abstract fun showError(resource: Resource<*>)

	/**
	 * Return the alert dialog text strings resource references.
	 */
	abstract fun getDialogText():HandleImageLoadInProgressMessage
	
	/**
	 * Display a dialog when the user is leaving this fragment while at least one field is still in progress.
	 *
	 * This dialog shows the description on how to leave it anyway.
	 */
	private fun showLeaveDialog(continueAction:(()->Unit)? = null) {
		// Inflated with no parent, since the dialog owns the view; it reuses the generic error
		// layout.
		val view = LayoutInflater.from(context).inflate(R.layout.reporter_generic_error, null)
		val dialog: AlertDialog = AlertDialog.Builder(context)
			.setView(view)
			.create()
		dialog.setCancelable(true)
		// A transparent window lets the inflated layout's own background show.
		dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		view.findViewById<TextView>(R.id.errorTitleTextView).text = StringResolver.resolve(view.context, getDialogText().titleRes)
		view.findViewById<TextView>(R.id.errorTitleTextView).setTextColor(
			view.resources.getColor(R.color.reporterErrorTitleRegularTextColor, null))
		view.findViewById<TextView>(R.id.errorBodyTextView).text = StringResolver.resolve(view.context, getDialogText().bodyRes)
		view.findViewById<ImageView>(R.id.errorImageView).setImageResource(R.drawable.ic_general_warning)
		// Shows the close control and the two-button container, and hides the single yes button.
		view.findViewById<View>(R.id.closeViewGroup).setOnClickListener { onCloseClick(dialog) }
		view.findViewById<View>(R.id.closeViewGroup).visibility = View.VISIBLE
		view.findViewById<TextView>(R.id.yesSingleTextView).visibility = View.GONE
		view.findViewById<ViewGroup>(R.id.buttonsContainerViewGroup).visibility = View.VISIBLE
		view.findViewById<TextView>(R.id.yesTextView).apply {
			text = StringResolver.resolve(context, getDialogText().continueRes)
			// Continue dismisses the dialog, then runs the given action or backAction.
			setOnClickListener { onContinueClick(dialog, continueAction) }
		}
		view.findViewById<TextView>(R.id.noTextView).apply {
			text = StringResolver.resolve(context, getDialogText().stayRes)
			setOnClickListener { onStayClick(dialog) }
		}
		dialog.show()
	}

	private fun onCloseClick(dialog:AlertDialog) {
		dialog.dismiss()
	}

	private fun onStayClick(dialog: AlertDialog) {
		dialog.dismiss()
	}
	/**
	 * showDefaultLeaveDialog passes no action, so continuing from it runs backAction.
	 */
	private fun onContinueClick(dialog: AlertDialog,  continueAction:(()->Unit)?){
		dialog.dismiss()
		(continueAction ?: backAction)()
	}
	/**
	 * Check if some fields are still in progress.
	 */
	private fun hasInProgressFields(): Boolean {
		// Before setupForm has built the manager, no field can be in progress.
		if (!::dynamicFormRulesHelper.isInitialized) return false
		// A null visible list counts as in progress. For example, three visible records with one
		// in Progress gives true, and none in Progress gives false.
		return dynamicFormRulesHelper.visibleRecords?.filter { it.status == AbstractDynamicFieldView.Status.Progress }?.isNotEmpty() ?: true
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Gives the camera launcher its activity and all three fragment managers before any view
		// exists.
		stateHolder.activity = requireActivity()
		stateHolder.childFragmentManager = childFragmentManager
		stateHolder.parentFragmentManager = parentFragmentManager
		stateHolder.supportFragmentManager = requireActivity().supportFragmentManager
	}

	private fun onAddFieldClick(view: View) {
		// Posts an empty record to the same LiveData the adapter receives.
		viewModel.lansaVex.postValue(FieldRecord.empty())
	}

	private fun setupForm(lansaVex: ArrayList<FieldRecord>) {
		// The subclass sees the records before the visibility manager is built from them.
		onRecordsLoaded(lansaVex)
		// The reporter flag comes from the arguments and is false when it is missing.
		dynamicFormRulesHelper = FieldVisibilityManager(lansaVex, arguments?.getBoolean("isReporter") ?: false)
		requireBinding.dynamicFormContainer.setOnClickListener { onAddFieldClick(it) }
		// The adapter shares viewModel.lansaVex with onAddFieldClick, and gets the change callback
		// and the camera launcher.
		val adapter = DynamicFieldAdapter(
			requireContext(),
			dynamicFormRulesHelper.visibleRecords,
			viewLifecycleOwner, viewModel.lansaVex,
			onChangedAction,
			stateHolder)
		requireBinding.recordsList.layoutManager = LinearLayoutManager(requireActivity())
		requireBinding.recordsList.setHasFixedSize(true)
		requireBinding.recordsList.adapter = adapter
		// Assigned after the adapter exists, so the manager can reach the adapter that shows its
		// visible records.
		dynamicFormRulesHelper.adapter = adapter
		dynamicFormNavigator = DynamicFormNavigator(requireContext(),
			requireBinding.root,
			viewModel,
			viewLifecycleOwner,
			dynamicFormRulesHelper)
		// The camera launcher gets the lifecycle owner and the manager only once the form is
		// built.
		stateHolder.viewLifecycleOwner = viewLifecycleOwner
		stateHolder.dynamicFormRulesHelper = dynamicFormRulesHelper
		// With no records, the navigator bar is hidden.
		requireBinding.dynamicFormNavigator.root.visibility = when (lansaVex.isEmpty()) {
			true -> View.GONE
			else -> View.VISIBLE
		}

		animateFormIn()
	}

	private fun animateFormIn() {
		requireBinding.apply {
			// Content fades in while the progress container fades out, both over 500 ms.
			incidentTypeProgress.visibility = View.INVISIBLE
			contentContainer.alpha = 0f
			contentContainer.visibility = View.VISIBLE
			contentContainer.animate()
				.alpha(1f)
				.setDuration(500)
				.setListener(null)
			progressContainer.animate()
				.alpha(0f)
				.setDuration(500)
				.setListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator) {
						// The view may be destroyed before the fade ends, so a cleared binding
						// skips the update.
						if (_binding == null) return
						progressContainer.visibility = View.GONE
					}
				})
		}
	}

	/**
	 * Returns true when the dialog was shown, and leaveAction then runs only if the user
	 * continues. False means no dialog, and the caller goes on.
	 */
	fun confirmLeaveIfInProgress(leaveAction:()->Unit):Boolean {
		if (hasInProgressFields()) {
			showLeaveDialog(leaveAction)
			return true
		}
		return false
	}

	open fun showDefaultLeaveDialog() {
		showLeaveDialog()
	}

	/**
	 * Paired with onBackPressed, which returns true and so consumes every back press.
	 */
	override fun isBackPressedSupport(): Boolean = true


	override fun onBackPressed(): Boolean {
		// Order matters: a visible camera fragment is closed first; the leave dialog is shown only
		// if the list from fragments is empty and a field is in progress; otherwise backAction runs.
		val fragment = childFragmentManager.findFragmentByTag("cameraFragment")
		if (fragment != null && fragment.isVisible) {
			childFragmentManager.popBackStack()
			// Closing the camera also restores portrait orientation and the action bar.
			requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			(activity as AppCompatActivity).supportActionBar?.show()
		}
		else if (childFragmentManager.fragments.isEmpty() && hasInProgressFields()) {
			showDefaultLeaveDialog()
		} else {
			backAction()
		}

		return true
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		_binding = DynamicFormLayoutBinding.inflate(inflater, container, false)
		// Keeps the soft keyboard hidden while the form is shown.
		requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
		// Listens on the activity's manager for the "cameraResults" key, tied to the view
		// lifecycle.
		requireActivity().supportFragmentManager.setFragmentResultListener("cameraResults", viewLifecycleOwner) { _, bundle ->
			val uri = bundle.getParcelable<Uri?>("cameraResultUri")
			if (uri != null) {
				requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				(activity as AppCompatActivity).supportActionBar?.show()
				// Before the URI is dispatched, the parent gets "startCamera" set to false under
				// the same key.
				parentFragmentManager.setFragmentResult("cameraResults", bundleOf("startCamera" to false))

				stateHolder.dispatchCameraResult(uri)
			} else {
				// A result with no URI is reported through showError rather than dispatched.
				showError(Resource.error(msg = "No URI result", data = "No URI result"))
			}
		}
		return requireBinding.root
	}

	/**
	 * Called when the field records are asynchronously loaded.
	 */
	open fun onLansaVexResult(lansaVex: Resource<List<FieldRecord>>) {
		// Reached from handleResourceStatus, which only forwards SUCCESS here; the other branches
		// serve direct callers.
		when (lansaVex.status) {
			Resource.Status.SUCCESS -> {
				try {
					// try to recover the state if any
					stateHolder.lansaVex = lansaVex.data
					setupForm(ArrayList(lansaVex.data))
					onFormReady()
				} catch (e: Throwable) {
					FirebaseCrashlytics.getInstance().log("Error: DynamicFormFragment.onResult(): failed to recover state")
					FirebaseCrashlytics.getInstance().recordException(e)
					e.printStackTrace()
					showError(Resource.error(msg = e.message ?: "Undefined error", data = ""))
					onFormError(e.message)
				}
			}

			Resource.Status.LOADING -> {
				// Unlike handleResourceStatus, LOADING here also calls hideLoading on the view
				// model.
				viewModel.hideLoading()
				onFormLoading()
			}

			Resource.Status.ERROR -> {
				showError(lansaVex)
				onFormError(lansaVex.message)
			}

			else -> {}
		}
	}

	/**
	 * Marks the value changed, updates visibility, then refreshes navigation, in that order,
	 * before asking the subclass for the status.
	 */
	private fun onRecordChanged(fieldRecord: FieldRecord):LiveData<AbstractDynamicFieldView.Status> {
		fieldRecord.fieldValue.hasChanged = true
		dynamicFormRulesHelper.onFieldChanged(fieldRecord)
		dynamicFormNavigator.refresh()
		return observeRecordStatus(fieldRecord)
	}

	protected fun notifyAdapterChanged() {
		// Refreshes every row, because changed rules may show or hide any field.
		requireBinding.recordsList.adapter?.notifyDataSetChanged()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Drops a restore still waiting from onViewCreated, so it cannot run without a view.
		handler.removeCallbacksAndMessages(null)
		_binding = null
	}

    /**
     * Save form state
     */
    override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		formKeys?.also { outState.putSerializable("formKeys",it) }
		// Records are saved only when the camera launcher holds a non-empty list.
		if (stateHolder.lansaVex.isNotEmpty()) {
			outState.putString("RECORDS", gson.toJson(LansaVex(stateHolder.lansaVex)))
		}
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// dispatch state back with a small delay
		handler.postDelayed({
			restoreFormKeys(savedInstanceState)
		}, 500)
	}

	private fun restoreFormKeys(savedInstanceState: Bundle?) {
		// check if form keys are not in the bundle
		val keys = readFormKeys(savedInstanceState)
		// Keys read directly load at once. Otherwise the keys LiveData is observed only while the
		// view exists, and each emission reloads the form, where null shows an error.
		if (keys != null) {
			loadForm(keys)
		}
		// check if the view is already created
		else if (_binding != null) {
			// retrieve the form keys from the bundle
			observeFormKeys(savedInstanceState).observe(viewLifecycleOwner) {
				loadForm(it)
			}
		}
	}

	/**
	 * Each call adds another resource observer that lasts as long as the view.
	 */
	fun loadForm(formKeys: FormKeys?) {
		if (formKeys != null) {
			this.formKeys = formKeys
			bindFormKeys(formKeys)
			observeFormResources(formKeys).observe(viewLifecycleOwner) {
				handleResourceStatus(it)
			}
		} else {
			showError(Resource.error(msg = "No form keys, cannot retrieve the form", data = ""))
		}
	}

	/**
	 * LOADING here calls only onFormLoading. SUCCESS goes to onLansaVexResult, which switches on
	 * the status again.
	 */
	private fun handleResourceStatus(resources: Resource<List<FieldRecord>>) {
		when (resources.status) {
			Resource.Status.SUCCESS -> {
				onLansaVexResult(resources)
			}
			Resource.Status.LOADING -> {
				onFormLoading()
			}
			Resource.Status.ERROR -> {
				showError(resources)
				onFormError(resources.message)
			}

			else -> {}
		}
	}

	/**
	 * String resource ids for the leave dialog: title, body, continue button and stay button.
	 */
	data class HandleImageLoadInProgressMessage(val titleRes: Int, val bodyRes:Int, val continueRes:Int, val stayRes:Int)

	/**
	 * Default back action: hides navigation, sets portrait, shows the action bar and tells the
	 * parent that the camera should not start.
	 */
	private fun exitCameraMode() {
		FragmentTransactionHelper
			.from(requireActivity())
			.hideNavigation()
		requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		(activity as AppCompatActivity).supportActionBar?.show()
		parentFragmentManager.setFragmentResult("cameraResults", bundleOf("startCamera" to false))
	}

	companion object
}
