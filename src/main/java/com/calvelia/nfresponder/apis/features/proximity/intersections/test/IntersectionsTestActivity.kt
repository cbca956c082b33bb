/*
 * A debug screen that shows, in one RecyclerView, either computed intersections or raw location
 * fixes taken from IntersectionsViewModel, switched by a radio group. onCreate reads a parcelled
 * UserData from the intent, hands it to the view model, starts a config load that refreshes and
 * then crosses against a location source, and wires observers. Companion handlers copy each
 * view-model list into the activity's own resultsLiveData only while the matching radio button is
 * checked, and that LiveData alone feeds TestListAdapter. Analyser progress toggles the refresh
 * button and busy indicator, and three buttons start refresh, database sharing and fake almanac
 * entries through launchOnMain.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.test

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.PathsAnalyserProgress
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.ui.binding.IntersectionTestItemBinding
import app.ui.binding.IntersectionsItemBinding
import app.ui.binding.IntersectionsTestBinding
import intersections.IntersectionsConfigHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IntersectionsTestActivity : AppCompatActivity() {

    /**
     * Built on first access by calling the factory's create directly; the first access is
     * setUserData in onCreate.
     */
    private val viewModel: IntersectionsViewModel by lazy {
        IntersectionsViewModel.ViewModelFactory(this)
            .create(IntersectionsViewModel::class.java)
    }

    private lateinit var binding: IntersectionsTestBinding

    /**
     * The list currently on screen, mirroring whichever view-model list matches the selected mode.
     */
    private val resultsLiveData = MutableLiveData<List<IntersectionsViewModel.ListData>>()

    companion object {

        // Ignores null emissions and updates only in intersections mode, so a new intersections
        // list arriving while locations are shown does not replace them.
        private fun onIntersectionsChanged(activity: IntersectionsTestActivity, list: List<IntersectionsViewModel.ListData.IntersectionItem>?) {
            if (list == null) return
            if (activity.binding.intersectionsTestMode.checkedRadioButtonId == R.id.intersectionsTestRBIntersections) {
                activity.resultsLiveData.value = list
            }
        }

        // Mirror of onIntersectionsChanged for the locations mode; the same null and mode checks
        // apply.
        private fun onLocationsChanged(activity: IntersectionsTestActivity, list: List<IntersectionsViewModel.ListData.LocationItem>?) {
            if (list == null) return
            if (activity.binding.intersectionsTestMode.checkedRadioButtonId == R.id.intersectionsTestRBDisplayLocations) {
                activity.resultsLiveData.value = list
            }
        }

        // Example: IN_PROGRESS shows the busy view and disables refresh; any other progress value
        // hides it and re-enables the button, so refresh cannot be started twice.
        private fun onProgressChanged(activity: IntersectionsTestActivity, it: PathsAnalyserProgress) {
            val loading = it == PathsAnalyserProgress.IN_PROGRESS
            activity.binding.intersectionsTestRefreshBusy.visibility = if (loading) View.VISIBLE else View.GONE
            activity.binding.intersectionsTestRefresh.isEnabled = !loading
        }


        // The clicked view is unused; refresh is called from a coroutine started by launchOnMain.
        private fun onRefreshClicked(activity: IntersectionsTestActivity, it: View?) {
            launchOnMain {
                activity.run {
                    viewModel.refresh()
                }
            }
        }

        // The button is disabled and tilted 30 degrees while sharing; both restore steps sit
        // inside the userData block, after shareDBase returns.
        private fun onSendClicked(
            userData: UserData?,
            activity: IntersectionsTestActivity,
            it: View?
        ) {
            it?.isEnabled = false
            it?.rotationX = 30f
            launchOnMain {
                userData?.run {
                    activity.viewModel.shareDBase(activity, this)
                    it?.rotationX = 0f
                    it?.isEnabled = true
                }
            }
        }

        private fun submitToAdapter(
            adapter: TestListAdapter,
            list: List<IntersectionsViewModel.ListData>?
        ) {
            if (list == null) return
            adapter.submitList(list)
        }

        // Copies the cached view-model list in at once instead of waiting for the next emission; a
        // null cache becomes an empty list, so the other mode's items are cleared. Any other
        // checked id leaves the list unchanged.
        private fun onModeChanged(
            activity: IntersectionsTestActivity,
            it: RadioGroup?,
            checkId: Int,
        ) {
            if (checkId == R.id.intersectionsTestRBIntersections) activity.run {
                resultsLiveData.value =
                    viewModel.resultsLiveData.value ?: emptyList()

            }
            else if (checkId == R.id.intersectionsTestRBDisplayLocations) activity.run {
                resultsLiveData.value = viewModel.locationItems.value ?: emptyList()
            }

        }

        // The button stays disabled until addFakeAlmanacEntries returns.
        private fun onFetchClicked(activity: IntersectionsTestActivity, it: View?) {
            it?.isEnabled = false
            launchOnMain {
                activity.run {
                    viewModel.addFakeAlmanacEntries()
                    it?.isEnabled = true
                }
            }
        }
    }


    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(Applanga.v(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = IntersectionsTestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // May be null when the intent carries no "UserData" extra; it is passed on as is.
        val userData = intent?.getParcelableExtra<UserData>("UserData")
        viewModel.setUserData(
            userData
        )

        launchOnMain {
            loadConfig()
        }

        val adapter = TestListAdapter()

        binding.intersectionsTestListContainer.adapter = adapter
        // The adapter sees only this activity-level list, never the view-model lists directly.
        resultsLiveData.observe(this) {
            submitToAdapter(adapter, it)
        }
        binding.intersectionsTestMode.setOnCheckedChangeListener { it, checkedId ->
            onModeChanged(this, it, checkedId)
        }

        viewModel.resultsLiveData.observe(this) {
            onIntersectionsChanged(this, it)
        }
        viewModel.locationItems.observe(this) {
            onLocationsChanged(this, it)
        }
        viewModel.intersections.getProgress().observe(this) {
            onProgressChanged(this, it)
        }

        binding.intersectionsTestRefresh.setOnClickListener {
            onRefreshClicked(this, it)
        }

        binding.intersectionsTestShareDatabase.setOnClickListener {
            onSendClicked(userData, this, it)
        }

        binding.intersectionsTestFakeAlmanacButton.setOnClickListener {
            onFetchClicked(this, it)
        }

    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    // Falls back to the default locations file when no URL is configured.
    private suspend fun loadConfig() {
        // refresh finishes before the config URL is read and before refreshAndCross is called.
        viewModel.refresh()
        val locationStorageUrl =
            IntersectionsConfigHolder.config.locationRepositoryUrl
                ?: "https://storage.example/19/Locations.json"

        viewModel.refreshAndCross(locationStorageUrl)
    }

    /**
     * Two view types, one per ListData subtype; the full data set is replaced on every submit.
     */
    private class TestListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Replaced as a whole array on each submitList, never edited in place.
         */
        private var items = emptyArray<IntersectionsViewModel.ListData>()


        fun getItem(it: Int): IntersectionsViewModel.ListData {
            return items[it]
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The view type is the layout resource id itself, so onCreateViewHolder can inflate
         * viewType directly.
         */
        override fun getItemViewType(position: Int): Int {
            return getItem(position).run {
                when (this) {
                    is IntersectionsViewModel.ListData.IntersectionItem -> R.layout.intersections_item_layout
                    is IntersectionsViewModel.ListData.LocationItem -> R.layout.intersections_last_location_item_layout
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                R.layout.intersections_item_layout -> {
                    val view = inflater.inflate(viewType, parent, false)
                    IntersectionItemViewHolder(view)
                }
                R.layout.intersections_last_location_item_layout -> {
                    val view = inflater.inflate(viewType, parent, false)
                    LocationItemViewHolder(view)
                }
                else -> {
                    // getItemViewType returns only the two ids above, so this branch is reached
                    // only for an unknown type.
                    throw RuntimeException("WTF")
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val item = getItem(position)

            // Takes epoch milliseconds; example: 14:05 on 3 March formats as "03.03 14:05", with
            // no year.
            fun Long.formatTime(): String {
                return SimpleDateFormat("dd.MM HH:mm", Locale.ENGLISH)
                    .format(Date(this))
            }

            // The cast is safe only because the holder class was chosen from this same item's
            // subtype in getItemViewType.
            if (holder is IntersectionItemViewHolder) {
                item as IntersectionsViewModel.ListData.IntersectionItem
                holder.addressView.text = item.address
                // Start and inclusive end are shown on two lines.
                holder.datesView.text = item.timeRange.start.formatTime() +
                        "\n" + item.timeRange.endInclusive.formatTime()
            } else if (holder is LocationItemViewHolder) {
                item as IntersectionsViewModel.ListData.LocationItem
                // Coordinates are joined with a comma and no space, using the default Double text
                // form.
                holder.addressView.text =
                    "${item.latitude},${item.longitude}"
                holder.dateView.text = item.time.formatTime()
                // Maps the provider string to an icon; any provider other than "gps", "fused" or
                // "network", including an empty one, gets the texture icon.
                holder.sourceIconView.setImageResource(
                    when (item.provider) {
                        "gps" -> {
                            R.drawable.ic_baseline_gps_fixed_24
                        }
                        "fused" -> {
                            R.drawable.ic_baseline_link_24
                        }
                        "network" -> {
                            R.drawable.ic_wifi_black_24dp
                        }
                        else -> {
                            R.drawable.ic_texture_black_24dp
                        }
                    }
                )

            }

        }


        /**
         * Each field binds the intersections item layout and takes one child view from it.
         */
        class IntersectionItemViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val datesView = IntersectionsItemBinding.bind(view).dates
            val addressView = IntersectionsItemBinding.bind(view).address
        }

        /**
         * Same pattern for the location layout: date, provider icon and coordinate text.
         */
        class LocationItemViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val dateView = IntersectionTestItemBinding.bind(view).date
            val sourceIconView = IntersectionTestItemBinding.bind(view).sourceType
            val addressView = IntersectionTestItemBinding.bind(view).address
        }


        /**
         * Converts to an array and notifies a full data change, so there is no per-item diffing or
         * animation.
         */
        fun submitList(list: List<IntersectionsViewModel.ListData>) {
            launchOnMain {
                items = list.toTypedArray()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Carries the user's server prefix, name, organisation id and token from the starting intent
     * to the view model and the share action.
     */
    data class UserData(
        val serverPrefix: String,
        val userName: String,
        val orgId: Long,
        val token: String
    ) : Parcelable {

        // Missing strings are read back as empty ones.
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readString() ?: ""
        )

        /**
         * The write order of string, string, long, string must match the read order in the Parcel
         * constructor, or fields shift on read-back.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(serverPrefix)
            parcel.writeString(userName)
            parcel.writeLong(orgId)
            parcel.writeString(token)
        }

        /**
         * No file descriptors are written, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so Android's Parcelable machinery finds it as the class's static CREATOR
         * field.
         */
        companion object CREATOR : Parcelable.Creator<UserData> {
            override fun createFromParcel(parcel: Parcel): UserData {
                return UserData(parcel)
            }

            override fun newArray(size: Int): Array<UserData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
