/*
 * Reads the item a lookup screen was opened with from one bundle key, "AssetLookupItem", checking
 * fragment arguments first and saved state second. The interface's default getters forward to
 * ArgumentReaders. Each reader casts the same stored value to a different model type, so a caller
 * must use the getter that matches what was stored; a mismatch throws ClassCastException. setItem
 * writes an item back under that key.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui

import android.os.Bundle
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupListItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupUserPolicyItem

interface AssetLookupArguments  {
    /**
     * Implementers get these getters for free; each passes itself and both bundles to the matching
     * reader.
     */
    fun getDetailsItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupDetailsItem? =
        ArgumentReaders.getDetailsItem(this, arguments, savedInstanceState)

    fun getLookupItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupItem? =
        ArgumentReaders.getItem(this, arguments, savedInstanceState)

    fun getListItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupListItem? =
        ArgumentReaders.getListItem(this, arguments, savedInstanceState)

    fun getUserItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupUserItem? =
        ArgumentReaders.getUserItem(this, arguments, savedInstanceState)

    fun getUserPolicyItem(arguments: Bundle?, savedInstanceState: Bundle?): AssetLookupUserPolicyItem? =
        ArgumentReaders.getUserPolicyItem(this, arguments, savedInstanceState)

    object ArgumentReaders{
        fun getDetailsItem(frag: AssetLookupArguments, arguments:Bundle?, savedInstanceState:Bundle?): AssetLookupDetailsItem?{
            // If the arguments bundle is null or lacks the key, saved state is tried; if both
            // miss, the nullable cast yields null.
            return (arguments?.getSerializable("AssetLookupItem") ?: savedInstanceState?.getSerializable("AssetLookupItem")) as AssetLookupDetailsItem?
        }
        // AssetLookupTabHandler stores an AssetLookupItem under this key, so this is the reader
        // that matches its fragments.
        fun getItem(frag: AssetLookupArguments, arguments:Bundle?, savedInstanceState:Bundle?):AssetLookupItem?{
            return (arguments?.getSerializable("AssetLookupItem") ?: savedInstanceState?.getSerializable("AssetLookupItem")) as AssetLookupItem?
        }
        fun getListItem(frag: AssetLookupArguments, arguments:Bundle?, savedInstanceState:Bundle?): AssetLookupListItem?{
            return (arguments?.getSerializable("AssetLookupItem") ?: savedInstanceState?.getSerializable("AssetLookupItem")) as AssetLookupListItem?
        }
        fun getUserItem(frag: AssetLookupArguments, arguments:Bundle?, savedInstanceState:Bundle?): AssetLookupUserItem?{
            return (arguments?.getSerializable("AssetLookupItem") ?: savedInstanceState?.getSerializable("AssetLookupItem")) as AssetLookupUserItem?
        }
        fun getUserPolicyItem(frag: AssetLookupArguments, arguments:Bundle?, savedInstanceState:Bundle?): AssetLookupUserPolicyItem?{
            return (arguments?.getSerializable("AssetLookupItem") ?: savedInstanceState?.getSerializable("AssetLookupItem")) as AssetLookupUserPolicyItem?
        }
        // Returns null when there is no saved-state bundle and Unit once the item is written, so a
        // caller can tell whether it was stored.
        fun setItem(frag: AssetLookupArguments, savedInstanceState: Bundle?, item: AssetLookupItem): Unit? {
            return savedInstanceState?.putSerializable("AssetLookupItem", item)
        }
    }
}
