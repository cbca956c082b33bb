/*
 * Shows a field as read-only text rather than an input. The constructor inflates the text layout,
 * adds the base class's mandatory marker and status switcher, and publishes the record to the
 * shared focus LiveData when the row is touched. initContent only renders the label. A title
 * beginning with "http" is linkified itself. Otherwise a value beginning with "http" turns the
 * title into an anchor pointing at that value. Any other label stays plain text.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import app.form.fields.CameraLauncher
import androidx.core.text.HtmlCompat

class TextFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    resultLauncher: CameraLauncher
) :
    AbstractDynamicFieldView(
        context,
        parent,
        viewLifecycleOwner,
        onFocusLiveData,
        onChangedAction,
        resultLauncher
    ) {

    private val labelView: TextView
    private val rootView: View

    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.dynamic_field_textview, parent, false)
        labelView = rootView.findViewById(R.id.dynamicFieldLabelTitleTextView)
        rootView.findViewById<LinearLayout>(R.id.mandatoryContainerLayout).addView(mandatoryView)
        rootView.findViewById<LinearLayout>(R.id.statusContainerLayout).addView(statusSwitcher)
        // Returning false leaves the touch for other handlers, so link taps in the label still
        // work.
        rootView.setOnTouchListener { view, motionEvent ->
            onFocusLiveData.value = fieldRecord
            return@setOnTouchListener false
        }
    }

    /**
     * A null title or value becomes "", so neither prefix check can match it.
     */
    private fun renderLabel(fieldRecord: FieldRecord, textView: TextView) {
        val titleText: CharSequence = fieldRecord.title?.let { sanitizeTitle(it) } ?: ""
        val valueText: CharSequence = fieldRecord.value?.let { sanitizeTitle(it) } ?: ""

        textView.setText(titleText)

        // The check ignores case, so a title starting with "HTTP" is also linkified. Linkify.ALL
        // then scans the whole title for links.
        if (titleText.startsWith("http", true)) {
            Linkify.addLinks(textView, Linkify.ALL)
            textView.setLinkTextColor(Color.BLUE)
            textView.setLinksClickable(true)
        } else if (valueText.startsWith("http", true)) {
            textView.isClickable = true
            textView.movementMethod = LinkMovementMethod.getInstance()
            val text = HtmlCompat
                .fromHtml(
                    "<a href=\"" + valueText + "\">" + titleText + "</a>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            textView.text = text
        }
    }

    override fun getContainerView(): View = rootView
    override fun initContent() {
        renderLabel(fieldRecord, labelView)
    }
}
