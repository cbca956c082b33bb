/*
 * Shows the list in `cards` as policy cards. Each item's view type is its card's `layoutRes`, and
 * `PolicyCardViewHolder.createViewHolder` maps that layout id to a holder subclass. Binding is
 * handed to that holder's `bindCell`.
 */
package com.calvelia.nfresponder.apis.features.policies.presentation

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calvelia.nfresponder.apis.features.policies.ui.PolicyFragment
import app.result.ActivityResultHelper

internal class PolicyCardAdapter(
    private val lifecycleOwner: PolicyFragment,
    private val resultLauncher: ActivityResultHelper
) : RecyclerView.Adapter<PolicyCardViewHolder>() {

    /**
     * The adapter sends no change notifications itself, so code that replaces or edits this list
     * must notify it.
     */
    internal var cards: ArrayList<PolicyCard> = arrayListOf()

    override fun onBindViewHolder(holderPolicy: PolicyCardViewHolder, position: Int) {
        holderPolicy.bindCell(cards[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PolicyCardViewHolder =
        PolicyCardViewHolder.createViewHolder(
            lifecycleOwner,
            parent,
            viewType,
            resultLauncher
        )

    override fun getItemCount(): Int = cards.size

    /**
     * The layout resource id doubles as the view type, so every card with the same content layout
     * shares one holder kind and one recycled pool.
     */
    override fun getItemViewType(position: Int): Int {
        return cards[position].layoutRes
    }

}
