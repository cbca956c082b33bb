package com.zoho.livechat.android.modules.common.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** The live chat's alert dialog: a title, a text and up to two buttons. */
object MobilistenAlertDialog {

    @JvmStatic
    fun createBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)

    @JvmStatic
    fun getBuilder(context: Context): AlertDialog.Builder = createBuilder(context)

    /** Builds and shows the dialog; nothing is shown without a context. */
    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context?,
        title: CharSequence? = null,
        content: CharSequence? = null,
        positiveButtonContent: CharSequence? = null,
        positiveButtonOnclickListener: DialogInterface.OnClickListener? = null,
        negativeButtonOnclickListener: DialogInterface.OnClickListener? = null,
        negativeButtonContent: CharSequence? = null,
        negativeButtonTextColorId: Int? = null,
        onCancelListener: DialogInterface.OnCancelListener? = null,
        onDismissListener: DialogInterface.OnDismissListener? = null,
        cancelable: Boolean = true,
        positiveButtonTextColor: Int? = null,
        neutralButtonContent: CharSequence? = null,
        neutralButtonOnclickListener: DialogInterface.OnClickListener? = null,
    ): AlertDialog? {
        context ?: return null
        val builder = createBuilder(context).setCancelable(cancelable)
        title?.let { builder.setTitle(it) }
        content?.let { builder.setMessage(it) }
        positiveButtonContent?.let { builder.setPositiveButton(it, positiveButtonOnclickListener) }
        negativeButtonContent?.let { builder.setNegativeButton(it, negativeButtonOnclickListener) }
        neutralButtonContent?.let { builder.setNeutralButton(it, neutralButtonOnclickListener) }
        onCancelListener?.let { builder.setOnCancelListener(it) }
        onDismissListener?.let { builder.setOnDismissListener(it) }
        val dialog = builder.create()
        dialog.show()
        negativeButtonTextColorId?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(it) }
        positiveButtonTextColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(it) }
        return dialog
    }

    @JvmStatic
    fun showDialog(context: Context?, title: CharSequence?, content: CharSequence?, positiveButtonContent: CharSequence?,
                   positiveButtonOnclickListener: DialogInterface.OnClickListener?): AlertDialog? =
        show(context, title, content, positiveButtonContent, positiveButtonOnclickListener)

    /** As [show], with the positive button's text in [positiveButtonTextColor]. */
    @JvmStatic
    fun showDialog(
        context: Context?,
        title: CharSequence?,
        content: CharSequence?,
        positiveButtonContent: CharSequence?,
        positiveButtonOnclickListener: DialogInterface.OnClickListener?,
        positiveButtonTextColor: Int?,
        negativeButtonContent: CharSequence?,
        negativeButtonOnclickListener: DialogInterface.OnClickListener?,
        isCancelable: Boolean = true,
    ): AlertDialog? {
        val dialog = show(
            context, title, content, positiveButtonContent, positiveButtonOnclickListener, negativeButtonOnclickListener,
            negativeButtonContent, cancelable = isCancelable,
        )
        positiveButtonTextColor?.let { dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(it) }
        return dialog
    }

    @JvmStatic
    fun showAlertDialog(context: Context?, title: CharSequence?, content: CharSequence?, positiveButtonContent: CharSequence?,
                        positiveButtonOnclickListener: DialogInterface.OnClickListener?): AlertDialog? =
        show(context, title, content, positiveButtonContent, positiveButtonOnclickListener)
}
