/*
 * Location-type field that gives its base controller two value sources and the texts and icon
 * shown for the field. The first value source resolves an address from the device's current
 * location. The retry source resolves one from the location stored in `fieldRecord.fieldValue`.
 * Both emit a single `Resource<String>` from a `liveData` block that runs on `Dispatchers.IO`. The
 * displayed text falls back from the stored location, to the record's value, to a placeholder.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.common.LocationHelper
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.Dispatchers
import app.form.fields.CameraLauncher
import util2.StringResolver

class DynamicFieldLocation(
    context: Context,
    parent: ViewGroup,
    viewLifecycleOwner: LifecycleOwner,
    onFocusLiveData: MutableLiveData<FieldRecord>,
    onChangedAction: (FieldRecord) -> LiveData<Status>,
    resultLauncher: CameraLauncher,
) : AbstractDynamicFieldController(
    context,
    parent,
    viewLifecycleOwner,
    onFocusLiveData,
    onChangedAction,
    resultLauncher
) {
    /**
     * The view argument is not used; a single result from `LocationHelper` is emitted.
     */
    override fun createValueSource(it: View): LiveData<Resource<String>> {
        return liveData(viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO) {
            emit(LocationHelper.getAddressFromCurrentLocation(getContext2()))
        }
    }

    override val iconResource: Int get() = R.drawable.ic_location

    override val defaultValueText: String get() =
        StringResolver.resolve(getContext2(), R.string.clearLocation)

    override val placeholderText: String get() = StringResolver.resolve(getContext2(),
        R.string.setLocation)

    /**
     * The stored location wins over `value`. Example: empty `fieldValue.value` with empty `value`
     * gives the "set location" placeholder; empty `fieldValue.value` with non-empty `value` gives
     * `value`.
     */
    override val failValueText: String? get() {
        return when {
            !TextUtils.isEmpty(fieldRecord.fieldValue.value) -> fieldRecord.fieldValue.value
            TextUtils.isEmpty(fieldRecord.value) -> placeholderText
            else -> fieldRecord.value
        }
    }

    override fun createRetryData(it: View): LiveData<Resource<String>> {
        return liveData(viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO) {
            // With no stored location, `LocationHelper` is not called and an error carrying the
            // no-data message and an empty string is emitted instead.
            if (TextUtils.isEmpty(fieldRecord.fieldValue.value)) {
                emit(Resource.error(StringResolver.resolve(getContext2(),
                    R.string.fieldHasNoData), ""))
            } else {
                // Reached only when the check above found a non-empty stored location.
                emit(LocationHelper.getAddressFromLocation(getContext2(), fieldRecord.fieldValue.value!!))
            }
        }
    }
}
