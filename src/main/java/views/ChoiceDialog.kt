package views

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** A dialog listing [setItems]' lines with send and cancel buttons, both reported to [onClick]. */
class ChoiceDialog(
    private val activity: Activity?,
    private val onClick: (DialogInterface, Int) -> Unit,
) {
    private var items: List<String> = emptyList()

    fun setItems(items: List<String>) {
        this.items = items
    }

    fun showDialog() {
        val context = activity ?: return
        if (context.isFinishing) return
        AlertDialog.Builder(context)
            .setItems(items.toTypedArray(), null)
            .setPositiveButton(android.R.string.ok) { dialog, which -> onClick(dialog, which) }
            .setNegativeButton(android.R.string.cancel) { dialog, which -> onClick(dialog, which) }
            .show()
    }
}
