/*
 * Shows a list of units that the user can filter and pick from. Text typed in the search box goes
 * to the view model's filter. Each list the model emits goes to the adapter, which diffs it by
 * unit id and shows each unit's availability, name and capacity. A separate stream from populate
 * shows or hides the progress indicator. Tapping a row stacks a UnitInlayFragment for that unit
 * over the list.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitEntry
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import androidx.core.content.res.ResourcesCompat
import util2.StringResolver
import app.ui.binding.UnitPickerBinding
import widgets.afterTextChanged

/**
 * Un fragment qui affiche une liste d'unités et qui permet de filtrer cette liste.
 */
class UnitPickerFragment :
    CustomArgsFragment() {

    /**
     * Set only while the view exists and cleared in onDestroyView, so the fragment does not hold
     * on to a destroyed view.
     */
    private var _binding: UnitPickerBinding? = null
    /**
     * Throws if read before onCreateView assigns the binding or after onDestroyView clears it, so
     * only view callbacks may use it.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(R.layout.unit_list_layout, container, false)
        _binding = UnitPickerBinding.bind(root)
        val searchBox = root.findViewById<EditText>(R.id.unitPickerSearchBox)
        searchBox.hint = StringResolver.getString(this@UnitPickerFragment, R.string.searchUnitHint)

        // remplir le contenu dans l'instance appropriée de l'adaptateur
        val adapter =
            Adapter(resources,
                onClick = ::onUnitSelected)
        // associer le contenu au filtre
        binding.searchBox?.afterTextChanged {
            // Null text is sent as an empty string, so the filter always receives a String.
            viewModel.filter(it ?: "")
        }

        val ctx = requireContext()
        val pickerList = binding.pickerList
        pickerList.adapter = adapter
        // Rows are laid out in a vertical list.
        pickerList.layoutManager = LinearLayoutManager(ctx)

        // définir une méthode mise à jour qui sera appelée quand la vue du model est changée
        viewModel.start(this@UnitPickerFragment).observe(viewLifecycleOwner) {

            // submitList compares the new list with the current one using UnitDiffer, so only rows
            // that were added, moved or changed are rebound.
            adapter.submitList(it)
        }
        // afficher l'indicateur d'activité pendant le remplissage
        viewModel.populate(ctx)
            .observe(viewLifecycleOwner) { on ->
                binding.busyProgress.visibility = if (on) View.VISIBLE else View.GONE
            }

        return root
    }

    // Une méthode appelée après sélection de la ligne.
    private fun onUnitSelected(item: UnitEntry) {
        // init un fragment contenu dans cet accueil
        val f = UnitInlayFragment.create(item)
        // The inlay is added over the list instead of replacing it, and the back stack entry lets
        // Back remove it and show the list again.
        childFragmentManager.beginTransaction()
            .add(R.id.unitPickerRoot, f, "UnitInlay")
            .addToBackStack("UnitInlay").commit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so that the view is fully torn down before the reference is dropped.
        _binding = null
    }

    /**
     * Lazy, so the provider is first queried from onCreateView when the fragment is attached;
     * ViewModelFactory builds the model through its no-argument constructor.
     */
    private val viewModel: UnitModel by lazy {
        ViewModelProvider(this, ViewModelFactory()).get(UnitModel::class.java)
    }

    // l'adapter qui remplira la liste
    class Adapter(
        val resources: Resources,
        val onClick: (UnitEntry) -> Unit,
    ) :
        ListAdapter<UnitEntry, UnitViewHolder>(UnitDiffer()) {
        override fun onBindViewHolder(
            holder: UnitViewHolder,
            position: Int,
        ) {
            val item = getItem(position)
            // A green check icon shows when the unit is not full, otherwise a no-entry icon.
            holder.availIcon.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    if (!item.isFull) R.drawable.ic_unit_ok else R.drawable.ic_no_enter,
                    null
                )
            )
            val labels = holder.name.context
            // The range is joined with "-": with 3 active users, min 2 and max 5, the template
            // receives 3 and "2-5".
            val capacity = buildString {
                append(StringResolver.withArgs(labels,
                    R.string.unitPickerNofN,
                    item.activeUsersCount,
                    buildString {
                        append(listOf(item.overallMinCapacity, item.overallMaxCapacity)
                            .joinToString("-"))
                    })
                )
            }
            holder.cap.text = capacity

            holder.name.text = item.name

            // Loads the icon from its URL asynchronously into the row's image view.
            Picasso
                .get()
                .load(item.iconUrl)
                .into(holder.icon)
            // The listener is set again on each bind, so a recycled row reports its current item.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): UnitViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.unit_picker_list_item, parent, false)
            return UnitViewHolder(view)
        }

        class UnitDiffer : DiffUtil.ItemCallback<UnitEntry>() {
            override fun areItemsTheSame(
                oldItem: UnitEntry,
                newItem: UnitEntry,
            ): Boolean {
                // A unit is matched across lists by its id alone.
                return oldItem.unitId == newItem.unitId
            }

            override fun areContentsTheSame(
                oldItem: UnitEntry,
                newItem: UnitEntry,
            ): Boolean {
                // Compares every field the row displays, so a change to any of them rebinds the
                // row.
                return oldItem.unitId == newItem.unitId &&
                    oldItem.name == newItem.name &&
                    oldItem.isFull == newItem.isFull &&
                    oldItem.activeUsersCount == newItem.activeUsersCount &&
                    oldItem.overallMinCapacity == newItem.overallMinCapacity &&
                    oldItem.overallMaxCapacity == newItem.overallMaxCapacity &&
                    oldItem.iconUrl == newItem.iconUrl
            }
        }
    }

    /**
     * The view holder class.
     * @param view The view in to which to bind [UnitEntry]
     */
    class UnitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are looked up once per holder, not on each bind.
         */
        val icon: ImageView = itemView.findViewById(R.id.unitPickerLineIcon)
        val name: TextView = itemView.findViewById(R.id.unitPickerLineName)
        val cap: TextView = itemView.findViewById(R.id.unitPickerLineCapacity)
        val availIcon: ImageView =
            itemView.findViewById(R.id.unitPickerLineAvailabilityIcon)
    }

}
