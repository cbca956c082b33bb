/*
 * Abstract base for a rich-text editor bound to an Android View. Subclasses implement formatting,
 * undo and redo, image and link insertion, and teardown. The base holds the raw value, the host
 * view and the callbacks. Subclasses read the height and HTML callbacks through the getters and
 * invoke them on edits, so a callback must be set before those events to receive them.
 * getPlainText turns whatever getHtml returns into plain text with Android's Html parser.
 */
package richeditor

import android.text.Html
import android.view.View

internal abstract class BaseRichTextEditor(parent: View) {
    private var value: String? = null
    private var html: String? = null

    private val view: View = parent

    /**
     * The stored listeners start as no-ops, so subclasses can invoke them unconditionally even if
     * no setter has run.
     */
    private var heightChangedListener: () -> Unit = {
        // Default height change listener does nothing.
    }

    private var focusChangeListener: View.OnFocusChangeListener =
        View.OnFocusChangeListener { _, _ -> }

    private var htmlListener: (String?) -> Unit = {
        // Default does nothing.
    }

    open fun getValue(): String? {
        return value;
    }

    abstract fun setTextBackgroundColor(colour: Int)

    abstract fun undo()

    abstract fun redo()

    abstract fun setBold()

    abstract fun setItalic()

    abstract fun setUnderline()

    abstract fun setStrikeThrough()

    abstract fun setBullets()

    abstract fun setNumbering()

    abstract fun setTextColor(colour: Int)

    open fun getHtml(): String? {
        return html
    }

    abstract fun bindTextChangeListener()

    open fun setValue(value: String?) {
        this.value = value
    }

    fun getView(): View {
        return view
    }

    fun getHeightChangedListener(): () -> Unit {
        return heightChangedListener
    }

    open fun getHtmlListener(): (String?) -> Unit {
        return htmlListener
    }

    /**
     * A null HTML becomes an empty string, so the result is never null; for example "<b>Hi</b>"
     * yields "Hi".
     */
    open fun getPlainText(): String {
        val html = getHtml()
        return toPlainText(html ?: "")
    }

    abstract fun insertImage(uriText: String, name: String)

    abstract fun insertLink(uriText: String, name: String)

    abstract fun destroyEditor()

    abstract fun getEditorView(): View;

    open fun setFocusListener(value: View.OnFocusChangeListener) {
        this.focusChangeListener = value
    }
    open fun setHtmlListener(changedCallback: (String?) -> Unit) {
        this.htmlListener = changedCallback
    }

    fun setHeightChangedListener(changedCallback: () -> Unit) {
        heightChangedListener = changedCallback
    }

    // Utilities
    private fun toPlainText(source: String): String {
        // Compact mode separates block elements with single line breaks rather than blank lines.
        val flags = Html.FROM_HTML_MODE_COMPACT
        // Convert the HTML string to plain text
        val text = Html.fromHtml(source, flags, null, null).toString()
        // Return the plain text result
        return text
    }
}
