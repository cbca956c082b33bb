/*
 * Shows a searchable list of incident types that a view model shared with the parent fragment
 * supplies, and records the chosen type in that view model. After a 500 ms delay, onViewCreated
 * starts observing fetchIncidentTypes. A SUCCESS result fills allIncidentTypes and
 * filteredIncidentTypes and fades the list in, while an ERROR result posts an alert. Typing in the
 * search field runs the adapter's filter, which rebuilds filteredIncidentTypes from
 * allIncidentTypes. A tap either selects the type at once or first posts a warning whose yes
 * action selects it. The expanded flag on each MissionKind marks the selection, and the adapter
 * reads it to highlight that row.
 */
package com.calvelia.nfresponder.apis.features.reporter.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.viewModels

import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.presentation.ReporterViewModel
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.resource.Resource

import app.ui.binding.IncidentTypeBinding2
import camera.clearCache
import app.dimens.ActivityHelper
import app.incident.MissionKind
import app.incident.ReporterAlert
import util2.StringResolver

/**
 * Lets the user pick an incident type from a searchable list.
 */
class ReporterTypeFragment : CustomArgsFragment() {

    companion object {}

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds the complete list from the latest SUCCESS result, and the search filter always matches
     * against this list.
     */
    private val allIncidentTypes = mutableListOf<MissionKind>()

    /**
     * Holds the rows currently shown, so adapter positions and click positions index this list
     * rather than allIncidentTypes.
     */
    private val filteredIncidentTypes = mutableListOf<MissionKind>()

    /**
     * Set in onCreateView, and requireBinding throws if it is read while still null.
     */
    private var binding: IncidentTypeBinding2? = null

    /**
     * Because the parent fragment owns this view model, the parent and its other children share
     * the selected type and the alerts.
     */
    private val viewModel: ReporterViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    private val adapter = IncidentTypeAdapter()

    private fun goBack() {
        ActivityHelper.hideKeyboard(requireActivity())
        parentFragmentManager.popBackStack()
    }

    /**
     * Hides the spinner and fades the list container from 0 to 1 over 1000 ms while the progress
     * container fades out. Setting that container to GONE only in onAnimationEnd keeps it in place
     * until the fade finishes, and setListener(null) clears any listener left on the container's
     * animator.
     */
    private fun animateResultsIn() {
        val progress = requireBinding().incidentTypeProgress
        val container = requireBinding().incidentTypeContainer
        progress.visibility = View.INVISIBLE

        container.apply {
            alpha = 0f
            visibility = View.VISIBLE

            animate()
                .alpha(1f)
                .setDuration(1000L)
                .setListener(null)
        }

        requireBinding().progressContainer.animate()
            .alpha(0f)
            .setDuration(1000L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    requireBinding().progressContainer.visibility = View.GONE
                }
            })
    }

    private fun requireBinding() = binding!!

    private fun onBackClicked(view: View) = goBack()

    /**
     * Because the position indexes the filtered list, position 0 after a search is the first
     * match, not the first type overall.
     */
    private fun onItemClicked(position: Int) = confirmIncidentType(filteredIncidentTypes[position])

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {

        // The && short-circuits, so the keyboard is hidden and true returned only for
        // IME_ACTION_DONE; other actions return false and keep their default handling.
        return (actionId == EditorInfo.IME_ACTION_DONE && true.also {
            ActivityHelper.hideKeyboard(requireActivity())
        })
    }

    /**
     * Leaves exactly one type expanded: it clears the flag in the view model's loaded data, sets
     * it on the chosen type, and clears it on every other entry of allIncidentTypes by id. It then
     * redraws the rows and stores the choice.
     */
    private fun selectIncidentType(incidentType: MissionKind) {
        requireContext().clearCache()
        viewModel.fetchIncidentTypes().value?.data?.firstOrNull { it.expanded }?.expanded = false
        incidentType.expanded = true
        for (type in allIncidentTypes) {
            if (incidentType.id != type.id) {
                type.expanded = false
            }
        }
        adapter.notifyDataSetChanged()
        viewModel.setIncidentType(incidentType)
        ActivityHelper.hideKeyboard(requireActivity())
    }

    private fun confirmIncidentType(incidentType: MissionKind) {
        // Selects immediately when no type is stored yet, when the same id is picked again, or
        // when hasRequiredField is false; otherwise the switch waits on a warning alert.
        if (viewModel.getIncidentTypes().value == null || incidentType.id == viewModel.getIncidentTypes()
                .value?.id || !viewModel.hasRequiredField()) {
            return selectIncidentType(incidentType)
        }
        viewModel.postReporterError(
            ReporterAlert(
                title = R.string.changeIncidentTypeWarningTitle,
                body = R.string.changeIncidentTypeWarningBody,
                yes = R.string.ChangeType,
                no = R.string.backToReport,
                icon = R.drawable.ic_general_warning,
                yesAction = { confirmChange(incidentType) },
                noAction = { dismissChangeWarning() },
            )
        )
    }

    private fun observeIncidentTypes() {
        // The call arrives from a delayed post, so the fragment may be detached or its view gone
        // by then; viewLifecycleOwner would throw without a view.
        if (!isAdded || view == null) return
        viewModel.fetchIncidentTypes().observe(viewLifecycleOwner) {
            handleIncidentTypes(it)
        }
    }

    private fun handleIncidentTypes(resource: Resource<List<MissionKind>>) {
        when (resource.status) {
            Resource.Status.SUCCESS -> {
                // The search field appears only for more than 15 types: 16 shows it, 15 hides it.
                requireBinding().incidentTypeEditText.visibility =
                    if (resource.data!!.size > 15) View.VISIBLE else View.GONE
                allIncidentTypes.clear()
                allIncidentTypes.addAll(resource.data!!)
                // Resetting to the whole list drops any typed query until the text changes again.
                filteredIncidentTypes.clear()
                filteredIncidentTypes.addAll(allIncidentTypes)
                adapter.notifyDataSetChanged()
                animateResultsIn()
            }

            Resource.Status.ERROR -> {
                // Only the spinner is hidden; the list container stays invisible.
                requireBinding().progressContainer.visibility = View.INVISIBLE
                viewModel.postReporterError(
                    ReporterAlert(
                        title = R.string.connectivityErrorTitle,
                        body = R.string.connectivityErrorBody,
                        yes = R.string.ok,
                        no = R.string.cancel,
                        icon = R.drawable.ic_connectivity_error,
                        hasNoButton = false,
                        hasCloseButton = true,
                    )
                )
            }

            else -> {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        // Inflated unattached, since the fragment manager adds the returned root itself.
        binding = IncidentTypeBinding2.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireBinding().closeViewGroup.setOnClickListener(this::onBackClicked)
        requireBinding().selectIncidentTypeTextView.text = StringResolver.resolve(this, R.string.selectIncidentType)
        requireBinding().incidentTypeEditText.hint = StringResolver.resolve(this, R.string.search)
        requireBinding().incidentTypeListView.apply {
            adapter = this@ReporterTypeFragment.adapter
            setOnItemClickListener { _, _, position, _ ->
                onItemClicked(position)
            }
        }
        adapter.notifyDataSetChanged()

        // The lists are fragment fields, so they can still be filled when only the view is
        // recreated; on a fresh instance they are empty here because data arrives after the delay.
        val incidentType = filteredIncidentTypes.firstOrNull { type -> type.expanded }
        if (incidentType != null) {
            requireBinding().incidentTypeListView.smoothScrollToPosition(
                filteredIncidentTypes.indexOf(incidentType)
            )
        }
        // Cleared before the watcher is added, so this reset does not start a filter pass.
        requireBinding().incidentTypeEditText.setText("")
        requireBinding().incidentTypeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Every edit starts a filter pass, and a newer query replaces the pending older
                // one.
                s?.let {
                    (adapter as Filterable).filter.filter(it.toString())
                }
            }
        })
        requireBinding().incidentTypeEditText.setOnEditorActionListener(this::onEditorAction)
        // Observation starts 500 ms after the view is created, through the main-looper handler.
        handler.postDelayed({ observeIncidentTypes() }, 500L)
    }

    private fun confirmChange(incidentType: MissionKind) {
        selectIncidentType(incidentType)
    }

    private fun dismissChangeWarning() {
        // Declining the type change pops this fragment, returning to the report.
        parentFragmentManager.popBackStack()
    }

    /**
     * Incident type list adapter.
     */
    private inner class IncidentTypeAdapter : BaseAdapter(), Filterable {
        override fun getCount(): Int {
            return filteredIncidentTypes.size
        }

        override fun getItem(position: Int): MissionKind {
            return filteredIncidentTypes[position]
        }

        override fun getItemId(position: Int): Long {
            // Returns -1 for a position past the end of the filtered list instead of throwing.
            return if (position < filteredIncidentTypes.size) filteredIncidentTypes[position].id else -1
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val incidentType = filteredIncidentTypes[position]
            // Rows are recycled, so every attribute below is set on each call; otherwise a reused
            // row would keep the previous type's highlight, icons and text.
            val view = convertView ?: LayoutInflater.from(requireContext())
                .inflate(R.layout.incident_type_fragment_item, null)
            val color = if (incidentType.expanded)
                R.color.selectedItemBackground else R.color.white
            view.setBackgroundColor(resources.getColor(color, null))

            val visibility = if (incidentType.expanded)
                View.VISIBLE else View.INVISIBLE
            val selectedImageView: ImageView = view.findViewById(R.id.incidentTypeSelectedImageView)
            selectedImageView.visibility = visibility

            val formImageView: ImageView = view.findViewById(R.id.incidentFormImageView)
            formImageView.visibility = if (incidentType.hasForm) View.VISIBLE else View.INVISIBLE

            val iconTextView: TextView = view.findViewById(R.id.incidentTypeTextView)
            iconTextView.text = incidentType.name

            val iconImageView: ImageView = view.findViewById(R.id.incidentTypeImageView)
            val iconUrl = incidentType.iconUrl
            // A null or empty URL shows the local fallback icon. Otherwise Glide loads the image
            // into the row, with a ring placeholder and no crossfade.
            if (TextUtils.isEmpty(iconUrl)) {
                iconImageView.setImageResource(R.drawable.empty_incident_type_icon)
            } else {
                Glide.with(requireContext())
                    .load(iconUrl)
                    .placeholder(R.drawable.ring_progress)
                    .dontAnimate()
                    .into(iconImageView)
            }

            return view
        }

        // One filter for the adapter, so a newer query cancels the pending older one.
        private val incidentTypeFilter by lazy { IncidentTypeFilter() }

        override fun getFilter(): Filter {
            return incidentTypeFilter
        }

        /**
         * Incident type list filter.
         */
        private inner class IncidentTypeFilter : Filter() {
            /**
             * Filter runs this off the main thread. Matching is a case-insensitive substring test,
             * so "fire" matches "Brush Fire". An empty query matches every type because
             * indexOf("") is 0, while a null query yields an empty list.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val value = ArrayList<MissionKind>()
                if (constraint != null) {
                    val constraintString = constraint.toString()
                    for (type in allIncidentTypes) {
                        if (type.name.indexOf(constraintString, 0, true) != -1) {
                            value.add(type)
                        }
                    }
                }
                results.values = value
                results.count = value.size

                // The shown list is replaced in publishResults on the main thread, not here.
                return results
            }

            /**
             * Called on the main thread, where replacing filteredIncidentTypes in place and
             * notifying keep the ListView consistent with getCount.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null) {
                    filteredIncidentTypes.clear()
                    filteredIncidentTypes.addAll(results.values as List<MissionKind>)
                    notifyDataSetChanged()
                }
            }
        }
    }
}
