/*
 * Debug screen that lists every PermissionIds value as a checkbox and narrows the list by the
 * search field. The adapter builds its items from the current user's granted state and marks as
 * modified any permission that already has an entry in Permissions.debugShadow. Toggling a
 * checkbox changes only that adapter item. The send button copies the granted state of the
 * currently listed items into debugShadow, and the reset button clears debugShadow and rebuilds
 * the list with the current search text.
 */
package com.calvelia.nfresponder.apis.debugstuff

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.DebugPermissionSetupBinding
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions.PermissionIds

class DebugPermissionSetupActivity : AppCompatActivity() {

    /**
     * Views are looked up when the lazy holder is first read, so that must happen after
     * setContentView in onCreate.
     */
    private class ActivityViews(activity: DebugPermissionSetupActivity) {
        val list: ListView = activity.findViewById(R.id.debugPermissionsList)
        val search: EditText = activity.findViewById(R.id.debugPermissionSearch)
        val adapter: PermissionAdapter = PermissionAdapter(activity)
        val sendButton: ImageButton = activity.findViewById(R.id.debugPermissionsSendButton)
    }

    private class PermissionAdapter(
        private val activity: DebugPermissionSetupActivity
    ) : BaseAdapter() {

        val items = ArrayList<Item>()

        /**
         * Rebuilds items from scratch on each call, so checkbox changes not yet written by the
         * send button are dropped whenever the filter text changes.
         */
        fun applyFilter(f: String = "") {
            val permissions = ConfigurationStore.instance.userDetails.permissions
            items.clear()

            items.addAll(
                PermissionIds.values().toList()
                    .filter { matchesFilter(f, it) }
                    .map {
                        // modified starts true when debugShadow already holds a value for the
                        // permission, so earlier overrides stay highlighted.
                        Item(
                            it,
                            permissions.isGranted(it),
                            Permissions.debugShadow[it] != null
                        )
                    }
            )

            notifyDataSetChanged()
        }

        /**
         * A blank filter, including one of only spaces, matches all; "re" matches any name
         * starting with RE in any case; "12" matches ids 12, 112 or 120.
         */
        private fun matchesFilter(
            s: String,
            permission: PermissionIds
        ) = s.isBlank()
                || permission.name.startsWith(s, ignoreCase = true)
                || permission.id.toString().contains(s)

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        /**
         * The cast holds because this adapter only ever creates CheckBox rows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Detach the previous listener so rebinding a recycled view does not trigger it
            val view = convertView?.let { it as CheckBox }?.apply {
                setOnCheckedChangeListener { _, _ -> }
            } ?: CheckBox(activity)
            val item = getItem(position)

            // Modified rows get a translucent yellow; 0 clears any colour left on a recycled row.
            view.setBackgroundColor(if (item.modified) 0x20ffff00 else 0)

            view.isChecked = item.granted
            view.text = item.permission.name
            // The listener captures this row's Item, and the refresh redraws the row so its
            // highlight appears.
            view.setOnCheckedChangeListener { _, b ->
                item.updateGranted(b)
                notifyDataSetChanged()
            }

            return view
        }

        data class Item(
            val permission: PermissionIds,
            var granted: Boolean,
            var modified: Boolean
        ) {
            fun updateGranted(value: Boolean) {
                modified = true
                granted = value
            }
        }
    }

    private val holder by lazy { ActivityViews(this) }
    private lateinit var binding: DebugPermissionSetupBinding

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(base))
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DebugPermissionSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The adapter must be attached before applyFilter so its change notification reaches the
        // list.
        holder.list.adapter = holder.adapter
        holder.adapter.applyFilter()

        holder.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A null Editable is treated as empty text, which shows all permissions.
                holder.adapter.applyFilter(s?.toString() ?: "")
            }

        })

        holder.sendButton.setOnClickListener {
            // Only the items in the current filtered list are written, each overwriting any
            // earlier shadow value.
            holder.adapter.items.forEach {
                Permissions.debugShadow[it.permission] = it.granted
            }
        }

        binding.debugPermissionsResetButton.setOnClickListener {
            Permissions.run {
                debugShadow.clear()
            }
            // Reloading with the same search text drops highlights and shows the state without
            // shadow entries.
            holder.adapter.applyFilter(holder.search.text.toString())
        }
    }
}
