/*
 * Implements a form field whose value is a hand-drawn signature captured in a dialog. When the
 * field is activated, createValueSource opens the dialog and returns a LiveData that later
 * receives the result of encoding and uploading the drawn bitmap. updateStatusStyle then shows the
 * field's normal container while both stored values are empty, and otherwise shows the stored
 * signature image. createRetryData uploads the stored Base64 value again, and
 * SignatureButtonsListener ties the dialog's create and clear buttons to the pad's state.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.github.gcacace.signaturepad.views.SignaturePad
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.SignatureHelper
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.form.fields.CameraLauncher
import progress.LoadingDrawable
import util2.StringResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DynamicFieldSignature(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    resultLauncher: CameraLauncher
) : AbstractDynamicFieldController(
    context,
    parent,
    viewLifecycleOwner,
    onFocusLiveData,
    onChangedAction,
    resultLauncher
) {

    override val placeholderText: String
        get() = StringResolver.resolve(context, R.string.setSignature)

    override val defaultValueText: String
        get() = StringResolver.resolve(context, R.string.clearSignature)

    override val iconResource: Int
        get() = R.drawable.ic_signature

    /**
     * The LiveData is returned at once with no value and is filled only when the create button
     * finishes its upload. Cancelling or closing the dialog never posts to it.
     */
    override fun createValueSource(it: View): LiveData<Resource<String>> {
        // Resets the field status before the dialog opens, so a status left by an earlier attempt
        // does not carry over.
        updateStatus(AbstractDynamicFieldView.Status.None)
        val mldSource = MutableLiveData<Resource<String>>()
        val signatureDialogView =
            LayoutInflater.from(context)
                .inflate(R.layout.dynamic_field_signature, null)
        val signatureDialog = AlertDialog.Builder(context)
            .setView(signatureDialogView)
            .create()
        // Back-press or outside-tap cancellation. A mandatory field that is still empty gets an
        // empty success applied to its container.
        signatureDialog.setOnCancelListener {
            if (isMandatoryEmpty()) {
                applyResource(getContainerView(), Resource.success(""))
            }
        }
        // A transparent window background lets the inflated layout's own shape show as the
        // dialog's visible area.
        signatureDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val closeImageView = signatureDialogView.findViewById<ImageView>(R.id.signatureCloseImageView)
        // Dismissing through the close icon does not fire the cancel listener, so the
        // mandatory-empty check is repeated here.
        closeImageView.setOnClickListener {
            signatureDialog.dismiss()
            if (isMandatoryEmpty()) {
                applyResource(getContainerView(), Resource.success(""))
            }
        }

        val signaturePad = signatureDialogView.findViewById<SignaturePad>(R.id.signaturePad)
        val createSignatureTextView = signatureDialogView.findViewById<TextView>(R.id.createSignatureTextView)
        createSignatureTextView.setOnClickListener {
            signatureDialog.dismiss()
            updateStatus(AbstractDynamicFieldView.Status.Progress)
            // The bitmap is read on the main thread before the switch to IO, so the background
            // work only uses the captured image and not the pad view.
            val signatureBitmap = signaturePad.transparentSignatureBitmap
            // The lifecycle scope's context carries its Job, so this coroutine becomes that Job's
            // child and is cancelled with the view lifecycle. postValue is used because the value
            // is set from an IO thread.
            GlobalScope.launch (viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO) {
                mldSource.postValue(SignatureHelper.encodeAndUpload(context, signatureBitmap))
            }
        }

        val clearSignatureTextView = signatureDialogView.findViewById<TextView>(R.id.clearSignatureTextView)
        clearSignatureTextView.setOnClickListener {
            signaturePad.clear()
        }
        // Ties both buttons' enabled state to drawing and clearing on the pad.
        signaturePad.setOnSignedListener(SignatureButtonsListener(createSignatureTextView, clearSignatureTextView))

        signatureDialog.show()

        return mldSource
    }

    override fun updateStatusStyle(view: View, status: Status) {
        val parentFieldContainerLayout = view.findViewById<LinearLayout>(R.id.dynamicFieldContainer)
        val signatureContainerLayout = view.findViewById<LinearLayout>(R.id.signatureContainer)
        val signatureImageView = view.findViewById<ImageView>(R.id.signatureImageView)
        // The field counts as empty only when both the record value and the field value are empty.
        // Either one being set switches to the image view.
        if (TextUtils.isEmpty(fieldRecord.value) && TextUtils.isEmpty(fieldRecord.fieldValue.value)) {
            super.updateStatusStyle(view, status)

            signatureContainerLayout.visibility = View.GONE
            parentFieldContainerLayout.visibility = View.VISIBLE
        } else {
            parentFieldContainerLayout.visibility = View.GONE
            signatureContainerLayout.visibility = View.VISIBLE

            val progressDrawable: LoadingDrawable = LoadingDrawable(context)
            progressDrawable.setColor(R.color.tealish)
            progressDrawable.setStrokeWidth(5f)
            progressDrawable.setCenterRadius(30f)
            progressDrawable.start()

            // When the record value is empty, the field value is treated as Base64 and decoded to
            // bytes for Glide. Otherwise the record value string is given to Glide directly.
            Glide
                .with(context)
                .load(if (TextUtils.isEmpty(fieldRecord.value)) Base64.decode(fieldRecord.fieldValue.value, Base64.DEFAULT) else fieldRecord.value)
                .placeholder(progressDrawable)
                .into(signatureImageView);
        }
    }

    /**
     * Runs when observed. A null field value yields an error resource with a localized message,
     * while any non-null value, even an empty string, is sent to the Base64 upload.
     */
    override fun createRetryData(it: View): LiveData<Resource<String>> = liveData(viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO) {
        val fieldData = fieldRecord.fieldValue.value
        if (fieldData == null) {
            emit(Resource.error(StringResolver.resolve(context, R.string.fieldHasNoData), ""))
            return@liveData
        } else {
            emit(SignatureHelper.uploadBase64Api(context, fieldData))
        }
    }

    /**
     * Toggles both buttons together: enabled once drawing starts or a stroke completes, and
     * disabled when the pad is cleared.
     */
    class SignatureButtonsListener(
        private val createButton: TextView,
        private val clearButton: TextView
    ) : SignaturePad.OnSignedListener {

        override fun onStartSigning() {
            createButton.isEnabled = true
            clearButton.isEnabled = true
        }

        override fun onClear() {
            createButton.isEnabled = false
            clearButton.isEnabled = false
        }

        override fun onSigned() {
            createButton.isEnabled = true
            clearButton.isEnabled = true
        }
    }
}
