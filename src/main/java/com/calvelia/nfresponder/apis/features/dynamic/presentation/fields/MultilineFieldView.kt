/*
 * Extends the single-line edit text field into a multi-line one that accepts up to 500 characters,
 * shows at least the record's row count (five when the record gives none) and keeps text anchored
 * at the top rather than vertically centred.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.form.fields.CameraLauncher
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status

/**
 * Text field shown over several lines.
 */
class MultilineFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<Status>,
    resultLauncher: CameraLauncher
) : EditTextFieldView(
    context, parent, viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
) {

    override val maxLength: Int
        get() {
            return 500
        }

    override fun initContent() {
        // The parent setup runs first, so the line count and gravity set below are applied last
        // and win over any values the parent may have set.
        super.initContent()
        editTextField.apply {
            minLines = fieldRecord.rows ?: 5
            gravity = Gravity.TOP
        }
    }

}
