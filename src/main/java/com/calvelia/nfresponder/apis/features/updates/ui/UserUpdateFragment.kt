/*
 * Hosts a status-update screen whose view inflation, progress display and observers are handled by
 * an inline UserUpdateHandler subclass, while the fragment only forwards lifecycle calls and
 * closes itself when that handler calls closeAction. Call order follows the lifecycle:
 * onCreateView builds the view through the handler, onViewCreated starts its observers, and
 * onDestroyView clears its binding.
 */
package com.calvelia.nfresponder.apis.features.updates.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import app.dimens.ActivityHelper
import app.result.ActivityResultHelper
import app.ui.binding.DynamicStatusBinding
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.updates.presentation.UserUpdateHandler
import com.calvelia.nfresponder.apis.features.updates.presentation.UserUpdateViewModel
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment

class UserUpdateFragment : CustomArgsFragment() {

    /**
     * The handler is built when the fragment is constructed, so its closeAction lambda and result
     * helper are tied to this fragment instance, not to any one view.
     */
    private val handler = object : UserUpdateHandler(this@UserUpdateFragment, closeAction = { closeFromHandler() }, resultLauncher = ActivityResultHelper(this@UserUpdateFragment)) {
        override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
            DynamicStatusBinding.inflate(inflater, container, false)

        // For isProgress=true, progressInfo and the rounded_rect_off overlay are shown, the
        // overlay is made clickable and the close button is hidden; false reverses all four, and
        // INVISIBLE keeps each view's layout space.
        override fun applyProgress(viewParent: View, isProgress: Boolean) {
            viewParent.findViewById<LinearLayout>(R.id.progressInfo).visibility = if(isProgress) View.VISIBLE else View.INVISIBLE
            viewParent.findViewById<ImageButton>(R.id.statusUpdateScreenClose).visibility = if(isProgress) View.INVISIBLE else View.VISIBLE
            val disableShell = viewParent.findViewById<RelativeLayout>(R.id.rounded_rect_off)
            disableShell.visibility = if(isProgress) View.VISIBLE else View.INVISIBLE
            disableShell.isClickable = isProgress
        }

        override fun bindViewModel(binding: ViewBinding, viewModel: UserUpdateViewModel){
            binding.apply {
                // Shows the close button when the view model is bound, though a later
                // applyProgress(true) hides it again.
                root.findViewById<ImageButton>(R.id.statusUpdateScreenClose).visibility = View.VISIBLE
                root.findViewById<ImageButton>(R.id.statusUpdateScreenClose).setOnClickListener { onCloseClicked(viewModel, it) }
            }
        }
        
        // A close click only asks the view model to refresh; the screen itself is removed only
        // through closeAction.
        private fun onCloseClicked(model: UserUpdateViewModel, view: View) {
            model.triggerRefresh()
        }
    }

    /**
     * Closes the keyboard (the host activity stays), removes this fragment, then pops the named back-stack entry
     * inclusively. Commit and pop are both queued, not immediate.
     */
    private fun closeScreen(){
        ActivityHelper.close(activity)
        parentFragmentManager.beginTransaction()?.also { trans ->
            with(trans){ remove(this@UserUpdateFragment)?.commit() }
        }
        // Pops back to the entry recorded under name, also removing that entry.
        parentFragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
    private fun closeFromHandler(){
        closeScreen()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return handler.onCreateView(inflater, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so the handler drops its binding once the view is gone and keeps no
        // stale view references.
        handler.clearBinding()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers start here because the binding created in onCreateView must already exist.
        handler.initObserves()
    }
}
