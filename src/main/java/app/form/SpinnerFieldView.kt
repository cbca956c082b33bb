/*
 * Builds a single-choice form field from a record's option list and writes each selection back
 * into the record's fieldValue. createView lays out an optional title row with the required
 * marker, then a bordered row that holds the spinner; when there is no title, the marker moves
 * into that row. The selection listener records the chosen index and value, and it calls
 * onChangedAction only for mobile-required fields. createView must run before hasValue, because
 * the spinner is created there.
 */
package app.form

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated

class SpinnerFieldView(
    context: Context,
    fieldRecord: FieldRecordDeprecated,
    onChangedAction: () -> Unit
) : FieldView(context, fieldRecord, onChangedAction) {

    /**
     * Assigned only in createView, so hasValue throws if it is called before that.
     */
    private lateinit var spinner: Spinner

    init {
        // Clears any stored value at construction, so the record holds an empty string until
        // onItemSelected runs.
        fieldRecord.fieldValue.value = ""
    }

    override fun createView(): View {
        val mainLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
        }

        // Copies the options in their original order, so adapter positions match indexes into
        // fieldRecord.values. A null list gives an empty spinner.
        val spinnerRecords = ArrayList<FieldRecordDeprecated.FieldOption>()
        fieldRecord.values?.forEach {
            spinnerRecords.add(it)
        }

        spinner = Spinner(context).apply {
            id = fieldRecord.id
            adapter = SpinnerAdapter2(
                spinnerRecords,
                context
            )
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        if (!fieldRecord.title.isNullOrEmpty()) {
            val titleRowLayout = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
            }

            titleRowLayout.addView(createRequiredMarker())

            TextView(context).apply {
                text = sanitizeTitle(fieldRecord.title ?: "")
                setTextAppearance(android.R.style.TextAppearance_Small)
                setTextColor(context.getColor(R.color.userPolicyPrimary))
            }.also { titleRowLayout.addView(it) }

            mainLayout.addView(titleRowLayout)
            mainLayout.addView(
                createVerticalSpacer(
                    context
                )
            )
        }

        LinearLayout(context)
            .apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
                background = context.getDrawable(R.drawable.light_grey_border)
            }
            .also { linearLayout ->
                if (fieldRecord.title.isNullOrEmpty()) {
                    linearLayout.addView(
                        createHorizontalSpacer(
                            linearLayout.context
                        )
                    )
                    linearLayout.addView(createRequiredMarker())
                }

                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // This callback fires before fieldValue is updated, so it still sees the
                        // previous selection.
                        if (fieldRecord.isMobileRequired == true) {
                            onChangedAction()
                        }

                        // The index is stored as text; for example, the third option gives "2".
                        fieldRecord.fieldValue.selectedValues = position.toString()
                        // Looks up the value by the same position. If values or that entry's value
                        // is null, toString() stores the text "null".
                        fieldRecord.fieldValue.value = fieldRecord.values?.get(position)?.value.toString()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
                linearLayout.addView(spinner)

            }
            .also(mainLayout::addView)

        return mainLayout
    }

    override fun hasValue(): Boolean {
        // Checks only that the spinner has a selected row view, not what fieldValue contains.
        return spinner.selectedView != null
    }
}
