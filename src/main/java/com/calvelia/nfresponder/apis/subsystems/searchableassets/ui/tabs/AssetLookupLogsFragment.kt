/*
 * Shows an asset's activity log as a list inside a parent lookup screen. onViewCreated reads the
 * lookup arguments and chooses a source by the asset source kind. Every path ends in the log
 * store's assetActionsLiveData: a background fetch, a direct assignment, or a lookup through the
 * parent's view model. One observer on that live data either rebuilds the list or shows a
 * placeholder text. LogAdapter picks one of three row layouts per entry from its type code, binds
 * times, dates, icons and category text, and hides any text view left blank.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dimens.DpConverter
import util.ifNullOrEmpty
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetActions
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetActions.AssetAction
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetActions.UserLogItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase.AssetLogStore
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserPolicyItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import com.calvelia.nfresponder.apis.subsystems.searchableassets.presentation.AssetsViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import util2.StringResolver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.properties.Delegates

class AssetLookupLogsFragment : CustomArgsFragment(), AssetLookupArguments {
    /**
     * The view model is scoped to the parent fragment, so its instance is shared with whatever
     * else uses that parent; requireParentFragment throws if this fragment is not nested in
     * another one.
     */
    private val viewModel by viewModels<AssetsViewModel>({ requireParentFragment() })

    /**
     * Each of the four readers delegates to the matching ArgumentReaders function, passing this
     * fragment with both the arguments and the saved-state bundle.
     */
    override fun getDetailsItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupDetailsItem? =
        AssetLookupArguments.ArgumentReaders.getDetailsItem(this, arguments, savedInstanceState)

    override fun getLookupItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupItem? =
        AssetLookupArguments.ArgumentReaders.getItem(this, arguments, savedInstanceState)

    override fun getUserItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupUserItem? =
        AssetLookupArguments.ArgumentReaders.getUserItem(this, arguments, savedInstanceState)

    override fun getUserPolicyItem(
        arguments: Bundle?,
        savedInstanceState: Bundle?
    ): AssetLookupUserPolicyItem? =
        AssetLookupArguments.ArgumentReaders.getUserPolicyItem(this, arguments, savedInstanceState)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.asset_lookup_logs_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the fragment has no activity, this returns before any branch runs or any observer is
        // registered, so the view stays as inflated.
        val store = AssetLookupDatabase.getOrCreate(activity ?: return).logStore

        val searchArguments = getLookupItem(arguments, savedInstanceState)
        // A null lookup item gives a null source and falls to the else branch. There, a lookup by
        // asset id runs only for a non-null item, so with no arguments nothing is loaded and the
        // list is never bound.
        when (searchArguments?.assetSource) {
            AssetSource.User -> {
                val source = getUserItem(arguments, savedInstanceState)
                if (source != null) {
                    // The User and Policy branches fetch the user's log off the main thread; the
                    // store posts it to the observed logs.
                    JobManager.submit {
                        updateUserLog(store, source)
                    }
                }
            }

            AssetSource.Policy -> {
                val source = getUserPolicyItem(arguments, savedInstanceState)
                if (source != null) {
                    JobManager.submit {
                        updatePolicyLog(store, source)
                    }
                }
            }

            AssetSource.Details -> {
                val sourceDetails = getDetailsItem(arguments, savedInstanceState)
                if (sourceDetails != null) {
                    // In the Details branch the actions already travel in the arguments, so they
                    // are assigned directly on the main thread with no fetch.
                    store.assetActionsLiveData.value = sourceDetails.assetLogActions
                }
            }

            else -> if (searchArguments != null) {
                // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
                // onDetailsLoaded never touches a dead view.
                viewModel.getAssetDetailsByAssetId(searchArguments).observe(viewLifecycleOwner) { details ->
                    onDetailsLoaded(store, details)
                }
            }
        }

        // This observer is registered after the branches above. It still sees a value set
        // synchronously in the Details branch, because LiveData hands its latest value to an
        // observer when that observer becomes active.
        store.assetActionsLiveData.observe(viewLifecycleOwner) { logs ->
            onLogsLoaded(view, logs)
        }
    }

    private fun updateUserLog(store: AssetLogStore, source: AssetLookupUserItem) {
        store.fetchUserLog(source.userId)
    }

    /**
     * The policy path fetches the log by the policy item's userId, using the same store call as
     * the user path.
     */
    private fun updatePolicyLog(store: AssetLogStore, source: AssetLookupUserPolicyItem) {
        store.fetchUserLog(source.userId)
    }

    /**
     * Copies the loaded details' actions into the store, so they reach the list through the same
     * observer as every other source.
     */
    private fun onDetailsLoaded(store: AssetLogStore, details: AssetLookupDetailsItem?) {
        if (details != null) {
            store.assetActionsLiveData.value = details.assetLogActions
        } else {
            showNotImplemented()
        }
    }

    private fun onLogsLoaded(view: View, logs: Array<out AssetActions>?) {
        // A null emission is treated as an empty array, which shows the no-activity placeholder
        // instead of the list.
        bindLogs(view, logs ?: emptyArray())
    }

    private fun bindLogs(view: View, logs: Array<out AssetActions>) {
        val list = view.findViewById<RecyclerView>(R.id.assetLookupLogList)
        val placeholder = view.findViewById<TextView>(R.id.assetLookupLogPlaceholder)

        // A new adapter is built for every emission and replaces the previous one. On this path,
        // therefore, the adapter's observable data property is never reassigned.
        val adapter = LogAdapter(view.context, logs)
        if (logs.isEmpty()) {
            list.visibility = View.GONE
            placeholder.visibility = View.VISIBLE
            placeholder.text = StringResolver.getFragmentString(this, R.string.assetLookupLogNoActivityForAsset)
        } else {
            placeholder.visibility = View.GONE
            list.visibility = View.VISIBLE
            list.setHasFixedSize(false)
            // The layout manager is set again on every non-empty emission, together with the new
            // adapter.
            list.layoutManager = LinearLayoutManager(view.context)
            list.adapter = adapter
        }
    }

    private fun showNotImplemented(): Nothing = TODO("Not yet implemented")

    class LogAdapter(private val context: Context, data: Array<out AssetActions>) :
        RecyclerView.Adapter<LogAdapter.BaseViewHolder>() {
        // Reassigning data calls notifyDataSetChanged, which rebinds every row; the initial value
        // passed to the constructor does not trigger it.
        var data: Array<out AssetActions> by Delegates.observable(data) { _, _, _ -> notifyDataSetChanged() }
        // Both formats use the device's default locale. Each adapter has its own instances, shared
        // by all of its rows.
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val dateFormat = SimpleDateFormat("dd/MM/yy", Locale.getDefault())
        // Computed from DpConverter on first use, so the context is consulted only once an
        // incident kind icon actually loads. It serves as both the width and the height of that
        // icon.
        private val pageSize by lazy { DpConverter(context).intConverter(20) }
        private val picasso = Picasso.get()

        override fun getItemCount(): Int = data.size
        // The when has no else branch, so these two types cover every AssetActions value. The
        // returned code is matched again in onCreateViewHolder.
        override fun getItemViewType(position: Int): Int = when (val item = data[position]) {
            is AssetAction -> getIncidentViewType(item)
            is UserLogItem -> getUserViewType()
        }

        // Action types 1 to 7 use the incident layout (0), and everything else uses the text
        // layout (1). For example, 7 gives 0, while 0 and 8 give 1.
        private fun getIncidentViewType(action: AssetAction): Int = when(action.actionTypeId) {
            in 1 until 8 -> 0
            else -> 1
        }

        // Kept apart from the incident codes 0 and 1 so that user rows get their own layout and
        // holder.
        private fun getUserViewType(): Int = 100

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val rawItem = data[position]
            val incident = rawItem as? AssetAction
            val userItem = rawItem as? UserLogItem

            // The timestamp comes from whichever type the row holds. When it is missing, both time
            // and date become empty strings, and the visibility pass below then hides those views.
            val dateTime = incident?.actionTimeMillis ?: userItem?.activityTimeMillis

            // SimpleDateFormat.format accepts a Number here and reads it as epoch milliseconds.
            val time = dateTime?.toLong()?.let(timeFormat::format).orEmpty()
            val date = dateTime?.toLong()?.let(dateFormat::format).orEmpty()

            // Only the incident and text holders have an avatar; the user holder returns null, so
            // it is skipped. An empty URL is turned into null before it is handed to Picasso.
            holder.avatar?.also { target ->
                picasso.load((incident?.actionIconUrl ?: userItem?.iconUrl)?.ifEmpty { null })
                    .into(target)
            }

            when (holder) {
                is IncidentViewHolder -> if (incident != null) {
                    holder.titleView.text = incident.incidentKindDesc
                    // The holder's target is cleared before a new load. A callback from an earlier
                    // load on this recycled holder then fails the identity check in onBitmapLoaded
                    // and is dropped. Keeping the target in the holder also gives Picasso's target
                    // a strong reference.
                    holder.iconTarget = null
                    if (incident.incidentKindIconUrl.isNotBlank()) {
                        picasso.load(incident.incidentKindIconUrl).into(object : Target {
                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                // Stops a late bitmap for a previous row from being drawn on the
                                // row that now uses this holder.
                                if (holder.iconTarget !== this) return

                                val icon = bitmap?.let {
                                    BitmapDrawable(holder.titleView.context.resources, bitmap).apply {
                                        // Compound drawables are drawn with their own bounds, so
                                        // the size is set here to pageSize by pageSize pixels
                                        // before the drawable is attached.
                                        bounds = Rect(0, 0, pageSize, pageSize)
                                    }
                                }
                                holder.setIcon(icon)
                            }

                            // On failure the title keeps whatever compound drawable it already
                            // had.
                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                // nop
                            }

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                // nop
                            }
                        }.also { holder.iconTarget = it })
                    }
                    holder.addressView.text = incident.street
                    holder.descriptionView.text = incident.actionDescription
                    holder.timeView.text = time
                    holder.dateView.text = date
                }

                is TextViewHolder -> if (incident != null) {
                    holder.titleView.text = incident.actionDescription
                    holder.addressView.text = incident.street
                    holder.timeView.text = time
                    holder.dateView.text = date
                }

                is UserViewHolder -> if (userItem != null) {
                    holder.eventTextView.text = describeEvent(userItem)
                    // User rows wrap the milliseconds in a Date before formatting; this gives the
                    // same text as formatting the Long directly.
                    holder.dateView.text = dateTime?.toLong()?.let(::Date)?.let(dateFormat::format).orEmpty()
                    holder.timeView.text = dateTime?.toLong()?.let(::Date)?.let(timeFormat::format).orEmpty()

                    val category = describeCategory(userItem)
                    holder.callerView.text = category.title
                    holder.imageView.setImageResource(category.iconResource)
                }
            }

            // Runs after binding, so it reflects the current row's texts. Any view whose text is
            // null or blank becomes GONE, and every other view becomes VISIBLE. For example, an
            // incident with an empty street hides the address line.
            holder.views.forEach { view -> view.visibility = view.text?.isNotBlank()?.let {
                if (it) View.VISIBLE else View.GONE } ?: View.GONE
            }
        }

        // Groups the user log event type codes into display categories
        private fun describeCategory(userItem: UserLogItem): UserLogLineDesc = when (userItem.userActivityType) {
            // Codes 2, 3 and 7 share the status category. Each category pairs an icon resource
            // with a localized title.
            2, 3, 7 ->
                UserLogLineDesc(
                    R.drawable.log_icon_status,
                    StringResolver.getString(context, R.string.userLogEventCategoryUserStatus)
                )

            4, 5, 8, 9 ->
                UserLogLineDesc(
                    R.drawable.log_icon_system,
                    StringResolver.getString(context, R.string.userLogEventCategorySystem)
                )

            6, 10, 11, 12 -> UserLogLineDesc(
                R.drawable.log_icon_update,
                StringResolver.getString(context, R.string.userLogEventCategoryUserUpdate)
            )

            13, 14, 15, 16 -> UserLogLineDesc(
                R.drawable.log_icon_unit,
                StringResolver.getString(context, R.string.userLogEventCategoryUnit)
            )

            // 17 is the only messaging code. Codes not listed, such as 1, get the system icon, and
            // statusDesc is passed to ifNullOrEmpty with the system category text as the
            // alternative.
            17 ->
                UserLogLineDesc(
                    R.drawable.log_icon_messaging,
                    StringResolver.getString(context, R.string.userLogEventCategoryMessaging)
                )

            else -> UserLogLineDesc(
                R.drawable.log_icon_system,
                userItem.statusDesc.ifNullOrEmpty(StringResolver.getString(context, R.string.userLogEventCategorySystem))
            )
        }

        // Maps the user log event type code to its description
        private fun describeEvent(userItem: UserLogItem): String = when (userItem.userActivityType) {
            // Codes 6, 7, 14 and 17 insert statusDesc into a formatted string; the others use a
            // fixed string. An unlisted code gives an empty string, so the event text view is
            // hidden by the visibility pass.
            2 -> StringResolver.getString(context, R.string.userLogEventLastLoginDate)
            3 -> StringResolver.getString(context, R.string.userLogEventLastLogoutDate)
            11 -> StringResolver.getString(context, R.string.userLogEventLastDispatcherLoginDate)
            12 -> StringResolver.getString(context, R.string.userLogEventLastDispatcherLogoutDate)
            1 -> StringResolver.getString(context, R.string.userLogEventUserDateCreated)
            8 -> StringResolver.getString(context, R.string.userLogEventUserDisabled)
            9 -> StringResolver.getString(context, R.string.userLogEventUserEnabled)
            4 -> StringResolver.getString(context, R.string.userLogEventPasswordUpdateTime)
            5 -> StringResolver.getString(context, R.string.userLogEventLastVersionUpDateTime)
            6 -> {
                StringResolver.getFormattedString(context, R.string.userLogEventDynamicStatus, userItem.statusDesc)
            }
            10 -> StringResolver.getString(context, R.string.userLogEventAddedAsContact)
            7 -> {
                StringResolver.getFormattedString(context, R.string.userLogEventAvailabilityStatus, userItem.statusDesc)
            }
            13 -> StringResolver.getString(context, R.string.userLogEventUnitIncidents)
            14 -> {
                StringResolver.getFormattedString(context, R.string.userLogEventUnitStatuses, userItem.statusDesc)
            }
            15 -> StringResolver.getString(context, R.string.userLogEventUnitMemberAdded)
            16 -> StringResolver.getString(context, R.string.userLogEventUnitMemberRemoved)
            17 -> {
                StringResolver.getFormattedString(context, R.string.userLogEventUserActivityType, userItem.statusDesc)
            }
            else -> ""
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // The layout choice and the holder choice below use the same codes, so each holder
            // finds its view ids. Unknown codes fall back to the text layout and its holder. The
            // cast requires each layout's root to be a ViewGroup.
            val view = LayoutInflater.from(parent.context).inflate(when(viewType) {
                0 -> R.layout.asset_lookup_log_incident_type
                1 -> R.layout.asset_lookup_log_text_type
                100 -> R.layout.asset_lookup_log_user_type
                else -> R.layout.asset_lookup_log_text_type
            }, parent, false) as ViewGroup

            return when (viewType) {
                0 -> IncidentViewHolder(view)
                1 -> TextViewHolder(view)
                100 -> UserViewHolder(view)
                else -> TextViewHolder(view) // fallback
            }
        }

        // Pairs a category's icon resource with its display title for a user row.
        private data class UserLogLineDesc(val iconResource: Int, val title: String)

        // Holds the row views of the incident layout and the Picasso target of its latest
        // kind-icon request.
        class IncidentViewHolder(root: ViewGroup) : BaseViewHolder(root) {
            private var icon: Drawable? = null
            var iconTarget: Target? = null
            private val avatarView = root.findViewById<ImageView>(R.id.assetLookupLogItemAvatar)
            override val avatar: ImageView
                get() = avatarView

            val titleView = root.findViewById<TextView>(R.id.assetLookupLogIncidentTitle)
            val addressView = root.findViewById<TextView>(R.id.assetLookupLogIncidentAddress)
            val descriptionView = root.findViewById<TextView>(R.id.assetLookupLogIncidentDescription)
            val dateView = root.findViewById<TextView>(R.id.assetLookupLogIncidentDate)
            val timeView = root.findViewById<TextView>(R.id.assetLookupLogIncidentTime)

            override val views = listOf(titleView, addressView, descriptionView, dateView, timeView)

            /**
             * Places the drawable at the start of the title, which is the left in left-to-right
             * layouts. A null value removes the icon.
             */
            fun setIcon(value: Drawable?) {
                this.icon = value
                titleView.setCompoundDrawablesRelative(value, null, null, null)
            }
        }

        class TextViewHolder(root: ViewGroup) : BaseViewHolder(root) {
            private val avatarView = root.findViewById<ImageView>(R.id.assetLookupLogItemAvatar)
            override val avatar: ImageView
                get() = avatarView

            val titleView = root.findViewById<TextView>(R.id.assetLookupLogTextTitle)
            val addressView = root.findViewById<TextView>(R.id.assetLookupLogTextAddress)
            val dateView = root.findViewById<TextView>(R.id.assetLookupLogTextDate)
            val timeView = root.findViewById<TextView>(R.id.assetLookupLogTextTime)

            override val views = listOf(titleView, addressView, dateView, timeView)
        }

        class UserViewHolder(root: ViewGroup) : BaseViewHolder(root) {
            /**
             * A fixed null means user rows never load an avatar.
             */
            override val avatar: ImageView? = null

            val callerView = root.findViewById<TextView>(R.id.assetLookupUserLogCaller)
            val eventTextView = root.findViewById<TextView>(R.id.assetLookupUserLogEventText)
            val dateView = root.findViewById<TextView>(R.id.assetLookupUserLogDate)
            val timeView = root.findViewById<TextView>(R.id.assetLookupUserLogTime)
            val imageView = root.findViewById<ImageView>(R.id.assetLookupUserLogImage)

            /**
             * The image view is left out of this list, so the visibility pass never hides it.
             */
            override val views = listOf(callerView, eventTextView, dateView, timeView)
        }

        // The avatar and the views list are all that onBindViewHolder needs from any holder, for
        // the shared avatar load and the blank-text visibility pass.
        abstract class BaseViewHolder(private val root: ViewGroup) : RecyclerView.ViewHolder(root) {
            abstract val avatar: ImageView?
            abstract val views: List<TextView>
        }
    }
}
