/*
 * Drives four tab views over one content container; a click goes to selectButton, which restyles
 * the tabs and swaps in that tab's fragment. Each fragment is created once, on first selection,
 * and reused from fragmentsByButton; it gets the lookup item under "AssetLookupItem". Before
 * leaving the forms tab, the forms fragment is asked to confirm; if it takes the request, the
 * switch happens only through its callback. The init block binds the views, hides disabled tabs,
 * wires clicks and sets labels, and leaves no tab selected.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs.AssetLookupDetailsFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs.AssetLookupFormsFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs.AssetLookupLogsFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs.AssetLookupPolicyFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs.AssetLookupRelationsFragment
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs.AssetLookupUserFragment
import views.toVisibility
import util2.StringResolver
import java.util.EnumMap

internal class AssetLookupTabHandler(
    private val fragmentManager: FragmentManager,
    view: View,
    disableTabs: List<ButtonName>,
    private val assetLookupItem: AssetLookupItem
) {
    private val detailsTab: TextView
    private val formsTab: TextView
    private val logTab: TextView
    private val relationsTab: TextView
    /**
     * Starts as NONE, so the first selection of any real tab always goes through.
     */
    private var currentButton: ButtonName = ButtonName.NONE
    enum class ButtonName {
        NONE, DETAILS, FORMS, LOG, RELATIONS
    }

    /**
     * NONE has no view; callers rely on the null to skip it.
     */
    fun getTabView(buttonName: ButtonName): TextView? = when (buttonName){
        ButtonName.DETAILS -> detailsTab
        ButtonName.FORMS -> formsTab
        ButtonName.LOG -> logTab
        ButtonName.RELATIONS -> relationsTab
        ButtonName.NONE -> null
    }

    fun selectButton(newState: ButtonName) {
        // Clicking the current tab again does nothing, so the fragment is not replaced again.
        if (newState == currentButton) return

        // When FORMS is current, its fragment was already stored by createFragment, so the lookup
        // and cast succeed.
        if (currentButton == ButtonName.FORMS) {
            val handled =
                (fragmentsByButton[ButtonName.FORMS] as AssetLookupFormsFragment).let { formsFragment ->
                    formsFragment.confirmLeaveIfInProgress { setCurrentButton(newState) }
                }
            // A false result means the forms fragment did not take over, so the switch happens
            // now; a true result leaves it to the callback.
            if(!handled) {
                setCurrentButton(newState)
            }
        } else {
            setCurrentButton(newState)
        }
    }

    /**
     * Records the new state first, then restyles the tabs, then swaps the content.
     */
    private fun setCurrentButton(newState: ButtonName) {
        currentButton = newState
        updateTabStyles(newState)
        showFragment(newState)
    }

    private fun updateTabStyles(selected: ButtonName) {
        // NONE is in the loop but has no view and is skipped; selecting NONE greys out every tab.
        for (tab in ButtonName.entries) {
            val view = getTabView(tab)
            view?.let{
                if (tab == selected) {
                    view.setBackgroundColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.tealish
                        )
                    )
                    view.setTextColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.white
                        )
                    )
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(
                            view.context,
                            getWhiteIconRes(tab)
                        ), null, null
                    )
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT)
                    view.setTextColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.brownish_grey
                        )
                    )
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(
                            view.context,
                            getGreyIconRes(tab)
                        ), null, null
                    )
                }
            }
        }
    }

    /**
     * The else branch covers only NONE, and updateTabStyles never reaches it because NONE has no
     * view.
     */
    private fun getGreyIconRes(t: ButtonName) = when (t) {
        ButtonName.DETAILS -> R.drawable.ic_searchable_assets_details_grey
        ButtonName.FORMS -> R.drawable.ic_searchable_assets_forms_grey
        ButtonName.LOG -> R.drawable.ic_searchable_assets_log_grey
        ButtonName.RELATIONS -> R.drawable.ic_searchable_assets_relations_grey
        else -> R.drawable.null_drawable
    }

    private fun getWhiteIconRes(t: ButtonName) = when (t) {
        ButtonName.DETAILS -> R.drawable.ic_searchable_assets_details_white
        ButtonName.FORMS -> R.drawable.ic_searchable_assets_forms_white
        ButtonName.LOG -> R.drawable.ic_searchable_assets_log_white
        ButtonName.RELATIONS -> R.drawable.ic_searchable_assets_relations_white
        else -> R.drawable.null_drawable
    }
    /**
     * Holds one fragment per tab; NONE ends up mapped to null.
     */
    private val fragmentsByButton = EnumMap<ButtonName, AssetLookupArguments?>(ButtonName::class.java)
    /**
     * A cached fragment is returned as it is, without new arguments. Example: DETAILS for an item
     * whose assetSource is User creates an AssetLookupUserFragment once, and later DETAILS clicks
     * reuse it.
     */
    private fun createFragment(t: ButtonName): AssetLookupArguments? {
        if (fragmentsByButton[t] != null)
            return fragmentsByButton[t]
        val arguments = Bundle()
        arguments.putSerializable("AssetLookupItem", assetLookupItem)
        val fragment = when (t) {
            // Any other asset source falls back to the general details fragment.
            ButtonName.DETAILS -> when (assetLookupItem.assetSource) {
                AssetSource.Item -> AssetLookupDetailsFragment()
                AssetSource.User -> AssetLookupUserFragment()
                AssetSource.Policy -> AssetLookupPolicyFragment()
                else ->             AssetLookupDetailsFragment()
            }

            ButtonName.FORMS -> AssetLookupFormsFragment()
            ButtonName.LOG -> AssetLookupLogsFragment()
            ButtonName.RELATIONS -> AssetLookupRelationsFragment()
            ButtonName.NONE -> null
        }
        // Arguments are attached before the fragment is first committed, as a fragment requires.
        fragment?.arguments = arguments
        fragmentsByButton[t] = fragment
        return fragmentsByButton[t]
    }

    private fun showFragment(t: ButtonName) {
        val fragment = createFragment(t) ?: return
        // Each tab uses the same container and tag, so only the selected tab's fragment is
        // attached; commit runs asynchronously.
        fragmentManager.beginTransaction()
            .replace(R.id.assetLookupContentContainer, fragment as Fragment, "AssetLookupContentFragmentTag")
            .commit()
    }

    init {
        detailsTab = view.findViewById(R.id.assetLookupTabDetails)
        formsTab = view.findViewById(R.id.assetLookupTabForms)
        logTab = view.findViewById(R.id.assetLookupTabLog)
        relationsTab = view.findViewById(R.id.assetLookupTabRelations)

        // A tab's visibility comes from whether it is absent from disableTabs; hidden tabs still
        // get a click listener.
        ButtonName.entries.forEach { t ->
            getTabView(t)?.let { view ->
                view.visibility = (!disableTabs.contains(t)).toVisibility()
                view.setOnClickListener { selectButton(t) }
            }
        }
        // Labels are set in code through StringResolver rather than taken from the layout.
        detailsTab.text =  StringResolver.getString(view.context, R.string.assetLookupTabDetails)
        formsTab.text =  StringResolver.getString(view.context, R.string.assetLookupTabForms)
        logTab.text =  StringResolver.getString(view.context, R.string.assetLookupTabLog)
        relationsTab.text = StringResolver.getString(view.context, R.string.assetLookupTabRelations)
    }

    companion object

}
