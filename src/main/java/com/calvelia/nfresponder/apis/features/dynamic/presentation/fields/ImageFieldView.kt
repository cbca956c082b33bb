/*
 * Runs one image field of a dynamic form: a title, camera and gallery action rows, a preview with
 * rotate controls, change and clear dialogs, and an error line with a try-again link. Camera and
 * gallery picks both end in handleResult, which stores the local image URI in fieldRecord.lazyMap
 * under "localImageUri", shows an EXIF-oriented preview, sets Progress and passes the image to
 * ImageHelper.handle. Later status changes come back through onStatusChanged, which recolours the
 * rows, reloads the preview and shows the matching message. The lazyMap keys "isCameraSource" and
 * "localImageUri" carry state between the launch, result, retry and clear paths. previewBitmap and
 * previewOwnedByGlide track the displayed bitmap and whether it may be recycled.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.ImageHelper

import app.form.fields.CameraLauncher
import app.forms.PermissionHelper
import progress.LoadingDrawable
import util2.StringResolver

import java.io.InputStream

class ImageFieldView(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<Status>,
    resultLauncher: CameraLauncher,
) : AbstractDynamicFieldView(
    context,
    parent,
    viewLifecycleOwner,
    onFocusLiveData,
    onChangedAction,
    resultLauncher
) {
    /**
     * Gates openCamera and openGallery: when a check returns false, nothing is launched and
     * lazyMap is left untouched.
     */
    private val permissions = PermissionHelper(context, resultLauncher, this)
    /**
     * Inflated without attaching to parent, and setupLayout runs inside this initializer, so the
     * clear, mandatory and status views are already placed when initContent binds listeners to
     * them.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(
        R.layout.dynamic_field_image, parent, false
    ).also { setupLayout(it) }
    /**
     * Set by the Glide load, updatePreview and rotateBitmap; while it is null, the rotate buttons
     * do nothing.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * True only after Glide's onResourceReady delivers the bitmap; rotateBitmap recycles the old
     * bitmap only when this is false, so a Glide-delivered bitmap is never recycled here.
     */
    private var previewOwnedByGlide = false

    /**
     * Copies the record id onto fieldValue and shows the title only when it is non-empty.
     */
    override fun initContent() {
        fieldRecord.fieldValue.id = fieldRecord.id
        val label = rootView.findViewById<TextView>(R.id.dynamicFieldTitleTextView)
        if (!TextUtils.isEmpty(fieldRecord.title)) {
            label.text = fieldRecord.title
            label.visibility = View.VISIBLE
        } else {
            label.visibility = View.GONE
        }
        // If any binding step throws, the trace is printed and every later step in this block is
        // skipped, so the order decides what still works after a failure.
        runCatching {
            // A record with no status is treated as None, which gives the success colours.
            rootView.updateButtons(fieldRecord.status ?: Status.None)
            rootView.bindClear()
            rootView.bindChangeImage()
            rootView.observeRecord()
            rootView.bindImageActions()
            rootView.bindFocusListener()
            rootView.refreshPreview()
        }.onFailure { it.printStackTrace() }
    }

    private fun View.observeRecord() {
        // On every focus change, only the rows of the record whose id matches this field are
        // activated; all other fields' rows are deactivated.
        onFocusLiveData.observe(viewLifecycleOwner) { record ->
            val selected = record.id == fieldRecord.id
            this.findViewById<View>(R.id.dynamicFieldCamera).setActivatedState(selected)
            this.findViewById<View>(R.id.dynamicFieldGallery).setActivatedState(selected)
        }
    }

    /**
     * Activates the row together with its text and icon, so activated-state colour lists apply to
     * all three.
     */
    private fun View.setActivatedState(selected: Boolean) {
        this.isActivated = selected
        this.findViewById<TextView>(R.id.dynamicFieldValueTextView).isActivated = selected
        this.findViewById<ImageView>(R.id.dynamicFieldImageView).isActivated = selected
    }

    /**
     * Camera and gallery clicks publish focus before launching, so other fields drop their
     * highlight first.
     */
    private fun View.bindImageActions() {
        this.findViewById<LinearLayout>(R.id.dynamicFieldCamera).setOnClickListener {
            onFocusLiveData.value = fieldRecord
            openCamera(this)
        }
        this.findViewById<LinearLayout>(R.id.dynamicFieldGallery).setOnClickListener {
            onFocusLiveData.value = fieldRecord
            openGallery(this)
        }
        // Left rotates by -90 degrees and right by +90; see rotateBitmap.
        this.findViewById<ImageView>(R.id.rotateLeftImageView).setOnClickListener {
            rotateBitmap(true)
        }
        this.findViewById<ImageView>(R.id.rotateRightImageView).setOnClickListener {
            rotateBitmap(false)
        }
    }

    val clearImageText: String get() = getResString(R.string.clearImage)

    private fun View.bindChangeImage() {
        this.findViewById<TextView>(R.id.dynamicFieldChangeImageTextView).setOnClickListener {
            showChangeImageDialog(this)
        }
    }

    /**
     * hostView is passed through so the result updates this field's views. The transparent window
     * background lets only the inflated layout's own background show.
     */
    private fun showChangeImageDialog(hostView: View) {
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.dynamic_field_change_image, null)
        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<ImageView>(R.id.changeImageCloseImageView)
            .setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.changeCameraContainer).setOnClickListener {
            dialog.dismiss()
            onFocusLiveData.value = fieldRecord
            openCamera(hostView)
        }
        dialogView.findViewById<View>(R.id.changeGalleryContainer).setOnClickListener {
            dialog.dismiss()
            onFocusLiveData.value = fieldRecord
            openGallery(hostView)
        }
        dialog.show()
    }

    /**
     * The listener goes on the base class's clearView, which setupLayout put into this layout, not
     * on the receiver itself.
     */
    private fun View.bindClear() {
        clearView.findViewById<TextView>(R.id.dynamicFieldClearTextView).setOnClickListener {
            onFocusLiveData.value = fieldRecord
            showClearImageDialog(this)
        }
    }

    /**
     * On "yes" the preview is emptied first: null URIs make updatePreview show the buttons and
     * disable clear. clearImage then deletes files and resets the value.
     */
    private fun showClearImageDialog(hostView: View) {
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.dynamic_field_clear_image, null)
        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<TextView>(R.id.dynamicFieldClearImageTextView).text =
            StringResolver.resolve(context, R.string.allowClearImage)
        dialogView.findViewById<ImageView>(R.id.clearImageCloseImageView)
            .setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<Button>(R.id.noClearImageButton).let { btn ->
            btn.text = StringResolver.resolve(btn.context, R.string.noClearImage)
            btn.setOnClickListener { dialog.dismiss() }
        }
        dialogView.findViewById<Button>(R.id.yesClearImageButton).let { btn ->
            btn.text = StringResolver.resolve(btn.context, R.string.yesClearImage)
            btn.setOnClickListener {
                dialog.dismiss()
                updatePreview(null, null, hostView)
                clearImage(hostView)
            }
        }
        dialog.show()
    }

    /**
     * "isCameraSource" is written before launching because handleResult reads it to decide whether
     * to copy the image. The camera URI is wrapped in a RESULT_OK ActivityResult so both sources
     * share handleResult.
     */
    fun openCamera(view: View) {
        if (permissions.checkCameraPermission(view)) {
            fieldRecord.lazyMap["isCameraSource"] = "true"
            resultLauncher.openCamera(
                object : CameraLauncher.CameraResultCallback {
                    override fun onResult(uri: Uri) {
                        val intent = Intent()
                        intent.data = uri
                        handleResult(ActivityResult(Activity.RESULT_OK, intent), view)
                    }
                })
        }
    }

    /**
     * Uses ACTION_PICK on external images. When no app can handle it, a toast is shown and only
     * "isCameraSource" has changed.
     */
    fun openGallery(view: View) {
        if (permissions.checkMediaPermissions(view)) {
            fieldRecord.lazyMap["isCameraSource"] = "false"
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            try {
                resultLauncher.launchActivity({ result -> handleResult(result, view) }, intent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    StringResolver.resolve(context, R.string.noPhotosGalleryInstalled),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The link is invisible only when the status is not Fail, the value is empty and no local URI
     * is stored. For example, None with an empty value and no local URI gives INVISIBLE, while
     * Fail always gives VISIBLE.
     */
    private fun View.setupTryAgain(status: Status) {
        val tryAgain = this.findViewById<TextView>(R.id.dynamicFieldTryAgainTextView)
        tryAgain.text = getResString(R.string.fieldUploadAgain)
        tryAgain.visibility =
            if (status != Status.Fail && fieldRecord.isValueEmpty()
                && fieldRecord.lazyMap["localImageUri"] == null
            ) View.INVISIBLE else View.VISIBLE
        tryAgain.isEnabled = true
        // With a stored local URI the upload is rerun through ImageHelper.handle with no original
        // URI and the trailing flag true; otherwise resultLauncher is asked to observe the field's
        // status.
        tryAgain.setOnClickListener {
            onFocusLiveData.value = fieldRecord
            updateStatus(Status.Progress)
            val localUri = fieldRecord.lazyMap["localImageUri"] as String?
            if (localUri != null) {
                ImageHelper.handle(
                    onChangedAction,
                    resultLauncher,
                    viewLifecycleOwner,
                    fieldRecord,
                    Uri.parse(localUri),
                    null,
                    true
                )
            } else {
                resultLauncher.observeFieldStatus(fieldRecord, onChangedAction)
            }
        }
    }

    /**
     * With neither a remote value nor a local URI, it shows the action buttons, hides the preview
     * and returns. Otherwise it shows a spinner and replaces it with the Glide result.
     */
    private fun View.refreshPreview() {
        val previewContainer = this.findViewById<LinearLayout>(R.id.dynamicFieldImagePreview)
        val buttonsLayout = this.findViewById<LinearLayout>(R.id.buttonsLayout)
        val changeImageTextView = this.findViewById<TextView>(R.id.dynamicFieldChangeImageTextView)
        if (TextUtils.isEmpty(fieldRecord.value) && TextUtils.isEmpty(fieldRecord.lazyMap["localImageUri"] as CharSequence?)) {
            buttonsLayout.visibility = View.VISIBLE
            previewContainer.visibility = View.GONE
            changeImageTextView.visibility = View.GONE
            setClearEnabled(false)
            return
        }
        val addImageFromText = this.findViewById<TextView>(R.id.addImageFromTextView)
        buttonsLayout.visibility = View.GONE
        addImageFromText.visibility = View.GONE
        previewContainer.visibility = View.VISIBLE
        changeImageTextView.visibility = View.VISIBLE
        setClearEnabled(true)
        val spinner = LoadingDrawable(context).apply {
            setColor(R.color.tealish)
            setStrokeWidth(5f)
            setCenterRadius(30f)
            start()
        }
        val previewView = this.findViewById<ImageView>(R.id.imageViewPreview)
        previewView.setImageDrawable(spinner)
        // A stored local URI takes priority over the remote value. The remote value is cut at its
        // first '?', so "path?x=1" becomes "path" before "_large" is passed to appendSuffix.
        val imageUrl = if (TextUtils.isEmpty(fieldRecord.lazyMap["localImageUri"] as CharSequence?)) {
            fieldRecord.value?.let {
                // Drop the query part of the remote URL, if there is one
                val queryStart = it.indexOf('?')
                ImageHelper.appendSuffix(
                    if (queryStart >= 0) it.substring(0, queryStart) else it,
                    "_large"
                )
            }
        } else {
            val localUri = fieldRecord.lazyMap["localImageUri"] as String?
            localUri?.let {
                ImageHelper.appendSuffix(it)
            }
        }
        // A failed load shows connection_off. onLoadCleared keeps the bitmap reference, and the
        // success callback marks it as Glide-owned.
        Glide.with(previewView).asBitmap().load(imageUrl).error(R.drawable.connection_off)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    previewBitmap = bitmap
                    previewOwnedByGlide = true
                    previewView.setImageBitmap(previewBitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        // Try-again is wired here only when a local image exists, using status None.
        if (!TextUtils.isEmpty(fieldRecord.lazyMap["localImageUri"] as CharSequence?)) setupTryAgain(Status.None)
    }

    /**
     * Called from the rootView initializer; the error spacer is hidden for this field type.
     */
    private fun setupLayout(root: View) {
        styleActionView(root.findViewById(R.id.dynamicFieldCamera), R.string.setCamera, R.drawable.ic_camera)
        styleActionView(root.findViewById(R.id.dynamicFieldGallery), R.string.setGallery, R.drawable.ic_gallery)
        root.findViewById<LinearLayout>(R.id.clearContainerLayout).addView(clearView)
        root.findViewById<LinearLayout>(R.id.mandatoryContainerLayout).addView(mandatoryView)
        root.findViewById<LinearLayout>(R.id.statusContainerLayout).addView(statusSwitcher)
        root.findViewById<View>(R.id.formDynamicErrorSpacerView).visibility = View.GONE
    }

    /**
     * Clear is enabled from fieldValue.value, not fieldRecord.value.
     */
    private fun View.updateButtons(status: Status) {
        setClearEnabled(!TextUtils.isEmpty(fieldRecord.fieldValue.value))
        setClearText(clearImageText)
        setActionColors(this.findViewById(R.id.dynamicFieldCamera), status)
        setActionColors(this.findViewById(R.id.dynamicFieldGallery), status)
    }

    private fun View.bindFocusListener() {
        this.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) onFocusLiveData.value = fieldRecord
        }
    }

    /**
     * Mandatory and Fail get the fail tint, text colour and background; every other status gets
     * the success set.
     */
    fun setActionColors(view: View, status: Status) {
        val imageView = view.findViewById<ImageView>(R.id.dynamicFieldImageView)
        val valueText = view.findViewById<TextView>(R.id.dynamicFieldValueTextView)
        when (status) {
            Status.Mandatory, Status.Fail -> {
                imageView.imageTintList = valueText.context.resources.getColorStateList(
                    R.color.dynamic_field_color_always_fail, null
                )
                valueText.setTextColor(
                    valueText.context.resources.getColorStateList(
                        R.color.dynamic_field_color_always_fail,
                        null
                    )
                )
                view.setBackgroundResource(R.drawable.dynamic_field_background_always_fail)
            }

            else -> {
                imageView.imageTintList = valueText.context.resources.getColorStateList(
                    R.color.dynamic_field_color_always_success, null
                )
                valueText.setTextColor(
                    valueText.context.resources.getColorStateList(
                        R.color.dynamic_field_color_always_success,
                        null
                    )
                )
                view.setBackgroundResource(R.drawable.dynamic_field_background_always_success)
            }
        }
    }

    /**
     * Gives an action row bold medium-size text and a success-tinted icon.
     */
    private fun styleActionView(row: View, textRes: Int, iconRes: Int) {
        val textView = row.findViewById<TextView>(R.id.dynamicFieldValueTextView)
        textView.text = getResString(textRes)
        textView.typeface = Typeface.DEFAULT_BOLD
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            textView.context.resources.getDimension(R.dimen.mediumFontSize)
        )
        val imageView = row.findViewById<ImageView>(R.id.dynamicFieldImageView)
        imageView.setImageResource(iconRes)
        imageView.imageTintList = imageView.context.resources.getColorStateList(
            R.color.dynamic_field_color_success, null
        )
    }

    /**
     * A cancel while the field is mandatory and empty sets Mandatory. Any other non-OK result, or
     * a result without data, is ignored.
     */
    private fun handleResult(result: ActivityResult, hostView: View) {
        if (result.resultCode == Activity.RESULT_CANCELED && isMandatoryEmpty()) {
            hostView.applyStatus(Status.Mandatory, StringResolver.resolve(context, R.string.fieldIsMandatory))
            return
        }
        if (result.resultCode != Activity.RESULT_OK) return
        val imageUri: Uri = result.data?.data ?: return
        try {
            // Cleared before processing, so if a later step throws, fieldValue keeps no old value
            // and the status becomes Fail.
            fieldRecord.fieldValue.value = null
            val isCameraCapture = fieldRecord.lazyMap["isCameraSource"] == "true"
            // Camera URIs are used as they are; gallery picks are copied with
            // ImageHelper.saveJpeg, and the copy's URI becomes the stored local URI.
            val localUri: Uri = if (isCameraCapture) imageUri else ImageHelper.saveJpeg(context, imageUri)
            fieldRecord.lazyMap["localImageUri"] = localUri.toString()
            updatePreview(localUri, imageUri, hostView)
            updateStatus(Status.Progress)
            ImageHelper.handle(
                onChangedAction,
                resultLauncher,
                viewLifecycleOwner,
                fieldRecord,
                localUri,
                imageUri
            )
        } catch (e: Throwable) {
            hostView.applyStatus(Status.Fail, getResString(R.string.failedProcessImage))
        }
    }

    /**
     * Decodes from the local URI with inSampleSize 10, which the decoder treats as 8. A 4000×3000
     * photo therefore decodes to about 500×375. Returns null when there is no local URI or the
     * decode fails.
     */
    private fun loadOrientedBitmap(localImagePath: Uri?, imageUri: Uri?): Bitmap? {
        var convertedBitmap: Bitmap?
        val orientAngle: InputStream? = localImagePath?.let {
            context.contentResolver.openInputStream(
                localImagePath
            )
        }
        val bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inSampleSize = 10
        convertedBitmap =
            orientAngle?.use { BitmapFactory.decodeStream(it, null, bitmapOptions) }
                ?: return null
        // When the original URI differs from the local one (a gallery copy), EXIF is read from the
        // original stream; otherwise it is read from the local URI's path as a file. With no EXIF,
        // the bitmap is returned unrotated.
        val exif = when {
            imageUri != null && imageUri != localImagePath ->
                context.contentResolver.openInputStream(imageUri)?.use(::ExifInterface)
            else -> localImagePath?.path?.let(::ExifInterface)
        } ?: return convertedBitmap
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )
        // Only the 90, 180 and 270 rotations are applied; flips and undefined orientations leave
        // the bitmap as decoded.
        convertedBitmap = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> ImageHelper.rotateBitmap(
                convertedBitmap,
                180
            )

            ExifInterface.ORIENTATION_ROTATE_90 -> ImageHelper.rotateBitmap(
                convertedBitmap,
                90
            )

            ExifInterface.ORIENTATION_ROTATE_270 -> ImageHelper.rotateBitmap(
                convertedBitmap,
                270
            )

            else -> convertedBitmap
        }
        return convertedBitmap
    }

    /**
     * Mandatory and Fail show the error container; other statuses make it INVISIBLE, so it keeps
     * its space. Either way the try-again link is refreshed.
     */
    private fun View.displayStatus(status: Status, message: String) {
        val error = this.findViewById<LinearLayout>(R.id.dynamicFieldErrorContainer)
        if (error != null) {
            error.visibility = if (status == Status.Mandatory || status == Status.Fail) View.VISIBLE else View.INVISIBLE
            error.findViewById<TextView>(R.id.dynamicFieldErrorTextView).text = message
            setupTryAgain(status)
        }
    }

    /**
     * Sets the status, then recolours the rows, then shows the message; displayStatus reads the
     * status set in the first step.
     */
    private fun View.applyStatus(status: Status, message: String) {
        updateStatus(status)
        updateButtons(status)
        displayStatus(status, message)
    }

    /**
     * A bitmap is decoded only when imageUri is non-null, so a local URI alone or two nulls give
     * no preview. The buttons return and clear is disabled in that case.
     */
    private fun updatePreview(resultLocalUri: Uri?, imageUri: Uri?, hostView: View) {
        val hasImage = imageUri != null || resultLocalUri != null
        val bitmap: Bitmap? = if (!hasImage || imageUri == null) null
            else loadOrientedBitmap(resultLocalUri, imageUri)
        previewBitmap = bitmap
        // This bitmap was decoded here, not by Glide, so rotateBitmap may recycle it.
        previewOwnedByGlide = false
        hostView.findViewById<LinearLayout>(R.id.dynamicFieldImagePreview).visibility =
            if (bitmap == null) View.GONE else View.VISIBLE
        val buttonsLayout = hostView.findViewById<LinearLayout>(R.id.buttonsLayout)
        val textPreview = hostView.findViewById<ImageView>(R.id.imageViewPreview)
        val addImageFromTextView = hostView.findViewById<TextView>(R.id.addImageFromTextView)
        val textView = hostView.findViewById<TextView>(R.id.dynamicFieldChangeImageTextView)
        textPreview.setImageBitmap(previewBitmap)
        buttonsLayout.visibility = if (bitmap == null) View.VISIBLE else View.GONE
        addImageFromTextView.visibility = if (bitmap == null) View.VISIBLE else View.GONE
        textView.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        setClearEnabled(bitmap != null)
    }

    /**
     * Progress only recolours and sets the status. Any other non-Mandatory status reloads the
     * preview and applies the upload-failed text, which displayStatus makes visible only for Fail.
     */
    override fun onStatusChanged(status: Status) {
        when (status) {
            Status.Mandatory -> rootView.applyStatus(Status.Mandatory, StringResolver.resolve(context, R.string.fieldIsMandatory))
            Status.Progress -> rootView.run { updateButtons(status); updateStatus(status) }
            else -> {
                rootView.refreshPreview()
                rootView.applyStatus(status, StringResolver.resolve(context, R.string.fieldUploadFailed))
            }
        }
    }

    /**
     * Does nothing while there is no preview bitmap. The previous bitmap is recycled once the
     * rotated copy exists, unless Glide owns it.
     */
    private fun rotateBitmap(left: Boolean) = previewBitmap?.let { bitmap ->
        val matrix = Matrix()
        matrix.postRotate(if (left) -90f else 90f)
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (!previewOwnedByGlide) bitmap.recycle()
        // The rotated copy is always created here, so it is never Glide-owned.
        previewOwnedByGlide = false
        previewBitmap = rotatedBitmap
        rootView.findViewById<ImageView>(R.id.imageViewPreview).setImageBitmap(previewBitmap)
    }

    /**
     * Deletes the stored local files, drops the local URI, empties both value holders, then sets
     * Progress and has resultLauncher observe the field so the empty value is reported.
     */
    private fun clearImage(hostView: View) {
        ImageHelper.deleteImageFiles(fieldRecord.lazyMap["localImageUri"] as String?)
        fieldRecord.lazyMap.remove("localImageUri")
        fieldRecord.value = ""
        fieldRecord.fieldValue.value = ""
        hostView.updateButtons(Status.Progress)
        updateStatus(Status.Progress)
        resultLauncher.observeFieldStatus(fieldRecord, onChangedAction)
    }

    /**
     * Returns the view built during construction; the same instance is reused on every call.
     */
    override fun getContainerView(): View = rootView

    companion object
}
