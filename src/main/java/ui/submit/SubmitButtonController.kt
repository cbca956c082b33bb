/*
 * Builds form field views and a submit button that is enabled only while every field passes
 * validation. Each added field gets the same change callback, which checks all fields again and
 * updates the button. Because submitButton is lateinit, createSubmitButton must run before any
 * field reports a change.
 */
package ui.submit

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.form.FieldView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

class SubmitButtonController(
  private val context: Context
) {
  private val fieldControllers: MutableMap<Int, FieldView> = mutableMapOf()
  private lateinit var submitButton: TextView

  private fun allFieldsValid(): Boolean {
    for (fieldController in fieldControllers.values) {
      // A field fails when isMobileRequired is null, or when it is true and the field has no
      // value; only false always passes, so a filled field with null still fails.
      if (fieldController.fieldRecord.isMobileRequired != false &&
        !(fieldController.fieldRecord.isMobileRequired == true &&
          fieldController.hasValue()
          )
      )
        return false
    }
    return true
  }

  private fun updateSubmitButton() {
    submitButton.isEnabled = allFieldsValid()
  }

  private val onChange: () -> Unit = { updateSubmitButton() }

  fun createSubmitButton(action: () -> Unit): View {
    return TextView(context).apply {
      text = com.applanga.android.Applanga.getString(context, R.string.submit)
      setOnClickListener { action() }
      // Reflects only the fields added so far; with none added, the button starts enabled.
      isEnabled = allFieldsValid()

      setBackgroundResource(R.drawable.active_tealish_button)

      val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.vertical_padding)
      setPadding(0, verticalPadding, 0, verticalPadding)
      gravity = Gravity.CENTER
      setTextAppearance(android.R.style.TextAppearance_Medium)
      setTypeface(null, Typeface.BOLD)
      setTextColor(context.getColor(R.color.white))
      submitButton = this
    }
  }

  fun addField(fieldRecord: FieldRecordDeprecated): View {
    val fieldController =
      FieldView.create(context, fieldRecord, onChange)

    // Adding a field with an id already in the map replaces the earlier entry, so the earlier
    // field no longer affects validity.
    fieldControllers[fieldRecord.id] = fieldController

    return fieldController.createView()
  }
}
