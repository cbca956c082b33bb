/*
 * Implements the base editor by passing formatting, history, insertion and lifecycle calls to a
 * wrapped RichEditor. Its text-change handler does most of the work: it widens images added
 * through insertImage, sends the current HTML to the HTML listener, and fires the height listener
 * when the content height differs from the last recorded one. bindTextChangeListener must be
 * called for any of these callbacks to run.
 */
package richeditor

import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import jp.wasabeef.richeditor.RichEditor

internal class RichTextEditor(parent: View, private val editor: RichEditor) :
    BaseRichTextEditor(parent) {

    private var lastHtml: String? = null
    private var lastContentHeight: Int? = null
    /**
     * Set by insertImage and cleared by the next text change, so only the change that follows an
     * insertion rewrites img tags.
     */
    private val imageFixPending = AtomicBoolean(false)

    /**
     * Shadows the base class's private field of the same name, so only this copy is updated by
     * setFocusListener below.
     */
    private var focusChangeListener: View.OnFocusChangeListener =
        View.OnFocusChangeListener { _, _ -> }

    override fun setTextBackgroundColor(colour: Int) {
        editor.setTextBackgroundColor(colour)
    }

    override fun setTextColor(colour: Int) {
        editor.setTextColor(colour)
    }

    override fun undo() {
        editor.undo()
    }

    override fun bindTextChangeListener() {
        this.editor.setOnTextChangeListener {
            // Stretch a freshly inserted image to the editor's width
            if (imageFixPending.compareAndSet(true, false)) {
                // The case-sensitive replace applies to every "<img src=" in the document, not
                // just the newly inserted image.
                this.editor.html = this.editor.html?.replace(
                    "<img src=",
                    "<img style=\"width:100%\" src=",
                    false
                )
            }
            getHtmlListener().invoke(editor.html)
            // The HTML listener has already fired for blank text; only the layout and height
            // checks are skipped.
            if (it.isNullOrBlank()) {
                return@setOnTextChangeListener
            }

            val view = this.getView()
            view.requestLayout()
            val height = lastContentHeight
            val editorHeight = this.editor.contentHeight
            // The first non-blank change always notifies, because no height is recorded yet;
            // heights 120 then 120 notify once, while 120 then 180 notify twice.
            if (height == null || height != editorHeight) {
                lastContentHeight = this.editor.contentHeight
                this.getHeightChangedListener().invoke()
            }
        }
    }

    override fun redo() {
        editor.redo()
    }

    override fun destroyEditor() {
        editor.destroy()
    }

    override fun getValue(): String? {
        return super.getValue()
    }

    override fun getHtml(): String? {
        // Reads the editor live on every call and caches the result in lastHtml.
        lastHtml = this.editor.html
        return lastHtml
    }

    override fun getEditorView(): View {
        return this.editor
    }

    override fun insertImage(uriText: String, name: String) {
        imageFixPending.set(true)
        this.editor.insertImage(uriText, name)
    }

    override fun insertLink(uriText: String, name: String) {
        this.editor.insertLink(uriText, name)
    }

    override fun setBold() {
        this.editor.setBold()
    }

    override fun setItalic() {
        this.editor.setItalic()
    }

    override fun setUnderline() {
        editor.setUnderline()
    }

    override fun setStrikeThrough() {
        editor.setStrikeThrough()
    }

    override fun setBullets() {
        editor.setBullets()
    }

    override fun setNumbering() {
        editor.setNumbers()
    }

    override fun setValue(value: String?) {
        super.setValue(value)
        val htmlContent = this.getHtml()
        // Only null or empty HTML is pushed to the listener here; the given value is stored in the
        // base and never written into the editor.
        if (htmlContent.isNullOrEmpty()) {
            this.getHtmlListener().invoke(this.getHtml())
        }
    }

    override fun setFocusListener(value: View.OnFocusChangeListener) {
        this.focusChangeListener = value
        // Registers on the editor view itself, so its focus events reach the caller's listener.
        this.editor.onFocusChangeListener = value
    }
}
