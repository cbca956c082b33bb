/*
 * Lists the public methods declared by DebugListHelper as a searchable list and runs the tapped
 * method reflectively on a helper instance that holds this fragment. Typing in the search box
 * rebuilds the list by caption and saves the query in PrefsStore. A banner shows the current
 * AppState from the injected GlobalUserState flow while the view is started. The helper must exist
 * before the adapter is built, because the adapter fills itself as it is constructed.
 */
package com.calvelia.nfresponder.apis.debugstuff

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import app.ui.binding.DebugListBinding
import debugmenu.DebugListHelper
import debugmenu.DebugMenuEntry
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import app.state.GlobalUserState
import app.secure.storage.PrefsStore
import java.lang.reflect.Method
import java.util.Locale

/**
 * Debug screen whose rows are methods discovered by reflection rather than a fixed menu.
 */
class DebugListFragment : CustomArgsFragment() {

    /**
     * Stays null until onCreateView; while it is null the adapter lists nothing.
     */
    private var target: DebugListHelper? = null
    private var binding: DebugListBinding? = null
    /**
     * Built during field setup while target is still null, so this first instance is empty and is
     * replaced in onCreateView.
     */
    private var adapter: MethodAdapter = MethodAdapter()

    /**
     * Created on first use; it stays null if no activity is attached then, and every use goes
     * through a safe call.
     */
    private val analyticsLazy: PrefsStore? by lazy { createAnalytics() }
    private val viewModelLazy: GlobalUserState by inject()

    /**
     * Collection runs only while the view is at least STARTED and starts again on each restart, so
     * the banner always shows the latest state.
     */
    private fun observeAppState(binding: DebugListBinding) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModelLazy.getStateFlow().collect {
                    bindAppState(binding, it)
                }
            }
        }
    }

    private fun bindAppState(
        binding: DebugListBinding,
        appState: AppState
    ) {
        binding.banner.text = "AppState: $appState"
        binding.banner.setBackgroundColor(
            when (appState) {
                AppState.InSOS -> Color.parseColor("#D32F2F")
                AppState.EnRoute -> Color.parseColor("#FF9800")
                AppState.OnScene -> Color.parseColor("#2196F3")
                AppState.Routine -> Color.parseColor("#4CAF50")
                AppState.Silent -> Color.parseColor("#757575")
                AppState.Default -> Color.parseColor("#9E9E9E")
            }
        )
    }

    // Runs the chosen debug method on the helper instance
    private fun onItemClick(position: Int) {
        try {
            // Any exception thrown by reflection or by the method itself is caught and printed, so
            // a failing entry does not crash the screen.
            adapter.getItem(position).invoke(target)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onClearClick(binding: DebugListBinding, it: View) {
        // setText runs afterTextChanged at once, which stores an empty query; the remove on the
        // next line then deletes that key.
        binding.searchBox.setText("")
        analyticsLazy?.remove("DebugSearch")
        adapter.applyFilter("")
    }

    private fun createAnalytics() = activity?.let {
        PrefsStore(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Must come before the adapter is created below, because the adapter's init filters on
        // target.
        target = DebugListHelper(this)

        val view = inflater.inflate(R.layout.debug_list_fragment_layout, container, false)

        val bind = DebugListBinding.bind(view)
        this.binding = bind

        // This adapter sees a non-null target, so its init fills the list with every declared
        // method.
        adapter = MethodAdapter()

        val list = view.findViewById<ListView>(R.id.debugList)
        list.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            onItemClick(position)
        }
        list.adapter = adapter

        bind.clearButton.setOnClickListener {
            onClearClick(bind, it)
        }

        bind.searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Each edit rebuilds the list from scratch and saves the raw text.
            override fun afterTextChanged(text: Editable?) {
                adapter.applyFilter(text.toString())
                analyticsLazy?.put("DebugSearch", text.toString())
            }
        })
        observeAppState(bind)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private inner class MethodAdapter : BaseAdapter() {
        private val methods: MutableList<Method>

        override fun getCount(): Int = methods.size

        override fun getItem(position: Int): Method {
            return methods[position]
        }

        /**
         * Row ids are positions, so they change whenever the filter changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

            // Reuses the recycled row when one is given and inflates a new one otherwise.
            val item = convertView ?: View.inflate(activity, R.layout.dropdown_simple_text, null)

            val right = item.findViewById<TextView>(R.id.spinnerTextView)
            right.text = getCaption(getItem(position))
            return item
        }

        /**
         * Clears the list, then keeps the matching methods and notifies the list view; filtering
         * on "res" keeps a method captioned "Reset" because the match ignores case.
         */
        fun applyFilter(filter: String) {

            methods.clear()

            val fixed = target != null
            if (fixed) {
                // .methods also lists inherited public methods,
                // so only those declared by DebugListHelper are kept
                val all: Array<out Method>? = DebugListHelper::class.java.methods

                if (all != null) {
                    for (m in all) {
                        if (m.declaringClass == DebugListHelper::class.java) {
                            // A blank filter, including whitespace only, keeps every declared
                            // method.
                            if (filter.isNotBlank()) {
                                if (getCaption(m).contains(filter, true)) {
                                    methods.add(m)
                                }
                            } else {
                                methods.add(m)
                            }
                        }
                    }
                }
            }
            if (methods.size > 1) {
                methods.sortWith(MethodNameComparator(this@DebugListFragment))
            }
            notifyDataSetChanged()
        }

        private inner class MethodNameComparator constructor(private val fragment: DebugListFragment) :
            Comparator<Method> {

            override fun compare(first: Method, second: Method): Int {
                // Lowercasing with a fixed locale keeps the order the same whatever the device
                // language is; captions that differ only in case compare as equal.
                val f0 = fragment.getCaption(first).lowercase(Locale.ENGLISH)
                val f1 = fragment.getCaption(second).lowercase(Locale.ENGLISH)
                return compareValues(f0, f1)
            }
        }

        init {
            methods = ArrayList()
            // Runs during construction, so it uses whatever target holds at that moment.
            applyFilter("")
        }
    }

    /**
     * Uses the annotation's menuName when it is present and non-empty; otherwise it falls back to
     * the Java method name.
     */
    private fun getCaption(method: Method): String {
        val dbgEntry = method.getAnnotation(DebugMenuEntry::class.java)

        var s = dbgEntry?.menuName
        if (s.isNullOrEmpty()) {
            s = method.name
        }
        return s
    }
}
