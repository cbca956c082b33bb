/*
 * Builds a form screen for adding an asset. The set of fields depends on the integer "Type"
 * argument: a contact form, or an object form whose type spinner is filled from the database's
 * type catalog. FieldFactory inflates one row per field, and populateFields sets captions and
 * listeners and attaches the rows to the container. Typed text and captured photos are copied into
 * each field's text. The image row opens CameraFragment on the back stack, and Save and Cancel
 * both pop the back stack. A back stack listener switches the keyboard mode; it is registered in
 * onCreateView and removed in onDestroyView, which then runs the collected shutdown callbacks.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupKind
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment

import asset.AssetType
import image.loader.ImageLoader
import util2.StringResolver

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetLookupAddAssetFragment : CustomArgsFragment() {

    companion object

    /**
     * Cleanup actions gathered while the view exists; onDestroyView invokes each one. The object
     * form adds the spinner adapter's image loader shutdown here.
     */
    private val onDestroyCallbacks = arrayListOf<() -> Unit>()
    /**
     * Assigned in onCreateView from AssetLookupDatabase.getOrCreate; the object form reads the
     * type catalog from it.
     */
    private lateinit var model: AssetLookupDatabase
    /**
     * Assigned in onCreateView; populateFields reads it, so calling populateFields earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var holder: Holder
    /**
     * A single instance per fragment, so the remove call in onDestroyView unregisters the same
     * listener that onCreateView added.
     */
    private val backStackListener = SoftInputListener()

    /**
     * Spinner adapter that shows each asset type's icon and name. It owns an ImageLoader that is
     * not shut down here; the owner must run the adapter's callbacks.
     */
    private class KindAdapter(private val context: Context, private val items: List<AssetType>) :
        BaseAdapter() {

        private val imageLoader = ImageLoader(context, 65536)
        val callbacks: List<() -> Unit> = listOf({ imageLoader.shutdown() })

        // Caches the two child lookups of a row; each inflated row stores one of these in its tag.
        data class Holder(val imageView: ImageView, val textView: TextView) {
            constructor(view: View) : this(
                view.findViewById(R.id.assetLookupSpinnerLineImage),
                view.findViewById(R.id.assetLookupSpinnerLineText)
            )
        }

        override fun getItem(position: Int): AssetType =
            items[position]

        override fun getCount(): Int =
            items.size

        override fun getItemId(position: Int): Long =
            position.toLong()

        // Reuses convertView when given; otherwise it inflates a row and tags it with a new
        // Holder, so the tag cast holds for rows this adapter made. The icon loads through a
        // callback, and a null bitmap leaves the image view as it was.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = (if (convertView == null) {
                View.inflate(context, R.layout.asset_lookup_one_spinner_line_layout, null)?.also {
                    it.tag = Holder(it)
                }
            } else convertView) as ViewGroup

            val holder = view.tag as Holder
            val item = getItem(position)

            imageLoader.load(item.iconUrl) { _, bitmap ->
                if (bitmap != null)
                    holder.imageView.setImageBitmap(bitmap)
            }
            holder.textView.setText(item.assetTypeName)

            return view
        }
    }

    /**
     * The order of fields is the display order, because populateFields attaches rows while walking
     * this list.
     */
    private data class Holder(
        val master: ViewGroup,
        val fieldContainer: LinearLayout,
        val fields: ArrayList<FormField> = arrayListOf(),
    )

    /**
     * text is the value a field holds: typed input for text fields and the photo URI string for
     * image fields.
     */
    private abstract class FormField(val container: ViewGroup) {
        var text: String? = null
    }

    private class TextField(val caption: String, container: ViewGroup) :
        FormField(container) {
        val input: EditText = container.findViewById(R.id.assetLookupAddLineData)
        val captionView: TextView = container.findViewById(R.id.assetLookupAddLineCaption)
    }

    /**
     * choice is the name of the selected asset type, or null when nothing is selected.
     */
    private class SpinnerField(
        val caption: String,
        container: ViewGroup,
        var choice: String? = null,
    ) :
        FormField(container) {
        val spinner: Spinner = container.findViewById(R.id.assetLookupAddSpinnerData)
        val captionView: TextView = container.findViewById(R.id.assetLookupAddSpinnerCaption)
    }

    /**
     * imageUri is the file URI of the captured photo; it stays null until a capture returns a
     * file.
     */
    private class ImageField(container: ViewGroup, var imageUri: Uri? = null) :
        FormField(container) {
        val imageView: ImageView = container.findViewById(R.id.assetLookupAddAssetImage)
    }

    /**
     * Copies the whole text into the field after every edit. A null Editable becomes the string
     * "null" through Kotlin's nullable toString.
     */
    private class TextFieldWatcher(private val textField: TextField) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            textField.text = s.toString()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
            Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    /**
     * Inflates rows with fieldContainer as the parent, which supplies layout params, but does not
     * attach them; populateFields(true) attaches them.
     */
    private class FieldFactory(
        private val activity: Activity,
        private val holder: Holder
    ) {
        fun inflateLayout(@LayoutRes layoutId: Int): ViewGroup =
            activity.getLayoutInflater()
                .inflate(layoutId, holder.fieldContainer, false) as ViewGroup

        /**
         * The default flavour 1 equals InputType.TYPE_CLASS_TEXT; callers pass other InputType
         * flags for URL, phone or email rows.
         */
        fun createTextField(@StringRes captionResource: Int, flavour: Int = 1): TextField {
            val field = TextField(
                StringResolver.resolve(activity, captionResource),
                inflateLayout(R.layout.asset_lookup_add_line)
            )
            field.input.inputType = flavour
            return field
        }

        fun createSpinnerField(@StringRes captionResource: Int): SpinnerField =
            SpinnerField(
                StringResolver.resolve(activity, captionResource),
                inflateLayout(R.layout.asset_lookup_add_spinner_field)
            )

        fun createImageField(): ImageField =
            ImageField(inflateLayout(R.layout.asset_lookup_add_image_field))
    }

    // Resizes for the keyboard only while this fragment is on top of the back stack.
    inner class SoftInputListener: FragmentManager.OnBackStackChangedListener {

        /**
         * Compares the name of the top back stack entry with this fragment's name. For example,
         * pushing the camera entry "CameraFragmentTag" switches to pan, and popping it back to
         * this fragment's entry restores resize.
         */
        override fun onBackStackChanged() {
            val fragmentManager = getFragmentManager() ?: return
            val backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
            val visible = backStackEntry.name == name
            if (visible)
                getActivity()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            else
                getActivity()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // When the fragment is not attached to an activity, no view is created.
        val activity = getActivity() ?: return null

        val view = inflater.inflate(R.layout.asset_lookup_add_asset_layout, container, false)
        model = AssetLookupDatabase.getOrCreate(activity)

        holder = Holder(
            view.findViewById(R.id.assetLookupAddAssetContainer),
            view.findViewById(R.id.assetLookupAddAssetComponentContainer)
        )

        view.findViewById<View>(R.id.assetLookupAddSaveButton).setOnClickListener {
            saveAsset(it)
        }

        view.findViewById<View>(R.id.assetLookupAddCancelButton).setOnClickListener {
            closeScreen(false)
        }

        val factory = FieldFactory(activity, holder)

        // A missing argument defaults to 0, and null arguments pass null to fromValue. Kinds other
        // than CONTACT and OBJECT get an empty form.
        when (AssetLookupKind.fromValue(getArguments()?.getInt("Type", 0))) {
            AssetLookupKind.CONTACT -> {
                holder.fields.addAll(
                    listOf(
                        factory.createTextField(R.string.assetLookupFormCaptionFirstName),
                        factory.createTextField(R.string.assetLookupFormCaptionLastName),
                        factory.createTextField(R.string.assetLookupFormCaptionPhone),
                        factory.createTextField(R.string.assetLookupFormCaptionComment),
                        factory.createTextField(R.string.assetLookupFormCaptionAlias)
                    )
                )
                // The image row comes last, so it is shown at the bottom.
                holder.fields.add(factory.createImageField())
                populateFields(true)
            }
            AssetLookupKind.OBJECT -> {
                var items: List<AssetType>? = null
                val assetType = factory.createSpinnerField(R.string.assetLookupFormAssetType)
                // Dispatchers.Main posts this block instead of running it at once, so the rows
                // added below are attached first. Until the types load, the spinner row has no
                // adapter.
                lifecycleScope.launch(Dispatchers.Main) {
                    try {
                        // Reads the catalog on the IO dispatcher and resumes on Main, where the
                        // views are touched.
                        items = withContext(Dispatchers.IO) { model.typeCatalog.types }
                        val kindAdapter = KindAdapter(activity, items ?: emptyList())
                        // Keeps the image loader alive until onDestroyView runs these callbacks.
                        onDestroyCallbacks.addAll(kindAdapter.callbacks)
                        assetType.spinner.adapter = kindAdapter
                        assetType.spinner.prompt = StringResolver.resolveFor(
                            this@AssetLookupAddAssetFragment,
                            R.string.assetLookupFormAssetType
                        )
                        assetType.spinner.onItemSelectedListener =
                            object : AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(
                                    parent: AdapterView<*>?,
                                    view: View?,
                                    position: Int,
                                    id: Long
                                ) {
                                    // Stores the type name, not the position, as the chosen value.
                                    assetType.choice = kindAdapter.getItem(position).assetTypeName
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) {
                                    assetType.choice = null
                                }
                            }
                        holder.fields.add(assetType)
                        // Passing false repeats the caption and listener setup without attaching
                        // rows a second time.
                        populateFields(false)
                    } catch (e: Exception) {
                    }
                }
                holder.fields.apply {
                    addAll(
                        listOf(
                            assetType,
                            factory.createTextField(R.string.assetLookupFormCaptionName),
                            factory.createTextField(R.string.assetLookupFormCaptionAlias),
                            factory.createTextField(R.string.assetLookupFormCaptionUrl, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
                            factory.createTextField(R.string.assetLookupFormCaptionVodUrl, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
                            factory.createTextField(R.string.assetLookupFormCaptionLiveUrl, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
                            factory.createTextField(R.string.assetLookupFormCaptionPhone, InputType.TYPE_CLASS_PHONE),
                            factory.createTextField(R.string.assetLookupFormCaptionEmail, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
                            factory.createTextField(R.string.assetLookupFormCaptionLocation).also {
                                it.input.setText("UNDER CONSTRUCTION")
                            },
                            factory.createImageField(),
                        )
                    )
                }
                // Attaches every row built so far to the container, in list order.
                populateFields(true)
            }
            else -> Unit
        }

        getFragmentManager()?.addOnBackStackChangedListener(backStackListener)
        return view
    }

    /**
     * firstBuild decides whether rows are added to the container. Other calls only set captions
     * and listeners.
     */
    private fun populateFields(firstBuild: Boolean) {
        holder.fields.forEach { field ->
            when (field) {
                is ImageField -> {
                    field.container.setOnClickListener {
                        captureImage(field)
                    }
                }
                is TextField -> {
                    field.captionView.text = field.caption
                    field.input.addTextChangedListener(TextFieldWatcher(field))
                }
                is SpinnerField -> {
                    field.captionView.text = field.caption
                    field.spinner.onItemSelectedListener
                }
            }
            // A view can have only one parent; addView on a row that is already attached throws
            // IllegalStateException, so later calls pass false.
            if (firstBuild) {
                holder.fieldContainer.addView(field.container)
            }
        }
    }

    private fun captureImage(imageField: ImageField) {
        val cameraFragment = CameraFragment()
            .setCaptureQuality(90)
            .setCaptureSize(Point(1920, 1280))
        // Writes to the app's external DCIM directory under Assets, with a name taken from the
        // current milliseconds, such as Assets/<millis>.jpg; mkdirs creates the Assets folder
        // first.
        val outputFile = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "Assets/${System.currentTimeMillis()}.jpg")
        outputFile.parentFile?.mkdirs()
        val fragment = cameraFragment.setOutputFile(outputFile)

        // When the camera quits without a file, the URI becomes null and text becomes the string
        // "null". A preview is shown only when a file exists and the code is positive; the file is
        // decoded on IO and the bitmap is set on Main.
        fragment.setOnQuitListener { file, code ->
            imageField.imageUri = if (file != null) Uri.fromFile(file) else null
            imageField.text = "${imageField.imageUri}"
            if (file != null && code > 0) {
                lifecycleScope.launch(Dispatchers.IO) {
                    val image = BitmapFactory.decodeFile(file.absolutePath)
                    lifecycleScope.launch(Dispatchers.Main) {
                        imageField.imageView.setImageBitmap(image)
                    }
                }
            }
            Unit
        }

        // Adds the camera over this fragment, in the container with this root view's id, and
        // pushes a "CameraFragmentTag" entry, which makes SoftInputListener switch to pan.
        val rootView = view ?: return
        getActivity()?.supportFragmentManager?.
                beginTransaction()?.
                add(rootView.id, fragment, "CameraFragmentTag")?.
                addToBackStack("CameraFragmentTag")?.
                commit()
    }

    private fun saveAsset(button: View) {
        // The button is disabled before the coroutine and enabled again inside it, just before the
        // screen closes.
        button.isEnabled = false

        lifecycleScope.launch(Dispatchers.Main) {
            button.isEnabled = true
            closeScreen(true)
        }
    }

    /**
     * Only a successful save reports "Added" with an empty Bundle to the interaction listener;
     * both paths pop the back stack.
     */
    private fun closeScreen(afterSuccessfulAdding: Boolean) {
        if (afterSuccessfulAdding) {
            interactionListenerRef?.get()?.onFragmentInteraction(this, "Added", Bundle())
        }
        getFragmentManager()?.popBackStack()
    }

    override fun onDestroyView() {
        // Unregisters the listener so a later back stack change does not reach this destroyed
        // view's activity window logic.
        getFragmentManager()?.removeOnBackStackChangedListener(backStackListener)
        super.onDestroyView()
        // Runs each collected cleanup action, such as the image loader shutdown, after the base
        // teardown.
        onDestroyCallbacks.forEach { it() }
    }
}
