/*
 * Connects a host Fragment to the camera screen, runtime permission requests and field status
 * updates of a dynamic form. Three result launchers are registered when the object is built, and
 * each launch call stores a one-shot action that the matching result later invokes. openCamera
 * queues a CameraResultCallback, then either reuses a restored CameraFragment or adds a new one,
 * and signals start through the "cameraResults" fragment result. dispatchCameraResult hands a URI
 * to every queued callback and empties the queue. The lateinit fields must be assigned before
 * openCamera, observeFieldStatus or findFieldRecord run.
 */
package app.form.fields

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import dynamicform.FieldVisibilityManager
import androidx.fragment.app.Fragment
import androidx.activity.result.ActivityResultLauncher
class CameraLauncher(val fragment: Fragment) {
    /**
     * Callbacks wait here until dispatchCameraResult delivers a URI to them or the camera quits
     * without a file.
     */
    private val callbacks = mutableListOf<CameraResultCallback>()

    /**
     * Each lateinit property must be set by the caller before the member that reads it runs, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    lateinit var parentFragmentManager: FragmentManager
    lateinit var childFragmentManager: FragmentManager
    lateinit var supportFragmentManager: FragmentManager
    lateinit var viewLifecycleOwner: LifecycleOwner
    lateinit var dynamicFormRulesHelper: FieldVisibilityManager
    lateinit var lansaVex: List<FieldRecord>

    // Launchers are registered when the helper is created; results go to the last action set
    private val activityLauncher: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(StartActivityForResult()) { activityResult ->
        activityResultAction?.invoke(activityResult)
    }
    /**
     * Registration runs in the constructor, so the Activity Result API's rule that launchers be
     * registered before the fragment is STARTED means this object has to be created early.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = fragment.registerForActivityResult(RequestPermission()) {
        permissionAction?.invoke(it)
    }
    private val multiplePermissionLauncher: ActivityResultLauncher<Array<String>> = fragment.registerForActivityResult(RequestMultiplePermissions()) {
        multiplePermissionAction?.invoke(it)
    }
    /**
     * Each launch call overwrites its action, so if two requests of one kind overlap, the later
     * action receives both results.
     */
    private var activityResultAction: ((ActivityResult) -> Unit)? = null
    private var permissionAction: ((Boolean) -> Unit)? = null
    private var multiplePermissionAction: ((Map<String, Boolean>) -> Unit)? = null

    /**
     * The observer is bound to viewLifecycleOwner, so updates stop when the fragment's view is
     * destroyed.
     */
    fun observeFieldStatus(fieldRecord: FieldRecord, onChangedAction: (FieldRecord) -> LiveData<Status>) {
        onChangedAction(fieldRecord).observe(viewLifecycleOwner, FieldStatusObserver {
            updateFieldStatus(fieldRecord, this, it)
        })
    }

    fun launchActivity(action: (ActivityResult) -> Unit, intent: Intent) {
        activityResultAction = action
        activityLauncher.launch(intent)
    }

    fun requestPermission(permissionAction: (Boolean) -> Unit, permission: String) {
        this.permissionAction = permissionAction
        permissionLauncher.launch(permission)
    }

    fun requestPermissions(multiplePermissionAction: ((Map<String, Boolean>) -> Unit)?, permissions: Array<String>) {
        this.multiplePermissionAction = multiplePermissionAction
        multiplePermissionLauncher.launch(permissions)
    }

    /**
     * Every queued callback gets the same URI, and clearing afterwards keeps a later picture from
     * reaching callbacks that have already been served.
     */
    fun dispatchCameraResult(uri: Uri) {
        callbacks.forEach { c ->
            c.onResult(uri)
        }
        callbacks.clear()
    }

    /**
     * The callback is queued before the camera opens, and the quit listener removes it when no
     * file comes back.
     */
    fun openCamera(callback: CameraResultCallback, savedInstanceState: Bundle? = null) {
        callbacks.add(callback)
        (activity as AppCompatActivity).supportActionBar?.hide()
        // After a state restore the camera fragment may already be attached
        val currentFragment = if (savedInstanceState != null) {
            // The lookup uses the "cameraFragment" tag that the transaction below attaches.
            childFragmentManager.findFragmentByTag("cameraFragment")
        } else {
            null
        }

        if (currentFragment != null && currentFragment is CameraFragment) {
            parentFragmentManager.setFragmentResult(
                "cameraResults", bundleOf("startCamera" to true)
            )
        } else {
            // The camera's picture goes to the form as the "cameraResults" result it waits for.
            val fragment = CameraFragment().setOnQuitListener { file, _ ->
                if (file != null) supportFragmentManager.setFragmentResult("cameraResults", bundleOf("cameraResultUri" to Uri.fromFile(file)))
                else callbacks.remove(callback)
            }
            // The camera fragment reads isFragment=true from these arguments.
            val args = Bundle()
            args.putBoolean("isFragment", true)
            fragment.arguments = args
            // Adding the fragment to the back stack lets Back pop the camera and return to the
            // form.
            childFragmentManager.beginTransaction()
                .add(R.id.cameraFragmentContainerLayout, fragment, "cameraFragment")
                .addToBackStack("cameraFragment").commit()

            parentFragmentManager.setFragmentResult(
                "cameraResults", bundleOf("startCamera" to true)
            )
        }
    }

    /**
     * Gives the first record in lansaVex with a matching id, or null when no record has that id.
     */
    fun findFieldRecord(id: Int): FieldRecord? {
        return lansaVex.firstOrNull { it.id == id }
    }

    fun interface CameraResultCallback {
        fun onResult(uri: Uri)
    }

    /**
     * The status is saved on the record even when the record is hidden; the adapter is only
     * notified when indexOf finds the record among the visible records.
     */
    private fun updateFieldStatus(record: FieldRecord, activity: CameraLauncher, status: Status) {
        record.status = status
        val adapterIndex = activity.dynamicFormRulesHelper.visibleRecords
            .indexOf(record)
        if (adapterIndex > -1) {
            // Passing the status as the payload lets the adapter rebind just that part of row
            // adapterIndex.
            activity.dynamicFormRulesHelper.adapter
                .notifyItemChanged(adapterIndex, status)
        }
    }

    private class FieldStatusObserver<Status>(
        private val function: (Status) -> Unit,
    ) : Observer<Status> {
        override fun onChanged(value: Status) {
            function(value)
        }
    }
}
