/*
 * Shows a list of FieldRecord entries as a RecyclerView of form field views, one view class per
 * field type. getItemViewType turns each record into a type id, and it splits dropdowns into
 * single- and multi-select ids. onCreateViewHolder passes that id to createFieldView to build the
 * matching AbstractDynamicFieldView. The bind methods then either fill a holder with its record or
 * only apply a status payload. Every field view gets the same lifecycle owner, focus LiveData,
 * change callback and camera launcher, so focus and value changes from all fields go to one place.
 */
package app.form.fields

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord.FieldType
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.BarcodeFieldController
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.CheckboxFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.DropdownFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.DynamicFieldDatetime
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.DynamicFieldLocation
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.DynamicFieldSignature
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.DynamicFieldTimestamp
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.EditTextFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.ImageFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.MultiSelectFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.MultilineFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.RadioGroupFieldView
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.TextFieldView

/**
 * Adapter positions index straight into lansaVex, so any change to that list's size or order has
 * to be followed by the matching notify call before RecyclerView asks for a position.
 */
class DynamicFieldAdapter(
    private val context: Context,
    private val lansaVex: List<FieldRecord>,
    private val viewLifecycleOwner: LifecycleOwner,
    private val onFocusLiveData: MutableLiveData<FieldRecord>,
    private val onChangedAction: (field: FieldRecord) -> LiveData<AbstractDynamicFieldView.Status>,
    private val resultLauncher: CameraLauncher
) :
    RecyclerView.Adapter<DynamicFieldAdapter.DynamicFieldViewHolder>() {

    /**
     * The when checks viewType against each FieldType's typeId from top to bottom and builds the
     * first match. Any id not listed gets a TextFieldView, the same class used for Label. For
     * example, a Dropdown record with ismulti true arrives here as MultiSelect.typeId and becomes
     * a MultiSelectFieldView.
     */
    private fun createFieldView(parent: ViewGroup, viewType: Int): AbstractDynamicFieldView {
        return when {
            viewType == FieldType.Label.typeId -> TextFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.TextBox.typeId -> EditTextFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Checkbox.typeId -> CheckboxFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Radio.typeId -> RadioGroupFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Dropdown.typeId -> DropdownFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.MultiSelect.typeId -> MultiSelectFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Location.typeId -> DynamicFieldLocation(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.TextArea.typeId -> MultilineFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Timestamp.typeId -> DynamicFieldTimestamp(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Datetime.typeId -> DynamicFieldDatetime(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Signature.typeId -> DynamicFieldSignature(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )

            viewType == FieldType.Image.typeId -> ImageFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )
            // Barcode gets a controller class, but it takes the same six arguments as the other
            // field views.
            viewType == FieldType.Barcode.typeId -> BarcodeFieldController(context, parent, viewLifecycleOwner, onFocusLiveData,onChangedAction, resultLauncher)
            else -> TextFieldView(
                context,
                parent,
                viewLifecycleOwner, onFocusLiveData, onChangedAction, resultLauncher
            )
        }
    }

    /**
     * A recycled holder may have shown another record of the same view type before, so the record
     * at this position is bound every time.
     */
    override fun onBindViewHolder(holder: DynamicFieldViewHolder, position: Int) {
        val fieldRecord = lansaVex[position]
        holder.dynamicFieldView.bind(fieldRecord)
    }

    /**
     * RecyclerView calls this overload with the payloads given to notifyItemChanged. If the first
     * payload is a Status, only that status is applied and the record is not bound again. If there
     * is no payload, a full bind runs. Only the first payload is read, and it must be a Status or
     * absent because the cast fails on any other type.
     */
    override fun onBindViewHolder(
        holder: DynamicFieldViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {

        (payloads.firstOrNull() as AbstractDynamicFieldView.Status?)?.let {
            // The stored status is updated before onStatusChanged runs, so that hook sees the new
            // value.
            holder.dynamicFieldView.updateStatus(it)
            holder.dynamicFieldView.onStatusChanged(it)
        } ?: run {
            onBindViewHolder(holder, position)
        }

    }

    /**
     * A null ismulti counts as single-select, because only an explicit true picks the multi-select
     * view type.
     */
    override fun getItemViewType(position: Int): Int {
        // Multi-select dropdowns get their own view type
        return if (lansaVex[position].fieldType == FieldType.Dropdown) {
            if (lansaVex[position].ismulti == true)
                FieldType.MultiSelect.typeId
            else
                FieldType.Dropdown.typeId
        } else {
            lansaVex[position].fieldType.typeId
        }
    }

    /**
     * The item count comes from lansaVex at each call, so it stays in step only if the list
     * changes are also notified.
     */
    override fun getItemCount() = lansaVex.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DynamicFieldViewHolder {
        return DynamicFieldViewHolder(
            createFieldView(
                parent,
                viewType
            )
        )
    }

    /**
     * The holder's itemView is the field view's container. The field view itself is kept so the
     * bind methods can call bind and updateStatus on it.
     */
    inner class DynamicFieldViewHolder(val dynamicFieldView: AbstractDynamicFieldView) :
        RecyclerView.ViewHolder(dynamicFieldView.getContainerView())

}
