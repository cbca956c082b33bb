/*
 * Shows an asset-lookup form by filling in the hooks of DynamicFormFragment: form keys come from
 * saved state or from the AssetsViewModel shared with the parent fragment, and that view model
 * also supplies the field records and the status of each record. Loaded records are marked as not
 * presented as mandatory. A load error opens a dialog whose button goes to the dashboard. formKeys
 * is stored by bindFormKeys and read by observeRecordStatus, so records observed before binding
 * get null keys.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.model.FormKeys
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView
import com.calvelia.nfresponder.apis.features.dynamic.ui.DynamicFormFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.presentation.AssetsViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupArguments
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.resource.Resource
import util2.StringResolver

class AssetLookupFormsFragment : DynamicFormFragment(), AssetLookupArguments {

    /**
     * Scoped to the parent fragment, so this tab and the parent share one instance;
     * requireParentFragment throws if this fragment has no parent fragment.
     */
    private val viewModel by viewModels<AssetsViewModel>(ownerProducer = { requireParentFragment() })
    /**
     * Null until bindFormKeys runs; observeRecordStatus passes whatever is held here, null
     * included.
     */
    private var formKeys: FormKeys? = null

    override fun bindFormKeys(value: FormKeys) {
        formKeys = value
    }

    override fun getDialogText() =
        DynamicFormFragment.HandleImageLoadInProgressMessage(
            R.string.leaveFormWhileLoadingTitle,
            R.string.leaveFormWhileLoadingBody,
            R.string.leaveFormWhileLoadingLeave,
            R.string.leaveFormWhileLoadingStay
        )

    /**
     * Yields null with no saved state, and also when the "formKeys" entry is missing or is not a
     * FormKeys, because of the safe cast.
     */
    override fun readFormKeys(savedInstanceState: Bundle?): FormKeys? {
        return if (savedInstanceState == null) null else savedInstanceState.getSerializable(
            "formKeys"
        ) as? FormKeys
    }

    override fun observeFormKeys(savedInstanceState: Bundle?): LiveData<FormKeys?> {
        // The lookup key comes from getLookupItem, which is given both the arguments and the saved
        // state.
        return viewModel.formKeysById(getLookupItem(arguments, savedInstanceState))
    }

    override fun observeFormResources(formKeys: FormKeys): LiveData<Resource<List<FieldRecord>>> {
        return viewModel.getFromFields(formKeys)
    }

    /**
     * Clears isMandatoryPresented on every loaded record; an empty list leaves nothing to change.
     */
    override fun onRecordsLoaded(lansaVex: List<FieldRecord>) {
        for (fieldRecord in lansaVex) fieldRecord.isMandatoryPresented = false
    }

    /**
     * The message is the localized loading-error text, then " :", then the resource's own message.
     */
    override fun showError(resource: Resource<*>) {
        com.applanga.android.Applanga.setTitle(AlertDialog.Builder(requireContext()), R.string.error)
            .setMessage(
                StringResolver.resolve(this, R.string.formLoadingError) + " :"
                        + resource.message
            )
            .setNeutralButton(StringResolver.resolve(
                this,
                R.string.close
            )) { di: DialogInterface, i: Int ->
                di.dismiss()
                // The navigator gets a callback that does nothing, so only the screen change to
                // the dashboard happens after the dialog is dismissed.
                Navigators(activity as AppCompatActivity) { _: Fragment, _: String, _: Bundle? -> }
                    .goToScreen(ScreenNames.DASHBOARD)
            }
            .create()
            .show()
    }

    override fun observeRecordStatus(fieldRecord: FieldRecord): LiveData<AbstractDynamicFieldView.Status> {
        // Every emission from the view model's save call is reduced to Success or Fail by
        // mapStatus.
        return viewModel.set(formKeys, fieldRecord).map { mapStatus(it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and sets the soft-input mode on the whole activity window.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    companion object {
        /**
         * Only SUCCESS maps to Success; any other status, whatever it is, maps to Fail.
         */
        private fun mapStatus(resource: Resource<*>): AbstractDynamicFieldView.Status {
            return when (resource.status) {
                Resource.Status.SUCCESS -> AbstractDynamicFieldView.Status.Success
                else -> AbstractDynamicFieldView.Status.Fail
            }
        }
    }
}
