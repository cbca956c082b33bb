/*
 * Drives a slide-in navigation panel for a dynamic form: it lists each visible record that has a
 * section header, and tapping an entry scrolls the main records list to that record.
 * indexedRecords is the list shared with NavigationAdapter, so refresh rebuilds it in place
 * through buildNavigationItems and then notifies the adapter. The expanded flag tracks the panel;
 * the open and close views, and a non-empty record from the view model's lansaVex while open, all
 * go through toggleNavigator, which flips it. Go-to-top and go-to-bottom links scroll the same
 * records list to its ends.
 */
package dynamicform

import android.content.Context
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.DynamicFormViewModel
import util2.StringResolver

class DynamicFormNavigator(
    private val context: Context,
    private val view: View,
    viewModel: DynamicFormViewModel,
    viewLifecycleOwner: LifecycleOwner,
    private val rulesHelper: FieldVisibilityManager
) {

    /**
     * The adapter holds this same list object, so entries added or cleared here appear once the
     * adapter is notified.
     */
    private val indexedRecords = arrayListOf<IndexedFieldRecord>()
    private val adapter = NavigationAdapter(indexedRecords)
    /**
     * toggleNavigator reads this to choose the new visibility and only then inverts it.
     */
    private var expanded = false

    init {
        view.findViewById<CardView>(R.id.formNavigationCardView)
            ?.setBackgroundResource(R.drawable.form_navigation_view_shape)
        // Items are built before the adapter is attached, so its first layout already has them.
        buildNavigationItems()
        view.findViewById<RecyclerView>(R.id.dynamicNavigationRecyclerView)
            .also { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                // Tells RecyclerView that item changes do not alter its own size.
                recyclerView.setHasFixedSize(true)
                recyclerView.adapter = adapter

            }

        view.findViewById<TextView?>(R.id.topTextView)?.apply {
            text = StringResolver.resolve(this.context, R.string.goToTop)
            setOnClickListener {
                view.findViewById<RecyclerView>(R.id.dynamicRecordsRecyclerView).smoothScrollToPosition(0)
            }
        }

        view.findViewById<TextView?>(R.id.bottomTextView)?.apply {
            text = StringResolver.resolve(this.context, R.string.goToBottom)
            setOnClickListener {
                // Skipped for an empty form; otherwise the last position is size - 1, e.g. 10
                // visible records scroll to position 9.
                if (rulesHelper.visibleRecords.isNotEmpty()) {
                    view.findViewById<RecyclerView>(R.id.dynamicRecordsRecyclerView)
                        .smoothScrollToPosition(rulesHelper.visibleRecords.size - 1)
                }
            }
        }
        view.findViewById<FrameLayout?>(R.id.formNavigatorOpenView)?.setOnClickListener { expandNavigator() }
        view.findViewById<FrameLayout?>(R.id.formNavigatorCloseView)?.setOnClickListener { collapseNavigator() }
        // Collapses only while open, since toggling a closed panel would open it instead.
        viewModel.lansaVex.observe(viewLifecycleOwner) { fieldRecord ->
            if (!FieldRecord.isEmptyRecord(fieldRecord) && expanded) {
                collapseNavigator()
            }
        }
    }

    private fun toggleNavigator() {
        if (!expanded) {
            // The soft keyboard is hidden only on the opening toggle.
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // The transition has to begin before the visibility change below so that change is
        // captured and animated; it slides in from the end edge over 600 ms and targets only the
        // card container.
        TransitionManager.beginDelayedTransition(
            (view as ViewGroup),
            Slide(Gravity.END)
                .also { transition ->
                    transition.duration = 600
                    transition.addTarget(R.id.formNavigationCardContainer)
                }
        )
        // Chosen from the old value of expanded, which is inverted only afterwards: open becomes
        // INVISIBLE, closed becomes VISIBLE.
        view.findViewById<FrameLayout>(R.id.formNavigationCardContainer).visibility =
            if (expanded) View.INVISIBLE
            else View.VISIBLE
        // Raises the container above its siblings so the panel draws on top.
        view.findViewById<FrameLayout>(R.id.formNavigationCardContainer).bringToFront()
        expanded = !expanded
    }

    /**
     * Both this and expandNavigator just toggle, so each flips the panel whatever its state; they
     * differ only in the arrow's end angle, 0 here and 180 there.
     */
    private fun collapseNavigator(): Boolean {
        toggleNavigator()
        view.findViewById<ImageView>(R.id.formNavigatorCloseImageView).animate()
            .setDuration(600)
            .rotation(0f)
        return false
    }

    private fun expandNavigator(): Boolean {
        toggleNavigator()
        view.findViewById<ImageView>(R.id.formNavigatorCloseImageView).animate()
            .setDuration(600)
            .rotation(180f)
        return false
    }

    /**
     * Keeps each record's index within visibleRecords, not within the header list: headers at
     * positions 0 and 4 give entries (r0, 0) and (r4, 4), and tapping the second scrolls to 4.
     * With no headers the list container is hidden.
     */
    private fun buildNavigationItems() {
        rulesHelper.visibleRecords.forEachIndexed { index, fieldRecord ->
            if (!fieldRecord.sectionHeader.isNullOrEmpty()) {
                indexedRecords += IndexedFieldRecord(
                    fieldRecord = fieldRecord,
                    index = index,
                )
            }
        }
        view.findViewById<FrameLayout>(R.id.dynamicNavigationListContainer).isVisible = indexedRecords.isNotEmpty()
    }

    /**
     * The position comes from visibleRecords and is used directly as a position in the records
     * list.
     */
    fun scrollToRecord(position: Int) {
        view.findViewById<RecyclerView>(R.id.dynamicRecordsRecyclerView).smoothScrollToPosition(position)
    }

    data class IndexedFieldRecord(
        val fieldRecord: FieldRecord,
        val index: Int
    )

    inner class NavigationAdapter(
        private val items: List<IndexedFieldRecord>
    ) : RecyclerView.Adapter<NavigationViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationViewHolder {
            return NavigationViewHolder(
                LayoutInflater.from(context).inflate(R.layout.form_navigation_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: NavigationViewHolder, position: Int) {
            // Shows the record's title, although entries were chosen by a non-empty sectionHeader.
            holder.view.findViewById<TextView>(R.id.sectionHeaderTextView).text =
                items[position].fieldRecord.title
            // The listener keeps the position of this bind and reads the entry when clicked.
            holder.view.setOnClickListener { scrollToRecord(items[position].index) }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    inner class NavigationViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * The shared list is cleared and rebuilt before notifying, so the adapter redraws from the new
     * entries.
     */
    fun refresh() {
        indexedRecords.clear()
        buildNavigationItems()
        adapter.notifyDataSetChanged()
    }

    fun getContext(): Context {
        return context
    }
}
