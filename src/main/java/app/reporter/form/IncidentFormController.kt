/*
 * Drives the detail fields of the incident location form. Six text fields are bound to the
 * questions for the chosen location type, prefilled from an AddressResult, and read back into the
 * view model's current address. initialize must run first so that the six entries exist.
 * populateFields then gives each entry an InfoData by position and fills it, and collectInputs
 * copies those InfoData values into viewModel.currentAddress. Free-text fields push typed text
 * into their InfoData through a TextWatcher, while option fields store the choice made in a
 * dialog.
 */
package app.reporter.form

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextWatcher
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import app.incident.InfoData
import app.ui.binding.ReporterLocationBinding
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.features.reporter.utils.AddressInfo
import com.calvelia.nfresponder.apis.features.reporter.utils.PoiInfo
import com.calvelia.nfresponder.apis.features.reporter.utils.RoadInfo
import com.calvelia.nfresponder.apis.features.reporter.utils.getQuestionsByCode
import com.calvelia.nfresponder.apis.features.reporter.utils.getQuestionsForType
import util2.StringResolver

/**
 * Also registers itself on the view model as addressCallbackUpdate and acts as a FormSection whose
 * saveInputs collects the fields.
 */
class IncidentFormController(
    private val context: Context,
    private val binding: ReporterLocationBinding,
    private val viewModel: ReporterViewModel,
    private val goBack: () -> Unit
) : FormSection {

    /**
     * Holds the six entries in the order component1 to component6; the index of an entry is the
     * index of the question it receives in populateFields.
     */
    private val entries = mutableListOf<EditTextEntry>()

    /** Cria e registra os 6 campos de detalhes. */
    private fun registerFields() = with(binding.detailsSection) {
        // Each field gets the focus listener before it is wrapped; no InfoData is attached until
        // populateFields runs.
        listOf(component1EditText, component2EditText, component3EditText,
            component4EditText, component5EditText, component6EditText)
            .forEach { editText ->
                attachFocusListener(editText)
                entries.add(EditTextEntry(editText))
            }
    }

    /** Preenche os campos com os dados salvos no AddressResult. */
    private fun fillFieldValues(data: AddressResult) {
        // Matches each entry to a saved property by the code of its InfoData, so only entries
        // whose code belongs to the current type are filled; entries without data or with other
        // codes are left untouched, and null properties become empty text.
        entries.forEach { entry ->
            val fieldCode = entry.getData()?.code
            when (data.type) {
                AddressResult.Type.Address -> when (fieldCode) {
                    AddressInfo.Floor.code -> entry.editText.setText(data.floor ?: "")
                    AddressInfo.Entrance.code -> entry.editText.setText(data.entrance ?: "")
                    AddressInfo.Apartment.code -> entry.editText.setText(data.apartment ?: "")
                    AddressInfo.Name.code -> entry.editText.setText(data.name ?: "")
                    AddressInfo.Comments.code -> entry.editText.setText(data.comment ?: "")
                }
                AddressResult.Type.POI -> when (fieldCode) {
                    PoiInfo.Floor.code -> entry.editText.setText(data.floor ?: "")
                    PoiInfo.Building.code -> entry.editText.setText(data.building ?: "")
                    PoiInfo.Room.code -> entry.editText.setText(data.room ?: "")
                    PoiInfo.Comments.code -> entry.editText.setText(data.comment ?: "")
                }
                AddressResult.Type.Road -> when (fieldCode) {
                    // The direction option whose result equals the saved roadDirection becomes the
                    // selection and its resolved label is shown; with no match the field keeps its
                    // current text and selection.
                    RoadInfo.Direction.code -> {
                        entry.getData()?.let { ref ->
                            ref.typeData.values.firstOrNull { it.result == data.roadDirection }?.let { sel ->
                                ref.value = sel.result
                                ref.selected = sel
                                entry.editText.setText(StringResolver.resolve(context, sel.stringRes))
                            }
                        }
                    }
                    RoadInfo.BeforeAfter.code -> {
                        // A value of true shows the after label, false shows the before label, and
                        // null clears the field.
                        entry.editText.setText(when (data.intersectionBefore) {
                            true -> StringResolver.resolve(context, R.string.after)
                            false -> StringResolver.resolve(context, R.string.before)
                            else -> ""
                        })
                        // Selection is only restored for a non-null flag, picking the first option
                        // whose result parsed with toBoolean equals it; for flag false, an option
                        // whose result is "no" would match, since any text other than true parses
                        // as false.
                        data.intersectionBefore?.let { flag ->
                            entry.getData()?.let { ref ->
                                ref.typeData.values.firstOrNull { it.result?.toBoolean() == flag }?.let { sel ->
                                    ref.value = sel.result
                                    ref.selected = sel
                                }
                            }
                        }
                    }
                    RoadInfo.Comments.code -> entry.editText.setText(data.comment ?: "")
                    RoadInfo.CloseTo.code -> entry.editText.setText(data.intersectionKM ?: "")
                    RoadInfo.Extra.code -> entry.editText.setText(data.intersectionNumber ?: "")
                }
                // Undefined types fill nothing.
                AddressResult.Type.Undefined -> Unit
            }
        }
    }

    private fun attachFocusListener(editText: EditText) {
        // Only gaining focus has an effect, deactivating both header layouts; losing focus changes
        // nothing.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.headerSection.searchAutoCompleteLayout.isActivated = false
                binding.headerSection.addressResultDetailsLayout.isActivated = false
            }
        }
    }

    private fun bindGoBack() {
        binding.headerSection.topHeaderSection.backViewGroup.setOnClickListener { goBack() }
    }

    /**
     * Must run before populateFields, since entries starts empty; a second call would append the
     * six fields again.
     */
    fun initialize() {
        registerFields()
        bindGoBack()
        viewModel.addressCallbackUpdate = this
    }

    /**
     * Save hook of FormSection; it writes into viewModel.currentAddress through collectInputs.
     */
    override fun saveInputs() = collectInputs()

    fun hasLocationPermission(context: Context): Boolean {
        // Both fine and coarse location must be granted; the context parameter is used, not the
        // controller's own context.
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Oculta a seção de detalhes com animação e devolve o foco ao campo de local. */
    fun expandDetails() {
        // Reverses revealDetails with the same 600 ms slide on detailsSection, but sets INVISIBLE,
        // which keeps the section's layout space, and turns the arrow back to 0 degrees.
        val transition = Slide(Gravity.TOP).apply { setDuration(600); addTarget(R.id.detailsSection) }
        TransitionManager.beginDelayedTransition(binding.parentLayout, transition)
        binding.detailsSection.detailsSectionLayout.visibility = View.INVISIBLE
        binding.headerSection.addressResultDetailsImageView.animate().setDuration(600).rotation(0f)
        binding.headerSection.searchAutoCompleteTextView.apply {
            // Focus goes back to the search field with the cursor placed after its last character.
            requestFocus()
            setSelection(text.length)
        }
    }

    /** Coleta os dados dos campos de detalhes para o AddressResult atual. */
    fun collectInputs() {
        // The address is changed in place and nothing is returned.
        val data = viewModel.currentAddress
        when (data.type) {
            AddressResult.Type.Address -> {
                // Each property takes the value of the first entry with the matching code, or
                // empty text when no entry has that code or its value is null.
                data.floor = entries.firstOrNull { it.getData()?.code == AddressInfo.Floor.code }?.getData()?.value ?: ""
                data.entrance = entries.firstOrNull { it.getData()?.code == AddressInfo.Entrance.code }?.getData()?.value ?: ""
                data.apartment = entries.firstOrNull { it.getData()?.code == AddressInfo.Apartment.code }?.getData()?.value ?: ""
                data.name = entries.firstOrNull { it.getData()?.code == AddressInfo.Name.code }?.getData()?.value ?: ""
                data.comment = entries.firstOrNull { it.getData()?.code == AddressInfo.Comments.code }?.getData()?.value ?: ""
            }
            AddressResult.Type.POI -> {
                data.floor = entries.firstOrNull { it.getData()?.code == PoiInfo.Floor.code }?.getData()?.value ?: ""
                data.building = entries.firstOrNull { it.getData()?.code == PoiInfo.Building.code }?.getData()?.value ?: ""
                data.room = entries.firstOrNull { it.getData()?.code == PoiInfo.Room.code }?.getData()?.value ?: ""
                data.comment = entries.firstOrNull { it.getData()?.code == PoiInfo.Comments.code }?.getData()?.value ?: ""
            }
            AddressResult.Type.Road -> {
                // Option fields are read from selected rather than value, so they stay null until
                // a choice is made or restored; intersectionBefore is the selected result parsed
                // with toBoolean, so a result of "true" gives true.
                data.roadDirection = entries.firstOrNull { it.getData()?.code == RoadInfo.Direction.code }?.getData()?.selected?.result
                data.intersectionBefore = entries.firstOrNull { it.getData()?.code == RoadInfo.BeforeAfter.code }?.getData()?.selected?.result?.toBoolean()
                data.comment = entries.firstOrNull { it.getData()?.code == RoadInfo.Comments.code }?.getData()?.value ?: ""
                data.intersectionKM = entries.firstOrNull { it.getData()?.code == RoadInfo.CloseTo.code }?.getData()?.value ?: ""
                data.intersectionNumber = entries.firstOrNull { it.getData()?.code == RoadInfo.Extra.code }?.getData()?.value ?: ""
            }
            else -> Unit
        }
    }

    /** Mostra a seção de detalhes quando o tipo do local tem perguntas. */
    fun revealDetails(incidentLocation: AddressResult) {
        // Nothing is shown while the search text is empty.
        if (binding.headerSection.searchAutoCompleteTextView.text.isEmpty()) return
        // Questions are looked up by the type code; a type with no questions leaves the section
        // hidden and the done button unchanged.
        if (getQuestionsByCode(incidentLocation.type.code).orEmpty().isNotEmpty()) {
            binding.reporterLocationDoneTextView.isEnabled = true
            val transition = Slide(Gravity.TOP).apply { setDuration(600); addTarget(R.id.detailsSection) }
            TransitionManager.beginDelayedTransition(binding.parentLayout, transition)
            binding.detailsSection.detailsSectionLayout.visibility = View.VISIBLE
            binding.headerSection.addressResultDetailsImageView.animate().setDuration(600).rotation(-180f)
        }
    }

    /** Configura cada campo conforme as perguntas do tipo; campos com opções abrem um diálogo de escolha. */
    fun populateFields(addressResult: AddressResult) {
        // A type without questions yields an empty list, so all six entries become invisible.
        val questions = getQuestionsForType(addressResult.type).orEmpty()
        entries.forEachIndexed { index, entry ->
            if (index >= questions.size) {
                entry.editText.visibility = View.INVISIBLE
            } else {
                val info = questions[index]
                // A question with no option values is free text, so the field is focusable with a
                // cursor; otherwise it is a click-only field that opens a choice dialog.
                val isStatic = info.typeData.values.isEmpty()
                entry.setData(info)
                entry.editText.apply {
                    visibility = View.VISIBLE
                    isClickable = !isStatic
                    hint = StringResolver.resolve(this@IncidentFormController.context, info.typeData.stringRes)
                    isCursorVisible = isStatic
                    isFocusable = isStatic
                    isFocusableInTouchMode = isStatic
                    inputType = info.inputType.value
                }
                if (!isStatic) {
                    // The watcher is removed so that showing the chosen label does not overwrite
                    // value with the label text.
                    entry.detachWatcher()
                    val options = info.typeData.values
                        .map { StringResolver.resolve(context, it.stringRes) }
                        .toTypedArray()
                    entry.editText.setOnClickListener {
                        AlertDialog.Builder(context).apply {
                            setTitle(StringResolver.resolve(this@IncidentFormController.context, info.typeData.stringRes))
                            // The dialog preselects the first option; picking one stores its
                            // result as both value and selected, shows its label and closes the
                            // dialog.
                            setSingleChoiceItems(options, 0) { dialog, i ->
                                entry.getData()?.value = info.typeData.values[i].result
                                entry.editText.setText(info.typeData.values[i].stringRes)
                                entry.getData()?.selected = info.typeData.values[i]
                                dialog.dismiss()
                            }
                            create().show()
                        }
                    }
                } else {
                    // Free-text fields get the watcher so that each edit is copied into
                    // InfoData.value, which collectInputs reads.
                    entry.attachWatcher()
                    entry.assignData(info)
                }
            }
        }
        // Runs after the watchers are attached, so text filled into free-text fields also reaches
        // their InfoData values.
        fillFieldValues(addressResult)
    }

    /**
     * Wrapper para um EditText de detalhe.
     * Mantém referência ao InfoData e ao TextWatcher associado,
     * permitindo conectar e desconectar o TextWatcher.
     */
    private class EditTextEntry(val editText: EditText) {
        /**
         * Writes the whole current text into the entry's InfoData after each change, and does
         * nothing while no data is set.
         */
        private val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { getData()?.value = s.toString() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        /**
         * Set by populateFields and null until then, which makes every code lookup in the
         * controller skip this entry.
         */
        private var data: InfoData? = null
        fun attachWatcher() = editText.addTextChangedListener(watcher)
        fun detachWatcher() = editText.removeTextChangedListener(watcher)
        fun getData(): InfoData? = data
        fun setData(data: InfoData?) { this.data = data }
        /**
         * Replaces data just as setData does; populateFields calls both for free-text fields.
         */
        fun assignData(infoData: InfoData) { data = infoData }
    }
}
