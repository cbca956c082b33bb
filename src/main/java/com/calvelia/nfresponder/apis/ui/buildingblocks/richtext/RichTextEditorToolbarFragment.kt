/*
 * Supplies a formatting toolbar whose buttons forward to a BaseRichTextEditor: once the fragment's
 * view exists, bindButtons attaches click listeners that either call an editor method directly or
 * open a helper first. Both colour buttons fill one shared colour bar with seven swatches, each
 * passing its colour to the editor, and the link and image buttons open a two-field dialog whose
 * OK callback passes on the name and the address. The editor is never kept in a field; each
 * listener captures it, so binding again with another editor replaces the listeners on the same
 * buttons. setToolbarVisible only switches the inflated view between visible and gone.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.richtext

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.calvelia.nfresponder.apis.R
import app.dimens.DpConverter
import richeditor.BaseRichTextEditor

/**
 * Provides a toolbar for use with a [BaseRichTextEditor] whose controls are bound to its content
 */
class RichTextEditorToolbarFragment : Fragment() {
    /**
     * Holds an ImageButton; it is open so ImageButtonClickBinding can extend it.
     */
    open class ImageButtonHolder(val view: ImageButton)

    /**
     * Attaches its click action when constructed, which is why bindButtons can create instances
     * without keeping them: the listener stays on the button after the instance is gone.
     */
    class ImageButtonClickBinding(view: ImageButton, onClick: () -> Unit) :
        ImageButtonHolder(view) {
        fun bindClick(f: () -> Unit) {
            view.setOnClickListener { f() }
        }

        init {
            bindClick(onClick)
        }
    }

    /**
     * Uses the same label resources as the link dialog; the text of the second field arrives here
     * as photoUrl.
     */
    private fun showImageLinkDialog(richEditor: BaseRichTextEditor) {
        showLinkSpecDialog(
            R.string.urlName, R.string.attachUrl
        ) { name: String, photoUrl: String ->
            insertImage(
                richEditor, name, photoUrl
            )
        }
    }

    private fun insertImage(richEditor: BaseRichTextEditor, name: String, photoUrl: String) {
        // The editor takes the address first and the name second, the reverse of this method's
        // parameters.
        richEditor.insertImage(photoUrl, name)
    }

    private fun bindBackgroundColourBar(view: View, richEditor: BaseRichTextEditor) {
        // Shares the colour bar with the text colour button, so the button tapped last decides
        // which editor method the swatches call.
        populateColourBar(view) { colour -> richEditor.setTextBackgroundColor(colour) }
    }

    private fun undo(richEditor: BaseRichTextEditor) {
        richEditor.undo()
    }

    private fun redo(richEditor: BaseRichTextEditor) {
        richEditor.redo()
    }

    private fun showLinkDialog(richEditor: BaseRichTextEditor) {
        showLinkSpecDialog(
            R.string.urlName, R.string.attachUrl
        ) { name: String, url: String ->
            insertLink(
                richEditor, name, url
            )
        }
    }

    private fun insertLink(richEditor: BaseRichTextEditor, name: String, url: String) {
        // Arguments are swapped to the editor's order, with the address first and the name second.
        richEditor.insertLink(url, name)
    }

    private fun toggleBold(richEditor: BaseRichTextEditor) {
        richEditor.setBold()
    }

    private fun toggleItalic(richEditor: BaseRichTextEditor) {
        richEditor.setItalic()
    }

    private fun toggleUnderline(richEditor: BaseRichTextEditor) {
        richEditor.setUnderline()
    }

    private fun toggleBullets(richEditor: BaseRichTextEditor) {
        richEditor.setBullets()
    }

    private fun toggleNumbering(richEditor: BaseRichTextEditor) {
        richEditor.setNumbering()
    }

    private fun showTextColourBar(view: View, richEditor: BaseRichTextEditor) {
        populateColourBar(view) { colour -> richEditor.setTextColor(colour) }
    }

    /**
     * Each call replaces any swatches in the bar with seven new ones. The bar is emptied and
     * hidden after a swatch is tapped.
     */
    private fun populateColourBar(view: View, applyColour: (Int) -> Unit) {
        // Looked up in the view passed in; bindButtons passes the fragment's own view here.
        val colourBar = view.findViewById<LinearLayout>(R.id.richTextColourBar)
        // Clearing first stops repeated taps from stacking more than seven swatches in the bar.
        colourBar.removeAllViews()
        for (colour: Int in listOf(
            Color.BLACK, Color.BLUE, Color.RED, Color.GREEN, Color.GRAY, Color.CYAN, Color.MAGENTA
        )) {
            // The same converter turns the 30 size into the bitmap size and the 5 into the
            // padding.
            val pixels = DpConverter(view.context).floatConverter
            val colourSelectButton = ImageView(view.context)
            // Each listener captures its own loop value of colour, so every swatch applies the
            // colour it shows.
            colourSelectButton.setOnClickListener { os ->
                applyColour(
                    colour
                )
                colourBar.removeAllViews()
                colourBar.visibility = View.GONE
            }
            val pixelsSize = 30
            val pixelWidth = pixels(pixelsSize)
            val pixelHeight = pixels(pixelsSize)
            // If pixels(30) returned 90f, the bitmap is 90 by 90 and the circle below is centred
            // at 45,45 with radius 44, leaving a 1 pixel margin inside the bitmap.
            val bitmap = Bitmap.createBitmap(
                pixelWidth.toInt(), pixelHeight.toInt(), Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT)
            val paint = Paint()
            paint.setColor(colour)
            paint.setStyle(Paint.Style.FILL_AND_STROKE)
            val radius = (pixelWidth / 2) - 1
            canvas.drawCircle(pixelWidth / 2, pixelHeight / 2, radius, paint)
            colourSelectButton.setScaleType(ImageView.ScaleType.FIT_CENTER)
            colourSelectButton.setImageBitmap(bitmap)
            // A height of -1 is MATCH_PARENT; a width of 0 with weight 1 makes the seven swatches
            // split the bar's width equally.
            val paintWeight = LinearLayout.LayoutParams(0, -1)
            paintWeight.weight = 1.0f
            val padding = pixels(5).toInt()
            colourSelectButton.setPadding(padding, padding, padding, padding)
            colourSelectButton.setLayoutParams(paintWeight)
            colourBar.addView(colourSelectButton)
        }
        // The bar is shown only after all seven swatches have been added.
        colourBar.visibility = View.VISIBLE
    }

    /**
     * fieldName and fieldLinkRes are string resource ids for the two fields; onOk receives both
     * fields' text as typed, possibly empty, and is not called when the dialog is cancelled.
     */
    private fun showLinkSpecDialog(
        fieldName: Int, fieldLinkRes: Int, onOk: (text: String, image: String) -> Unit
    ) {
        val view = View.inflate(activity, R.layout.url_specification_dialogue, null)
        // A cancel from the Cancel button, the back key or a touch outside the dialog runs this
        // listener, which dismisses the dialog.
        val dialog =
            AlertDialog.Builder(activity).setView(view).setOnCancelListener { di ->
                    di.dismiss()
                }.create()
        val nameEditText = view.findViewById<EditText>(R.id.linkSpecDialogueName)
        com.applanga.android.Applanga.k(nameEditText, fieldName)
        val imageEditText = view.findViewById<EditText>(R.id.linkSpecDialogueUri)
        com.applanga.android.Applanga.k(imageEditText, fieldLinkRes)
        // The text is passed on untrimmed and unchecked, and the dialog closes only after onOk
        // returns.
        view.findViewById<Button>(R.id.linkSpecDialogueOkButton).setOnClickListener { ovw ->
                onOk(nameEditText.text.toString(), imageEditText.text.toString())
                dialog?.dismiss()
            }
        view.findViewById<Button>(R.id.linkSpecDialogueCancelButton).setOnClickListener { ovw ->
            dialog.cancel()
        }
        dialog.show()
    }

    /**
     * Binds the toolbar buttons to the content of the given [BaseRichTextEditor]
     */
    internal fun bindButtons(view: View, richEditor: BaseRichTextEditor) {
        // If the fragment has no view yet, nothing is bound, so this must run after onCreateView.
        // Buttons are found in the view argument, while the colour bars are filled in this
        // fragment's own view.
        val toolbar = this.view ?: return
        val boldButton = view.findViewById<ImageButton>(R.id.richTextBoldButton)
        ImageButtonClickBinding(boldButton, onClick = { toggleBold(richEditor) })
        val italicButton = view.findViewById<ImageButton>(R.id.richTextItalicButton)
        ImageButtonClickBinding(italicButton, onClick = { toggleItalic(richEditor) })
        val underlineButton = view.findViewById<ImageButton>(R.id.richTextUnderlineButton)
        ImageButtonClickBinding(underlineButton, onClick = { toggleUnderline(richEditor) })
        val bulletsButton = view.findViewById<ImageButton>(R.id.richTextBulletsButton)
        ImageButtonClickBinding(bulletsButton, onClick = { toggleBullets(richEditor) })
        val numberingButton = view.findViewById<ImageButton>(R.id.richTextNumberingButton)
        ImageButtonClickBinding(numberingButton, onClick = { toggleNumbering(richEditor) })
        val textColourButton = view.findViewById<ImageButton>(R.id.richTextColourButton)
        ImageButtonClickBinding(
            textColourButton, onClick = { showTextColourBar(toolbar, richEditor) })
        val backgroundColourButton = view.findViewById<ImageButton>(R.id.richTextBgColourButton)
        ImageButtonClickBinding(
            backgroundColourButton,
            onClick = { bindBackgroundColourBar(toolbar, richEditor) })
        val linkButton = view.findViewById<ImageButton>(R.id.richTextLinkButton)
        ImageButtonClickBinding(linkButton, onClick = { showLinkDialog(richEditor) })
        val imageButton = view.findViewById<ImageButton>(R.id.richTextAttachImageLinkButton)
        ImageButtonClickBinding(imageButton, onClick = { showImageLinkDialog(richEditor) })
        val undoButton = view.findViewById<ImageButton>(R.id.richTextUndoButton)
        ImageButtonClickBinding(undoButton, onClick = { undo(richEditor) })
        val redoButton = view.findViewById<ImageButton>(R.id.richTextRedoButton)
        ImageButtonClickBinding(redoButton, onClick = { redo(richEditor) })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the view to the fragment machinery rather than adding it
        // to container here.
        return inflater.inflate(R.layout.rich_text_editor_toolbar_layout, container, false)
            ?: View(activity)
    }

    /**
     * Sets the visibility of the toolbar
     */
    fun setToolbarVisible(show: Boolean) {
        // This is null before onCreateView and after the view is destroyed, and then the call does
        // nothing.
        val toolbar = view
        toolbar?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
