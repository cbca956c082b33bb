/*
 * An auto-complete text field whose text for a chosen suggestion can come from a caller-supplied
 * function instead of the widget's default conversion.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class CustomAutoCompleteTextView : AppCompatAutoCompleteTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Converts the selected item from the drop down list into a `CharSequence`
     */
    var textConversion: ((Any) -> CharSequence)? = null

    /**
     * When a conversion is set, a null item becomes an empty string. When none is set, the base
     * class conversion is used.
     */
    override fun convertSelectionToString(selectedItem: Any?): CharSequence =
        textConversion?.let { conversion ->
            selectedItem?.let(conversion) ?: ""
        } ?: super.convertSelectionToString(selectedItem)
}
