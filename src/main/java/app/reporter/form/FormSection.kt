package app.reporter.form

/**
 * A part of the reporter form that keeps what the user typed: saveInputs stores the current inputs
 * in the view model.
 */
interface FormSection {
    fun saveInputs()
}
