/*
 * Shows the entities related to one looked-up asset as a list grouped by entity type, with each
 * group being a header row followed by data rows. When the view is created, the fragment reads the
 * lookup item from its arguments or saved state and asks the view model shared with the parent
 * fragment for that asset's details. It observes the result for the view's lifetime. Each non-null
 * result is flattened into header and data cells and handed to a new adapter, or a placeholder
 * text is shown when no cells result. The adapter uses each cell's layout resource as its view
 * type and binds each row according to its kind.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetEntity
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetEntityType
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.presentation.AssetsViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import util2.StringResolver
import androidx.core.text.HtmlCompat
import java.util.regex.Pattern
import kotlin.properties.Delegates

/**
 * The view model is scoped to the parent fragment, so this fragment must be hosted as a child
 * fragment; otherwise requireParentFragment throws when the view model is first used.
 */
class AssetLookupRelationsFragment : CustomArgsFragment(), AssetLookupArguments {

    // The view model is shared with the parent fragment
    private val viewModel by viewModels<AssetsViewModel>(ownerProducer = {requireParentFragment()})

    /**
     * Cells of the flattened list; kind decides which layout is inflated and which holder binds
     * the row.
     */
    sealed class RelationCell(val kind: Type) {
        // Each kind carries its layout resource, and that resource id also serves as the
        // RecyclerView view type.
        enum class Type(private val layoutRes: Int) {
            Header(R.layout.asset_lookup_relations_header),
            Data(R.layout.asset_lookup_relations_data);

            fun getLayoutRes() = this.layoutRes

            companion object TypeLookup {
                /**
                 * Reverse lookup from a view type back to a kind; returns null for an id that
                 * matches neither kind.
                 */
                fun fromLayoutRes(value: Int) = values().firstOrNull{ it.getLayoutRes() == value }
            }
        }

        data class RelationHeader(val assetType: AssetEntityType, val iconUrl: String?) : RelationCell(Type.Header)
        // name is the visible text of the row, while value, when present, becomes the target of a
        // link on that text.
        data class RelationData(val assetType: AssetEntityType, val name: String?, val value: String?) : RelationCell(Type.Data)
    }

    private class RelationAdapter(private val context: Context, data: List<RelationCell>)
        : RecyclerView.Adapter<RelationAdapter.RelationViewHolder>() {

        sealed class RelationViewHolder(val rootView: View)
            : RecyclerView.ViewHolder(rootView) {
            abstract fun bind(cellData: RelationCell)
        }

        /**
         * Fallback holder for view types that map to no kind; it binds nothing.
         */
        class EmptyViewHolder(rootView: View) : RelationViewHolder(rootView) {
            override fun bind(cellData: RelationCell) {
            }
        }

        class HeaderViewHolder(rootView: View) : RelationViewHolder(rootView) {
            override fun bind(cellData: RelationCell) {
                // The cast holds because the view type and the cell passed here come from the same
                // list position; a mismatched cell would throw ClassCastException.
                val headerCell = cellData as RelationCell.RelationHeader

                rootView.findViewById<TextView>(R.id.assetLookupRelationHeaderTextView)
                    .let {
                        it.text = StringResolver.getString(rootView.context, headerCell.assetType.stringRes)
                    }

                // A null or blank URL skips the image load and clears the image view.
                val iconView = rootView.findViewById<ImageView>(R.id.assetLookupRelationHeaderImageView)
                headerCell.iconUrl
                        .takeUnless { it.isNullOrBlank() }
                        ?.let {
                            Glide.with(rootView.context)
                                .load(headerCell.iconUrl)
                                .into(iconView)
                        }
                        ?: run {
                            // Holders are recycled, so clearing cancels any pending load and
                            // removes an icon left from an earlier header that this holder bound.
                            Glide.with(rootView.context).clear(iconView)
                            iconView.setImageDrawable(null)
                        }
            }
        }

        class DataViewHolder(rootView: View) : RelationViewHolder(rootView) {
            override fun bind(cellData: RelationCell) {
                val relationCell = cellData as RelationCell.RelationData
                val textField = rootView.findViewById<TextView>(R.id.assetLookupRelationLineData)

                // The name is set first; the branches below only attach a link, so the visible
                // text stays the name.
                textField.text = relationCell.name
                when(relationCell.assetType) {
                    AssetEntityType.Address -> {
                        relationCell.value?.let {
                            // The pattern .* matches the shown text, the match filter accepts
                            // every match, and the transform filter returns the cell value with an
                            // empty scheme, so tapping the name opens the value rather than the
                            // name.
                            Linkify.addLinks(
                                textField,
                                Pattern.compile(".*"),
                                "",
                                { charSequence, start, end -> true },
                                { matcher, replasement -> it }
                            )
                        }
                    }
                    AssetEntityType.Report -> {
                        relationCell.value?.let {
                            Linkify.addLinks(
                                textField,
                                Pattern.compile(".*"),
                                "",
                                { charSequence, start, end -> true },
                                { matcher, replasement -> it }
                            )
                        }
                    }
                    AssetEntityType.Email -> {
                            relationCell.value?.let {
                                textField.movementMethod = LinkMovementMethod.getInstance()
                                // Builds an anchor whose text is the name and whose href is
                                // mailto: followed by the value; LinkMovementMethod makes the
                                // resulting span respond to taps.
                                textField.text = HtmlCompat.fromHtml("<a href=\"mailto:$it\">${relationCell.name}</a>", 0)
                            }
                    }
                    AssetEntityType.Phone -> {
                            relationCell.value?.let {
                                textField.movementMethod = LinkMovementMethod.getInstance()
                                // Same approach as for email, but with a tel: link so a tap can
                                // hand the value to a dialer.
                                textField.text = HtmlCompat.fromHtml("<a href=\"tel:$it\">${relationCell.name}</a>", 0)
                            }
                    }
                    else -> {}
                }
            }
        }

        /**
         * Every assignment redraws the whole list through notifyDataSetChanged; the setter is
         * private, so only the adapter can replace the list.
         */
        var data: List<RelationCell> by Delegates.observable(data) {
            _,
            _,
            _ -> notifyDataSetChanged()
        }
            private set

        override fun onBindViewHolder(holder: RelationViewHolder, position: Int) {
            holder.bind(this.data[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelationViewHolder {
            // For example, a viewType equal to R.layout.asset_lookup_relations_data inflates that
            // layout into a DataViewHolder; any other id falls to the else branch.
            return when(RelationCell.Type.fromLayoutRes(viewType)) {
                RelationCell.Type.Header -> {
                    HeaderViewHolder(
                            LayoutInflater.from(context).inflate(RelationCell.Type.Header.getLayoutRes(),
                            parent, false))
                }
                RelationCell.Type.Data -> {
                    DataViewHolder(
                            LayoutInflater.from(context).inflate(RelationCell.Type.Data.getLayoutRes(),
                            parent, false))
                }
                else -> {
                    EmptyViewHolder(parent)
                }
            }
        }

        override fun getItemCount(): Int = data.count()

        override fun getItemViewType(position: Int): Int {
            // Returns the layout id itself, which onCreateViewHolder later maps back to a kind.
            return data[position].kind.getLayoutRes()
        }
    }

    // Groups the entities by type id (1 when missing): one header per group, followed by its entries
    private fun buildRelationCells(data: AssetLookupDetailsItem)
            = data.assetEntities
                ?.groupBy { it.assetEntityTypeId ?: 1 }
                ?.let {
                    // groupBy keeps the order in which keys first appear. So type ids [2, null, 2]
                    // give the groups 2 → [e0, e2] and 1 → [e1], and the cells become Header(e0),
                    // Data(e0), Data(e2), Header(e1), Data(e1).
                    it.keys.fold(mutableListOf<RelationCell>()) { acc, groups ->
                        val entities = it[groups] ?: return@fold acc
                        acc.apply {
                            entities.firstOrNull()?.let {
                                // The header's type and icon are taken from the first entity of
                                // the group.
                                val assetHead = AssetEntity.resolveType(it)
                                add(RelationCell.RelationHeader(assetType = assetHead, iconUrl = it.iconUrl))
                                for (entity in entities) {
                                    entity.name.isNullOrBlank()
                                    val assetEntity = AssetEntity.resolveType(entity)
                                    add(RelationCell.RelationData(
                                        assetType = assetEntity,
                                        name = entity.name,
                                        value = entity.value ?: entity.name
                                    ))
                                }
                            }
                        }
                    }
                } ?: listOf()

    private fun showRelations(view: View, data: List<RelationCell>) {
        val relationsList = view.findViewById<RecyclerView>(R.id.assetLookupRelationsList)
        val relationPlaceholder = view.findViewById<TextView>(R.id.assetLookupRelationsPlaceholder)

        // A new adapter is built on every emission, so the list is rebuilt wholesale rather than
        // updated in place.
        val adapter = RelationAdapter(
            context = view.context,
            data = data
        )

        // An empty list covers both an asset with no entities and a null assetEntities field,
        // since buildRelationCells returns an empty list in that case.
        if(data.isEmpty()) {
            relationsList.isVisible = false
            relationPlaceholder.isVisible = true
            relationPlaceholder.text = StringResolver.getFragmentString(this, R.string.assetLookupNoRelationsForAsset)
        }
        else {
            relationPlaceholder.isVisible = false
            relationsList.isVisible = true
            // Row heights vary with the content, so the list does not declare a fixed size.
            relationsList.setHasFixedSize(false)
            relationsList.layoutManager = LinearLayoutManager(view.context)
            relationsList.adapter = adapter
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.asset_lookup_relations_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lookup item may come from the saved state as well as from the arguments, so the same
        // asset is requested after recreation.
        val item = getLookupItem(arguments, savedInstanceState)
        // Observing with viewLifecycleOwner stops the updates when the view is destroyed, even if
        // the fragment itself is still alive.
        viewModel.getAssetDetailsByAssetId(item).observe(viewLifecycleOwner) {bindDetails(view, it)}
    }

    private fun bindDetails(
        view: View,
        item: AssetLookupDetailsItem?,
    ) {
        // A null details item changes nothing, so whatever was shown before stays on screen.
        item?.let {
            return@let showRelations(view, buildRelationCells(it))
        }
    }
}
