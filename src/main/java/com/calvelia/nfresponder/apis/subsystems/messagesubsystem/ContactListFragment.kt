/*
 * Screen for choosing message recipients. As the user types, the search box offers contacts. A
 * picked contact joins the model's selected list, which the list below shows with delete buttons.
 * The search box adapter calls back into searchContacts, which either runs a new search through
 * MessagesModel or reuses the model's cached contacts. withModel must be applied before the view
 * is created, because initSearchList wires nothing without a model. onDestroyView drops the view
 * references, so the next onCreateView wires a fresh view.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.model.MessagesModel
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import util.NoOpTask
import java.util.Locale

class ContactListFragment : CustomArgsFragment(), ContactListAdapter.DataRequestListener {
    private var messagesModel: MessagesModel? = null

    private var listView: ListView? = null
    private var searchAdapter: ContactListAdapter? = null
    private var autoCompleteAdapter: ContactListAdapter? = null
    private var searchBox: CustomAutoCompleteTextView? = null
    /**
     * Defaults to a no-op, so onDestroyView can run it without a null check.
     */
    private var onExitRunnable: Runnable = NoOpTask.getInstance()

    /**
     * Hands the work to JobManager.runMain, because searchContacts, which calls this, may not run
     * on the main thread.
     */
    private fun setSpinnerVisible(on: Boolean) = JobManager.runMain { updateSpinner(on) }

    private fun initSearchBox(parent: View?) {
        if (parent == null) {
            return
        }
        // Returns without wiring if the fragment is not attached to an activity.
        val activity = this.activity ?: return
        // The box is wired once per view. Later calls for the same view keep the existing box and its adapter.
        if (searchBox == null) {
            searchBox = parent.findViewById<CustomAutoCompleteTextView>(R.id.messageContactListSearchBox).also { box ->
                autoCompleteAdapter = ContactListAdapter(activity).setShowDeleteButtons(false)
                    .setDataRequestListener(this@ContactListFragment)
                    .setVerboseResults(true)
                com.applanga.android.Applanga.k(box, R.string.searchTextGroupOfUsers)
                // Suggestions start at three characters, and searchContacts reads this same
                // threshold to decide when to query the model.
                box.threshold = 3
                box.textConversion = { item -> convertItemToText(item) }
                box.requestFocus()
                box.setOnItemClickListener { adapterView, itemView, position, id ->
                    onSuggestionClicked(adapterView, itemView, position, id)
                }
                box.setAdapter(autoCompleteAdapter)
            }
        }
    }

    private fun initDoneButton(parent: View?) {
        if (parent == null) {
            return
        }
        parent.findViewById<View>(R.id.messageContactsListDoneButton).also { button ->
            if (!button.hasOnClickListeners()) {
                button.setOnClickListener { onDoneClicked(it) }
            }
        }
    }

    private fun initSearchList(parent: View?) {
        val model = messagesModel
        // The listView == null test limits wiring to once per view, and onDestroyView resets it
        // for the next view.
        if (model != null && parent != null && listView == null) {
            listView = parent.findViewById<ListView>(R.id.messageContactsSearchList).also { view ->
                val context = parent.context
                searchAdapter = ContactListAdapter(context).also {
                    it.updateContacts(model.selectedContacts)
                }
                view.adapter = searchAdapter
                searchAdapter?.setShowDeleteButtons(true)
                // Deleting a row removes the contact from the model and redraws the list with the
                // list that the model returns.
                searchAdapter?.setOnDeleteAction { item ->
                    onContactSelected(model, item)
                }
                searchAdapter?.updateContacts(model.selectedContacts)
            }
        }
    }

    /**
     * A null model leaves any earlier model in place, and either way the fragment is returned for
     * chaining.
     */
    fun withModel(model: MessagesModel?) = model?.let {
        messagesModel = it
        this
    } ?: this

    fun withOnExitRunnable(onExitRunnable: Runnable) = this.apply {
        this.onExitRunnable = onExitRunnable
    }

    override fun searchContacts(searchTerms: String): List<MessageContactDescriptor> {
        val model = messagesModel ?: return emptyList()
        val searchText = searchTerms.lowercase(Locale.getDefault())
        return when {
            // With no search box the threshold is -1, so every length passes. Example: the last
            // search was "ann" and the user types "anna". "anna" contains "ann", so the cached
            // contacts are reused if there are any. Typing "bob" instead starts a new model search
            // with the spinner shown.
            searchTerms.length >= (searchBox?.threshold ?: -1) && (
                    (model.lastSearchText.isEmpty()) || // first search
                            !searchText.contains(model.lastSearchText.lowercase(Locale.getDefault())) || // user rewrites search
                            model.contacts.isEmpty()
                    ) -> {
                setSpinnerVisible(true)
                model.searchContacts(searchTerms).also { setSpinnerVisible(false) }
            }
            else -> model.contacts
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.message_contacts_layout, container, false).also {
            initSearchList(it)
            initSearchBox(it)
            initDoneButton(it)
        }


    override fun onDestroyView() {
        super.onDestroyView()
        // The exit callback runs each time the view is destroyed, not only when the fragment is
        // removed.
        onExitRunnable.run()
        searchAdapter?.clearAvatarCache()
        autoCompleteAdapter?.clearAvatarCache()
        searchBox = null
        listView = null
    }

    companion object {
        private fun ContactListFragment.updateSpinner(visible: Boolean) {
            // A spinner update queued through setSpinnerVisible can arrive after the view is gone,
            // so it is dropped when the fragment is hidden or has no view.
            if (isVisible && view != null) {
                requireView().findViewById<ProgressBar>(R.id.messageAutoCompleteSpinner).also {
                    it.visibility = if (visible) View.VISIBLE else View.GONE
                    it.isIndeterminate = visible
                }
            }
        }

        /**
         * A null item, an item that is not a descriptor, or a descriptor with no name all give an
         * empty string.
         */
        private fun convertItemToText(item: Any): CharSequence = (item as? MessageContactDescriptor)?.name ?: ""

        private fun ContactListFragment.onSuggestionClicked(
            adapterView: AdapterView<*>?,
            itemView: View?,
            position: Int,
            id: Long
        ) {
            // Reads the item from the suggestion adapter at that position, then refreshes the
            // selected list from the model and clears the box for the next search.
            autoCompleteAdapter?.getItem(position)?.also { item ->
                messagesModel?.addSelectedContact(item)
                messagesModel?.selectedContacts?.also {
                    searchAdapter?.updateContacts(it)
                }
                searchBox?.setText("")
            }
        }

        private fun ContactListFragment.onDoneClicked(view: View) {
            // Done only leaves the screen; the selections already live in the model.
            requireFragmentManager().popBackStack()
        }

        private fun ContactListFragment.onContactSelected(
            model: MessagesModel,
            item: MessageContactDescriptor
        ) =
            searchAdapter?.updateContacts(model.removeSelectedContact(item))
    }
}
