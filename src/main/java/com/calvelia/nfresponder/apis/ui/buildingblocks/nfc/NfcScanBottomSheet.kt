package com.calvelia.nfresponder.apis.ui.buildingblocks.nfc

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.calvelia.nfresponder.apis.R

class NfcScanBottomSheet : BottomSheetDialogFragment() {

    // Callback for when the scan is dismissed by the user.
    var onDismiss: (() -> Unit)? = null

    override fun getTheme(): Int {
        return R.style.TransparentBottomSheetDialog
    }

    /**
     * Back press or an outside touch reports here; the content's own close path invokes onDismiss
     * itself before dismiss().
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismiss?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet view is configured only once the dialog is showing.
        bottomSheetDialog.setOnShowListener { di ->
            configureBottomSheet(di)
        }

        return bottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            NfcScanBottomSheetContent(
                onDismiss = {
                    onDismiss?.invoke()
                    dismiss()
                }
            )
        }
        return composeView
    }

    companion object {
        fun create() = NfcScanBottomSheet()

        private fun configureBottomSheet(di: DialogInterface) {
            val dialog = di as BottomSheetDialog
            val bottomSheet = dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )

            // Nothing is configured if the dialog has no design_bottom_sheet view.
            bottomSheet?.let { sheet ->
                sheet.setBackgroundResource(android.R.color.transparent)

                val behavior = BottomSheetBehavior.from(sheet)

                behavior.W0(BottomSheetBehavior.STATE_EXPANDED)
                behavior.V0(true)
                behavior.J0(false)
            }
        }
    }
}
