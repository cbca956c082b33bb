/*
 * Implements a form field whose value is the current date and time, with no user input. Its
 * placeholder, clear text and icon come from string and drawable resources. createValueSource
 * yields a LiveData that, when observed, emits a single success holding the formatter's current
 * date-time string.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.utils.resource.Resource
import app.form.fields.CameraLauncher
import app.forms.DateFormatter
import util2.StringResolver
import kotlinx.coroutines.Dispatchers

class DynamicFieldTimestamp(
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
        get() = StringResolver.resolve(context, R.string.setTimestamp)

    override val defaultValueText: String
        get() = StringResolver.resolve(context, R.string.clearTimestamp)

    override val iconResource: Int
        get() = R.drawable.ic_timestamp

    /**
     * The liveData builder starts only when observed and emits once on the IO dispatcher. It is
     * bound to the view lifecycle's coroutine context, so it is cancelled with it, and each call
     * captures a fresh timestamp.
     */
    override fun createValueSource(it: View): LiveData<Resource<String>> = liveData(viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO) {
        emit(Resource.success(DateFormatter.formatDateTime()))
    }
}
