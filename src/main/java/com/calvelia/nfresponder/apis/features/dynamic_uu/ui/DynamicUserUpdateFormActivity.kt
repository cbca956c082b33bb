/*
 * Shows a form built from fields loaded for a template and hands the outcome back to the launching
 * screen as a result code with a message. createIntent packs statusId, statusName and templateId,
 * and onCreate reads templateId to load the fields through the view model. handleFormState
 * disables the form while loading, renders and enables it on success, or finishes with -100
 * otherwise. After rendering, the submit button saves the fields and handleSubmitState maps the
 * outcome to 100 or -100, while a true value from getSaveRequest finishes with 0. The companion
 * helpers let the caller read the message and statusId back out of the result intent.
 */
package com.calvelia.nfresponder.apis.features.dynamic_uu.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.DynamicFormSwitcherBinding
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import com.calvelia.nfresponder.apis.features.dynamic_uu.presentation.DynamicFormViewModel
import com.calvelia.nfresponder.apis.utils.resource.Resource
import extras.IntentExtras
import util2.StringResolver
import app.form.FieldView
import ui.submit.SubmitButtonController

class DynamicUserUpdateFormActivity : AppCompatActivity() {

    private lateinit var bindingFormLayoutUU: DynamicFormSwitcherBinding

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(Applanga.v(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bindingFormLayoutUU = DynamicFormSwitcherBinding.inflate(layoutInflater)

        setContentView(bindingFormLayoutUU.root)

        supportActionBar?.hide()

        // Read from the extra that createIntent stores under the same key.
        val templateId = IntentExtras.getInt(intent, "templateId")

        viewModel = ViewModelProvider(this)[DynamicFormViewModel::class.java]

        // requestSave itself drops a tap while the form is disabled, so the listener is always set.
        bindingFormLayoutUU.closeImage.setOnClickListener {
            viewModel.requestSave()
        }

        viewModel.loadFields(templateId).observe(this) { fields ->
            handleFormState(fields)
        }
    }

    private fun handleFormState(fields: Resource<List<FieldRecordDeprecated>>) {
        when (fields.status) {
            Resource.Status.LOADING -> {
                // The title comes from the statusName extra of the launching intent.
                viewModel.setFormTitle(getStatusName(intent))
                viewModel.disable()
            }

            Resource.Status.SUCCESS -> {
                renderFields(fields.data)
                viewModel.enable()
            }

            else -> {
                // Unlike finishWithResult, this result carries only the message, with no statusId
                // extra.
                setResult(-100, Intent().putExtra("message", fields.message))
                finish()
            }
        }
    }

    private fun renderFields(fields: List<FieldRecordDeprecated>) {
        with (bindingFormLayoutUU.viewsContainer) {
            // One controller per render builds every field view and the submit button.
            val buttonController = SubmitButtonController(this@DynamicUserUpdateFormActivity)
            // Each view spans the full width and wraps its content height
            fields.forEach { field ->
                addView(buttonController.addField(field), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // A spacer follows each field and one more precedes the button, so 3 fields give 3
                // field views, 4 spacers and 1 button, 8 children in all.
                addView(FieldView.createHorizontalSpacer(this@DynamicUserUpdateFormActivity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            addView(FieldView.createHorizontalSpacer(this@DynamicUserUpdateFormActivity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(buttonController.createSubmitButton {
                submitFields(fields)
            })
        }
        // The save-request observer is attached only after a successful render, so a true value
        // can only cancel a form that has been shown.
        viewModel.getSaveRequest().observe(this) { shouldCancel ->
            handleCancel(shouldCancel)
        }
    }

    private fun handleCancel(shouldCancel: Boolean) {
        // A false value is ignored and the form stays open.
        if (shouldCancel) {
            finishWithResult(0, StringResolver.resolve(this, R.string.operation_canceled))
        }
    }

    private fun submitFields(fields: List<FieldRecordDeprecated>) {
        // Each submit tap calls saveFields again and observes the LiveData that call returns.
        viewModel.saveFields(fields).observe(this) { result ->
            handleSubmitState(fields, result)
        }
    }

    private fun handleSubmitState(fields: List<FieldRecordDeprecated>, result: Resource<Boolean>) {
        when (result.status) {
            Resource.Status.LOADING -> {
                // The form is not re-enabled here because both SUCCESS and ERROR finish the
                // activity.
                viewModel.disable()
            }

            Resource.Status.SUCCESS -> {
                finishWithResult(100, StringResolver.resolve(this, R.string.sent_successfully))
            }

            // Any other status falls to the empty branch below and changes nothing.
            Resource.Status.ERROR -> {
                finishWithResult(-100, result.message)
            }

            else -> { }
        }
    }

    private fun finishWithResult(resultCode: Int, message: String?) {
        // A null message becomes an empty string, and the launching intent's statusId is echoed
        // back so the caller can read it with getStatusId.
        setResult(
            resultCode,
            Intent().putExtra("message", message ?: "")
                .putExtra("statusId", IntentExtras.getInt(intent, "statusId"))
        )
        finish()
    }

    override fun onCreateView(
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    companion object {

        private lateinit var viewModel: DynamicFormViewModel

        /**
         * The extra keys must match the ones read by onCreate, getStatusName and finishWithResult.
         */
        fun createIntent(context: Context, statusId: Int, statusName: String, templateId: Int): Intent {
            return Intent(context, DynamicUserUpdateFormActivity::class.java)
                .putExtra("statusId", statusId)
                .putExtra("statusName", statusName)
                .putExtra("templateId", templateId)
        }

        fun getErrorMessage(context: Context, intent: Intent?): String {
            // Falls back to the undefinedError string when the intent is null or has no message
            // extra.
            return intent?.getStringExtra("message") ?: StringResolver.resolve(context, R.string.undefinedError)
        }

        fun getStatusId(intent: Intent?): Int {
            return IntentExtras.getInt(intent, "statusId")
        }

        fun getStatusName(intent: Intent?): String {
            return IntentExtras.getString(intent, "statusName")
        }
    }
}
