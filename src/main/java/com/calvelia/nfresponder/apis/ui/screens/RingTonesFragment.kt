/*
 * Shows a two-level list of alert sound types and lets the user pick a catalogue sound for each
 * one. onCreateView reads the sound manager's config and catalogue, fills buttonsByType with one
 * ButtonDesc per type, builds the MenuNode tree from those descriptors, reloads each leaf's config
 * entry and binds MenuAdapter to the ExpandableListView. Tapping a leaf opens a single-choice
 * dialog that previews sounds through downloadAndPlay and, on OK, passes the chosen sound to
 * AlertSoundManager.updateSounds, whose callback re-reads the config and redraws the list. A
 * shared busy counter shows a progress view while the catalogue fetch or a sound update is
 * pending.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundSettings
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType.*
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import alert.sound.AlertSoundManager
import app.alertsound.AlertSoundCatalog
import app.dimens.DpConverter
import app.ui.MessageDialog
import util.ifNullOrEmpty
import util.isNotNullOrEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicInteger

class RingTonesFragment: CustomArgsFragment() {

    /**
     * populateButtonDescs must run before buildMenuTree, because MenuNode(type) looks its
     * descriptor up in buttonsByType. The tree and adapter are built once and reused when the view
     * is recreated; only their config entries are reloaded.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ring_tone_screen_layout, container, false)
        val list = view.findViewById<ExpandableListView>(R.id.ringtoneList)

        val ringtoneManager = AlertSoundManager.getOrCreateInstance()
        alertConfig = ringtoneManager?.alertConfig
        // Without a manager an empty catalogue is used and no fetch is started, so the picker
        // offers no sounds.
        catalogue = ringtoneManager?.catalogue ?: AlertSoundCatalog()

        // The busy count raised here is lowered again in onCatalogueLoaded when the fetch callback
        // runs.
        if (!catalogue.hasSounds()) {
            setBusy(view, true)
            ringtoneManager?.fetchCatalogue { onCatalogueLoaded(view, ringtoneManager) }
        }

        populateButtonDescs()
        buildMenuTree()
        refreshMenuStates()
        adapter = createAdapter(menuRoots)
        list.setOnChildClickListener(ClickListener())
        list.setOnGroupClickListener(ClickListener())
        list.setAdapter(adapter)
        return view
    }

    private var alertConfig: AlertSoundSettings? = null

    private var catalogue = AlertSoundCatalog()

    /**
     * Runs from the fetch callback: it swaps in the manager's catalogue and, if that is still
     * empty, posts a connection-error toast on the main dispatcher. The list itself is not redrawn
     * here.
     */
    private fun onCatalogueLoaded(view: View, ringtoneManager: AlertSoundManager) {
        setBusy(view, false)
        catalogue = ringtoneManager.catalogue
        if (!ringtoneManager.catalogue.hasSounds()) {
            lifecycleScope.launch(Dispatchers.Main) {
                Toast.makeText(activity, R.string.connectionError, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Counts pending operations, so each setBusy(true) needs a matching setBusy(false).
     * Overlapping operations keep the progress view up until the last one ends. The counter is
     * atomic so that increments and decrements made from different threads are not lost.
     */
    private val busyCount = AtomicInteger(0)

    private fun setBusy(parent: View?, busy: Boolean) {
        if (busy) busyCount.incrementAndGet() else busyCount.decrementAndGet()
        // The count changes at once, but the view is updated on the main thread, where the current
        // count is read.
        JobManager.runMain { updateBusyState(parent, this@RingTonesFragment) }
    }

    /**
     * Does nothing when the view is null or the fragment is hidden. Example: a fetch and an update
     * give a count of 2; when one finishes the count is 1, so the spinner stays and the view stays
     * disabled.
     */
    private fun updateBusyState(view: View?, fragment: RingTonesFragment) {
        if (view != null) {
            if (fragment.isVisible) {
                val isBusy = fragment.busyCount.get() > 0
                view.findViewById<View>(R.id.ringtoneScreenBusy).visibility = if (!isBusy) View.GONE else View.VISIBLE
                view.isEnabled = !isBusy
            }
        }
    }

    /**
     * Adapts the fixed menuRoots array. Root nodes are the groups, and their children come from
     * MenuNode.children.
     */
    private inner class MenuAdapter(private val menu: Array<MenuNode>) : BaseExpandableListAdapter() {

        /**
         * Horizontal indent of 20 dp per tree level, or 0 when the fragment has no activity.
         */
        private val indentPx: Int

        init {
            val activity = this@RingTonesFragment.activity
            indentPx = if (activity != null) DpConverter.dpToPx(activity, 20) else 0
        }

        /**
         * Binds one row, reusing convertView when one is given. The value column shows the node's
         * own sound name or a name taken from its leaves. For a parent whose leaves disagree it
         * shows the "varies" text.
         */
        private fun createLineView(view: View?, menuNode: MenuNode, level: Int): View {
            var convertView = view
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.ring_tone_screen_line_layout, null)
            }
            val labelView = convertView.findViewById<TextView>(R.id.ringToneLineTitle)
            val valueView = convertView.findViewById<TextView>(R.id.ringToneLineValue)

            convertView.findViewById<ImageView>(R.id.ringtoneChoiceChevron).setImageResource(
                if (menuNode.hasChildren) R.drawable.message_composer_right_chevron else R.drawable.null_drawable
            )

            // Level 0 is used for groups and level 1 for children, so children are indented by one
            // indentPx.
            labelView.setPaddingRelative(level * indentPx, 0, 0, 0)

            // The group-all node's title is overwritten with the localized "all items" text on
            // every bind.
            if (menuNode.hasSiblings) {
                val desc = menuNode.buttonDesc
                if (desc != null) {
                    desc.withTitle(Applanga.getString(this@RingTonesFragment, R.string.ringtoneSetupAllItems) )
                }
            }

            // siblings for a group-all node, children for a parent node, none otherwise
            val children = if (menuNode.hasSiblings) {
                menuNode.siblings.toList()
            } else if (menuNode.hasChildren) {
                menuNode.children.toList()
            } else {
                emptyList<MenuNode>()
            }
            // Only plain leaves count; the group-all node and any nested parent are left out.
            val leafs = ArrayList<MenuNode>()
            for (child in children) {
                if (!child.hasSiblings && !child.hasChildren) {
                    leafs.add(child)
                }
            }
            val soundKey = menuNode.soundKey

            // Example: the leaves hold a null name, then "Bell". valueName becomes "Bell", and
            // ifNullOrEmpty then chooses between the node's own soundKey and that value.
            var valueName: String? = leafs.firstOrNull { it.soundKey.isNotNullOrEmpty() }?.soundKey ?: ""
            valueName = ifNullOrEmpty(soundKey, valueName)
            // Only real parents get the "varies" check. Example: P1 set to "Bell" and P2 set to
            // "Chime" give "varies"; a group-all node always shows a single name.
            if (menuNode.hasChildren) {
                if (leafs.isNotEmpty()) {
                    val differ = leafs.firstOrNull { it.soundKey != valueName } != null
                    if (differ) valueName = Applanga.getString(this@RingTonesFragment, R.string.ringtoneVaries)
                }
            }

            labelView.text = menuNode.buttonDesc?.title
            valueView.text = valueName

            return convertView
        }

        override fun getChild(groupPosition: Int, childPosition: Int): MenuNode {
            return menu[groupPosition].childAt(childPosition)
        }

        override fun getGroup(groupPosition: Int): MenuNode {
            return menu[groupPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Packs the group into the bits above the low 8. Example: group 2, child 3 gives (2
            // shl 8) or 3 = 515. Ids stay distinct only while childPosition is below 256.
            return (groupPosition shl 8 or childPosition).toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = createLineView(convertView, menu[groupPosition].childAt(childPosition), 1)
            // A faint black tint (alpha 0x10) sets child rows apart from transparent group rows.
            view.setBackgroundColor(Color.argb(0x10, 0, 0, 0))
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return menu[groupPosition].childCount
        }

        override fun getGroupCount(): Int {
            return menu.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = createLineView(convertView, menu[groupPosition], 0)
            view.setBackgroundColor(Color.TRANSPARENT)
            return view
        }

        /**
         * Ids come from positions, and the tree's shape does not change after buildMenuTree.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

    }

    /**
     * Stops any current preview, then resolves the sound's URI on the IO dispatcher and plays it
     * only when a URI comes back.
     */
    private fun downloadAndPlay(ring: AlertSoundCatalog.AlertSound) {
        val ringtoneManager = AlertSoundManager.getOrCreateInstance()
        ringtoneManager?.stopPlayback()
        lifecycleScope.launch(Dispatchers.IO) {
            val uri = ringtoneManager?.resolveSoundUri(activity, ring)
            if (uri != null) ringtoneManager.playUri(uri)
        }
    }

    /**
     * Returns the catalogue index whose soundId matches the node's configured sound, or -1. The
     * result is -1 for group-all nodes and for unmatched sounds, which leaves no dialog item
     * preselected.
     */
    private fun findCheckedIndex(menuNode: MenuNode, catalogueEntries: List<AlertSoundCatalog.AlertSound>): Int {
        if (!menuNode.hasSiblings) {
            for (index in catalogueEntries.indices) {
                val entry = catalogueEntries[index]
                if (entry.soundId == menuNode.buttonDesc?.configEntry?.soundId) return index
            }
        }
        return -1
    }

    /**
     * A node is playable only when it has a config entry that reports itself valid.
     */
    private fun isPlayableNode(node: MenuNode): Boolean {
        return node.buttonDesc?.configEntry?.isValid() == true
    }

    /**
     * Falls back to NONE when the node has no descriptor or no config entry.
     */
    private fun typeOfNode(node: MenuNode): AlertSoundType {
        return node.buttonDesc?.configEntry?.type ?: AlertSoundType.NONE
    }

    /**
     * Works out which alert types the chosen sound applies to and sends them to the manager. A
     * plain leaf yields its own descriptor type; a node without a type yields an empty list.
     */
    private fun selectSound(ring: AlertSoundCatalog.AlertSound, menuNode: MenuNode) {
        // a group-all node applies the sound to the types of all its playable siblings
        val affectedTypes: List<AlertSoundType> = if (menuNode.hasSiblings) {
            val siblings = menuNode.siblings.asSequence()
            siblings.filter{ isPlayableNode(it) }.map { typeOfNode(it) }.toList()
        } else {
            val containing = menuNode.buttonDesc?.type
            if (containing != null) listOf(containing) else emptyList()
        }

        // Raised before the update starts; onSoundsUpdated lowers it in the manager's callback.
        setBusy(getView(), true)
        val activity = activity ?: return
        AlertSoundManager.getOrCreateInstance()?.updateSounds(affectedTypes, ring) { exception ->
            this.onSoundsUpdated(activity, exception)
        }
    }

    /**
     * Clears busy, shows the exception message in a dialog when it is non-empty, then reloads
     * every leaf's config entry and redraws the list. This also runs after a failure.
     */
    private fun onSoundsUpdated(activity: FragmentActivity, exception: Throwable?) {
        setBusy(view, false)
        if (exception != null) {
            val message = exception.message
            if (!message.isNullOrEmpty()) MessageDialog(activity, message).show()
        }
        refreshMenuStates()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the picker from the catalogue's names. The dialog index is used directly in
     * playables, so getSoundNames must list sounds in the same order as playableSounds.
     */
    private fun showPicker(menuNode: MenuNode) {
        val playables = catalogue.playableSounds
        var checked = findCheckedIndex(menuNode, playables)
        val activity = activity ?: return
        Applanga.setNegativeButton(
            Applanga.setPositiveButton(
                Applanga.setTitle(AlertDialog.Builder(activity), R.string.ringtonePickTitle)
                    .setSingleChoiceItems(catalogue.getSoundNames(), checked) { _, which ->
                        checked = which
                        // Remembers the last item tapped, so OK applies the sound that was
                        // previewed last. Closing the dialog in any way stops playback through the
                        // dismiss listener.
                        downloadAndPlay(playables[which])
                    },
                android.R.string.ok
            ) { _, _ ->
                if (checked >= 0) selectSound(playables[checked], menuNode)
            },
            android.R.string.cancel
        ) { _, _ ->
        }.setOnDismissListener{ AlertSoundManager.getOrCreateInstance()?.stopPlayback() }.show()
    }

    /**
     * Returning true consumes the click. For a group, false lets the list expand or collapse it,
     * so only parents expand, while leaf groups open the picker instead.
     */
    private inner class ClickListener: ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

        private fun onNodeClicked(menuNode: MenuNode): MenuNode {
            if (menuNode.isLeaf) showPicker(menuNode)
            return menuNode
        }

        override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
            return onNodeClicked(menuRoots[groupPosition].childAt(childPosition)).isLeaf
        }

        override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
            return onNodeClicked(menuRoots[groupPosition]).isLeaf
        }
    }

    /**
     * Display data for one row: a mutable title, the alert type it edits and the config entry
     * currently loaded for it.
     */
    private class ButtonDesc(
            var title: String,
            val type: AlertSoundType? = null,
            var configEntry: AlertSoundSettings.SoundEntry? = null
    ) {
        fun withTitle(title: String): ButtonDesc {
            this.title = title
            return this
        }
    }

    /**
     * One descriptor per alert type, filled by populateButtonDescs. It stays empty when
     * alertConfig is null, and addChildren then falls back to NONE.
     */
    private val buttonsByType = EnumMap<AlertSoundType, ButtonDesc>(AlertSoundType::class.java)

    /**
     * Registers a title, type and current config entry for each supported alert type. It returns
     * early when no config is available.
     */
    private fun populateButtonDescs() {
        val config = alertConfig ?: return
        var type = AlertSoundType.NEW_INCIDENT
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncident), type, config.getSound(type)))

        type = AlertSoundType.NEW_INCIDENT_SNOOZING
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncidentSnoozing), type, config.getSound(type)))

        type = AlertSoundType.INCIDENT_UPDATED
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneIncidentUpdated), type, config.getSound(type)))

        type = AlertSoundType.INCIDENT_CLOSED
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneIncidentClosed), type, config.getSound(type)))

        type = AlertSoundType.NEW_MESSAGE
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewMessage), type, config.getSound(type)))

        type = AlertSoundType.NEW_MESSAGE_P1
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewMessageHighPriority), type, config.getSound(type)))

        type = AlertSoundType.NEW_MESSAGE_SNOOZING
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewMessageSnoozing), type, config.getSound(type)))

        type = AlertSoundType.NEW_INCIDENT_P1
        // The five priority levels share one format string that takes the level number.
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncident_px, 1), type, config.getSound(type)))
        type = AlertSoundType.NEW_INCIDENT_P2
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncident_px, 2), type, config.getSound(type)))
        type = AlertSoundType.NEW_INCIDENT_P3
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncident_px, 3), type, config.getSound(type)))
        type = AlertSoundType.NEW_INCIDENT_P4
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncident_px, 4), type, config.getSound(type)))
        type = AlertSoundType.NEW_INCIDENT_P5
        buttonsByType.put(type, ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncident_px, 5), type, config.getSound(type)))
    }

    private var menuRoots = arrayOf<MenuNode>()
    private var adapter: MenuAdapter? = null

    /**
     * Builds the tree only on the first call. The result is an incident group, three single-type
     * rows, a message group and the message-snoozing row. Each group gets a group-all node ahead
     * of its leaves.
     */
    private fun buildMenuTree() {
        if (menuRoots.isEmpty()) {
            var root = MenuNode(ButtonDesc(Applanga.getString(this, R.string.ringtoneNewIncidentGroupName)))
            root.addChildren(
                NEW_INCIDENT_P1, NEW_INCIDENT_P2, NEW_INCIDENT_P3, NEW_INCIDENT_P4, NEW_INCIDENT_P5, NEW_INCIDENT
            )
            val incidentSnoozing = MenuNode(NEW_INCIDENT_SNOOZING)
            val incidentUpdated = MenuNode(INCIDENT_UPDATED)
            val incidentClosed = MenuNode(INCIDENT_CLOSED)
            var message = MenuNode(ButtonDesc(Applanga.getString(this, R.string.ringtoneNewMessageGroupName)))
            message.addChildren(NEW_MESSAGE_P1, NEW_MESSAGE)
            val messageSnoozing = MenuNode(NEW_MESSAGE_SNOOZING)
            menuRoots = arrayOf(root, incidentSnoozing, incidentUpdated, incidentClosed, message, messageSnoozing)
        }
    }

    /**
     * Reloads config entries across the whole tree so that rows show the sounds stored after an
     * update.
     */
    private fun refreshMenuStates() {
        for (node in menuRoots) {
            refreshNodeState(node)
        }
    }

    // reloads the config entry of each single-type leaf, recursing into children
    private fun refreshNodeState(vertex: MenuNode) {
        // Group-all nodes are skipped; their siblings are the same objects as the parent's
        // children, so they are refreshed there.
        if (vertex.isLeaf && !vertex.hasSiblings) {
            val desc = vertex.buttonDesc
            if (desc != null) desc.configEntry = alertConfig?.getSound(vertex.buttonDesc?.type)
        }
        if (!vertex.isLeaf) {
            for (child in vertex.children) refreshNodeState(child)
        }
    }

    /**
     * Returns the existing adapter when there is one, so the menu passed on later calls is
     * ignored.
     */
    private fun createAdapter(menu: Array<MenuNode>): MenuAdapter {
        var adapter = this.adapter
        if (adapter == null) {
            adapter = MenuAdapter(menu)
            this.adapter = adapter
        }
        return adapter
    }

    /**
     * A node plays one of three roles: a parent with children, a group-all node holding siblings,
     * or a plain leaf. A group-all node shares its sibling instances with its parent's children,
     * so one refresh updates both.
     */
    private inner class MenuNode {

        var buttonDesc: ButtonDesc?
        val children: ArrayList<MenuNode>
        val siblings: MutableList<MenuNode>

        constructor(type: AlertSoundType) {
            this.buttonDesc = buttonsByType[type]
            children = ArrayList<MenuNode>()
            siblings = ArrayList<MenuNode>()
        }

        constructor(buttonDesc: ButtonDesc) {
            this.buttonDesc = buttonDesc
            children = ArrayList<MenuNode>()
            siblings = ArrayList<MenuNode>()
        }

        /**
         * Creates a group-all node with an empty title, which createLineView replaces. The given
         * list is copied into its own list.
         */
        constructor(siblings: ArrayList<MenuNode>) {
            this.buttonDesc = ButtonDesc("")
            children = ArrayList<MenuNode>()
            this.siblings = ArrayList<MenuNode>()
            this.siblings.clear()
            this.siblings.addAll(siblings)
        }

        fun childAt(childPosition: Int): MenuNode {
            return children[childPosition]
        }

        val childCount: Int
            get() = children.size

        val hasSiblings: Boolean
            get() = siblings.size > 0

        val hasChildren: Boolean
            get() = children.isNotEmpty()

        /**
         * A group-all node also counts as a leaf because it has no children, so clicking it opens
         * the picker.
         */
        val isLeaf: Boolean
            get() = children.isEmpty()

        val soundKey: String?
            get() = buttonDesc?.configEntry?.name

        /**
         * Example: addChildren(NEW_MESSAGE_P1, NEW_MESSAGE) gives the children [all(P1,
         * NEW_MESSAGE), P1, NEW_MESSAGE]. With a single type no group-all node is added.
         */
        fun addChildren(vararg menuTypes: AlertSoundType): MenuNode {
            val nodes = ArrayList<MenuNode>()
            for (menuType in menuTypes) nodes.add(MenuNode(buttonsByType[menuType]?.type ?: NONE))
            if (nodes.size > 1) children.add(MenuNode(nodes))
            children.addAll(nodes)
            return this
        }
    }
}
