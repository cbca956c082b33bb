package app.updates.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates.UserUpdate
import app.form.FieldView
import util2.StringResolver
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/*
 * Create various views for display: category sections of status items and the edit dialog.
 *
 * These views depend on Glide for loading the icons.
 */

/**
 * Populate a list of dynamic status records.
 *
 * @param context context used for creating the child views
 * @param viewsContainer views will be added as children to this view
 * @param includeCategoryTitles display the category title
 * @param onStatusRecordSelected callback called when status record is clicked
 * @param userUpdates The list of user updates to populate
 */
fun populateUpdates(
    context: Context,
    viewsContainer: ViewGroup,
    includeCategoryTitles: Boolean,
    userUpdates: List<UserUpdate>,
    onStatusRecordSelected: (UserUpdate) -> Unit
) {
    // Group updates by category
    val mapCategoryToUserUpdatesList: MutableMap<String, MutableList<UserUpdate>> = mutableMapOf()
    userUpdates.forEach {
        val categoryDesc = it.categoryDesc ?: context.getString(R.string.generalUserUpdateCategory)
        mapCategoryToUserUpdatesList.getOrPut(categoryDesc) { mutableListOf() }.add(it)
    }

    mapCategoryToUserUpdatesList
        .keys
        .sortedBy {
            it != context.getString(R.string.generalUpdates)
        }.forEachIndexed { index, categoryDesc ->
            val categoryList = mapCategoryToUserUpdatesList[categoryDesc]
            if (!categoryList.isNullOrEmpty()) {
                addCategorySection(
                    context,
                    viewsContainer,
                    includeCategoryTitles,
                    categoryDesc,
                    categoryList,
                    index == mapCategoryToUserUpdatesList.keys.size - 1,
                    onStatusRecordSelected
                )
            }
        }
}


/**
 * Add a category to the current views.
 * Add all the status items in this category
 */
private fun addCategorySection(
    context: Context,
    viewsContainer: ViewGroup,
    includeCategoryTitles: Boolean,
    categoryDesc: String,
    userUpdates: List<UserUpdate>,
    isLast: Boolean,
    onStatusRecordSelected: (UserUpdate) -> Unit
) {
    viewsContainer.addView(FieldView.createVerticalSpacer(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    // Create view for category title
    if (includeCategoryTitles) {
        val categoryTitleView = TextView(context)
        categoryTitleView.text = categoryDesc
        categoryTitleView.gravity = Gravity.CENTER_HORIZONTAL
        categoryTitleView.setTextAppearance(android.R.style.TextAppearance_Medium)
        categoryTitleView.setTextColor(context.getColor(R.color.userPolicyPrimary));

        viewsContainer.addView(categoryTitleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        viewsContainer.addView(FieldView.createVerticalSpacer(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // Add the lists of items in this category.
    // This will create multiple "horizontal" rows with 3 items in each row
    userUpdates.chunked(3).forEach { chunk ->

        val rowView = LinearLayout(context)

        // Create view for a row of 3 items.
        // This row will be its own layout, and should fill the width of the viewContainer
        rowView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        rowView.orientation = LinearLayout.HORIZONTAL
        rowView.weightSum = 3f

        chunk.forEach {
            val userUpdateView =
                LayoutInflater.from(context).inflate(R.layout.dynamic_status_item, rowView, false)
            bindStatusItem(context, it, userUpdateView, onStatusRecordSelected)

            val weightedLayoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            // Make each item weight 1/3 so that 3 items fill up the whole row
            weightedLayoutParams.weight = 1f

            rowView.addView(userUpdateView, weightedLayoutParams)
        }

        viewsContainer.addView(
            rowView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        viewsContainer.addView(FieldView.createVerticalSpacer(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // If not last, add divider between categories
    if (!isLast) {
        val divider = View(context)
        divider.background = with(divider.resources) {
            getDrawable(R.color.userPolicyBackground, null)
        }
        viewsContainer.addView(
            divider,
            ViewGroup.LayoutParams.MATCH_PARENT,
            4
        )
    }
}

/** Show an Edit Dialog for a status item [record] */
fun showEditDialog(
    context: Context,
    record: UserUpdate,
    cancelProgress: () -> Unit,
    sendStatusRecord: (UserUpdate) -> Unit
) {
    val editText = EditText(context)
    editText.hint = StringResolver.resolve(context, R.string.enterUpdate)

    val linearLayout = LinearLayout(context)
    linearLayout.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )

    linearLayout.orientation = LinearLayout.HORIZONTAL
    linearLayout.setPadding(
        40,
        0,
        40,
        0
    )
    linearLayout.addView(
        editText,
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )

    // Create Builder for dialog
    val builder = AlertDialog.Builder(context)
        .setTitle(record.name)
        .setCancelable(false)
        .setView(linearLayout)

        // Specify action to take when the affirmative button is pressed
        .setPositiveButton(StringResolver.resolve(context, R.string.sendUpdate)) { dialog, _ ->
            onSendClicked(cancelProgress, record, editText, sendStatusRecord, dialog)
        }

        // Specify action to take when the neutral button is pressed
        .setNeutralButton(StringResolver.resolve(context, R.string.cancel)) { dialog, _ ->
            onCancelClicked(cancelProgress, dialog)
        }

    // Get the dialog object, we need this for disabling the send button when there is no text
    val dialog: AlertDialog = builder.create()

    loadIconThenShow(context, dialog, editText, record, cancelProgress)
}


/** Stop the progress bar, and send the dynamic status record */
private fun onSendClicked(
    cancelProgress: () -> Unit,
    record: UserUpdate,
    editText: EditText,
    sendStatusRecord: (UserUpdate) -> Unit,
    dialog: DialogInterface
) {
    cancelProgress()

    record.userText = editText.text.toString()

    dialog.cancel()
    sendStatusRecord(record)
}

/** Cancel dialog and progress bar */
private fun onCancelClicked(cancelProgress: () -> Unit, dialog: DialogInterface) {
    cancelProgress()
    dialog.cancel()
}


/** Load the icon and then display it as the Icon in AlertDialog [dialog] before showing it */
private fun loadIconThenShow(
    context: Context,
    dialog: AlertDialog,
    editText: EditText,
    record: UserUpdate,
    cancelProgress: () -> Unit
) {
    // Create the target for loading the icon
    val columnWidth = context.resources.getDimensionPixelSize(R.dimen.dynamicStatusIconSize)
    val imageHeight = context.resources.getDimensionPixelSize(R.dimen.dynamicStatusIconSize)
    val target = object : CustomTarget<Drawable>(columnWidth, imageHeight) {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            dialog.setIcon(resource)

            cancelProgress()

            dialog.show()

            bindSendButtonEnabler()
        }

        // Show the dialog without an icon when the icon cannot be loaded
        override fun onLoadFailed(errorDrawable: Drawable?) {
            cancelProgress()

            dialog.show()

            bindSendButtonEnabler()
        }

        /** Enable the send button when text is entered in editText */
        private fun bindSendButtonEnabler() {
            // Disable "send" button until text is entered in editText
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false

            editText.addTextChangedListener(SendButtonEnabler(dialog))
        }

        // Nothing to clear
        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    Glide.with(context)
        .load(record.iconUrl)
        .into(target)
}

/** Fill status item view [statusItemView] with info from [record] */
private fun bindStatusItem(
    context: Context,
    record: UserUpdate,
    statusItemView: View,
    sendMessage: (UserUpdate) -> Unit
) {
    val iconImageView: ImageView = statusItemView.findViewById<ImageView>(R.id.dynamicStatusItemIcon)
    val statusText: TextView = statusItemView.findViewById<TextView>(R.id.dynamicStatusItemText)

    // Set icon, if it has a url
    if (!record.iconUrl.isNullOrEmpty()) {
        Glide.with(context)
            .load(record.iconUrl)
            .into(iconImageView)
    }

    // Set status name/description
    statusText.text = record.name
    statusText.setTextColor(
        ContextCompat.getColor(
            statusItemView.context,
            R.color.darkGrey
        )
    )

    // Set on clicked listener for view
    statusItemView.setOnClickListener { onItemClicked(sendMessage, record, it) }
}

/** Method called when an item is clicked */
private fun onItemClicked(sendMessage: (UserUpdate) -> Unit, record: UserUpdate, view: View) {
    sendMessage(record)
}

/**
 * The view builders above, for callers that name them through UserUpdatesViews.
 */
object UserUpdatesViews {
    fun populateUpdates(
        context: Context,
        viewsContainer: ViewGroup,
        includeCategoryTitles: Boolean,
        userUpdates: List<UserUpdate>,
        onStatusRecordSelected: (UserUpdate) -> Unit
    ) = app.updates.ui.populateUpdates(context, viewsContainer, includeCategoryTitles, userUpdates, onStatusRecordSelected)

    fun showEditDialog(
        context: Context,
        record: UserUpdate,
        cancelProgress: () -> Unit,
        sendStatusRecord: (UserUpdate) -> Unit
    ) = app.updates.ui.showEditDialog(context, record, cancelProgress, sendStatusRecord)
}
