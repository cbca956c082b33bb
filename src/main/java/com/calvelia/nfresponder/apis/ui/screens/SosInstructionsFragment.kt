/*
 * Shows SOS instructions in a web view, loading a URL built from an org config entry plus locale,
 * org, user, trigger mode and access token. The caller passes a Mode name in the arguments using
 * createArguments. onCreateView parses it and uses it for the URL's triggeredBy value and to
 * decide whether the dismiss button shows. With no URL or no browser, the fragment dismisses
 * itself straight away. Dismissing clears the stored instructions flag and removes the fragment.
 * onDestroyView tells the interaction listener with "TutorialDies" and destroys the browser.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.jsbridge.JsBridge
import app.secure.storage.PreferenceStore
import java.util.Locale

class SosInstructionsFragment : CustomArgsFragment() {

    private var webController: JsBridge? = null

    /**
     * A Mode travels through the arguments by its enum name and is read back with fromString.
     */
    enum class Mode {
        Intro,
        Menu,
        Cms,
        None;

        companion object {
            /**
             * Matching is exact and case-sensitive because valueOf throws for unknown names:
             * "Menu" gives Menu, while "menu" or "" gives null, which onCreateView turns into
             * None.
             */
            fun fromString(str: String): Mode? {
                return try {
                    valueOf(str)
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    companion object {
        fun createArguments(mode: Mode): Bundle = Bundle().apply { putString("InvokedBy", mode.name) }
    }

    /**
     * Returns null when org config entry 219 is missing or blank. Otherwise each query parameter
     * is appended to that base URL in turn, for example ending in
     * lang=en&device=android&orgId=…&userId=…&triggeredBy=intro&accessToken=….
     */
    private fun buildInstructionsUrl(mode: Mode): String? {
        with(ConfigurationStore.getInstance()) {
            orgConfigs[219]?.ifBlank { null }?.run {
                val uriBuilder = Uri.parse(this).buildUpon()

                // The language comes from the device's default locale and is lowercased, for
                // example "en".
                with(Locale.getDefault().language.lowercase()) {
                    uriBuilder.appendQueryParameter("lang", this)
                }

                uriBuilder.appendQueryParameter("device", "android")
                uriBuilder.appendQueryParameter("orgId", orgId.toString())
                uriBuilder.appendQueryParameter("userId", userId.toString())

                with(mode.let {
                    when(it) {
                        Mode.Intro -> "intro"
                        Mode.Menu -> "menu"
                        Mode.Cms -> "dashboard"
                        Mode.None -> "none"
                    }
                }) {
                    uriBuilder.appendQueryParameter("triggeredBy", this)
                }

                uriBuilder.appendQueryParameter("accessToken", getServerDetails().accessToken)
                return uriBuilder.build().toString()
            }
        }

        return null
    }

    /**
     * Clears the should_show_instructions_screen preference and then takes the fragment off the
     * back stack and out of the fragment manager.
     */
    private fun dismiss() {
        PreferenceStore.putBoolean(
            activity,
            "should_show_instructions_screen",
            false
        )
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry with this name is
        // popped as well as any entries above it.
        fragmentManager?.popBackStack(name, 1)
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    /**
     * Back always dismisses this screen and returns true.
     */
    override fun back(): Boolean {
        dismiss()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an attached activity there is no browser to create, so no view is returned.
        val activity = activity ?: return null

        val view = inflater.inflate(R.layout.sos_instructions_view, container, false)

        // Missing arguments, a missing key and an unknown name all fall back to None.
        val mode = arguments?.getString("InvokedBy", "")?.run {
            Mode.fromString(this)
        } ?: Mode.None

        val instructionsView = view.findViewById<Button>(R.id.sosInstructionDismissButton)
        // The dismiss button is hidden only in Cms mode, so on this screen a Cms-triggered page
        // can only be left by pressing back.
        instructionsView.visibility = if (mode == Mode.Cms) { View.GONE } else { View.VISIBLE }
        instructionsView.setOnClickListener { dismiss() }

        webController = BrowserFactory.createBrowser(
            activity,
            view.findViewById(R.id.sosInstructionWebView)
        )

        // without a URL or a browser there is nothing to show
        buildInstructionsUrl(mode)?.let { instructionsUrl ->
            webController?.loadUrl(instructionsUrl) ?: run {
                // Reached when no browser was created.
                dismiss()
            }
        } ?: run {
            // Reached when buildInstructionsUrl returned null.
            dismiss()
        }

        return view
    }

    /**
     * The listener is told "TutorialDies" each time the view is destroyed. The controller is then
     * destroyed and set to null, so the next onCreateView creates a new one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        getInteractionListenerRef()?.get()?.apply {
            onFragmentInteraction(this@SosInstructionsFragment, "TutorialDies", Bundle())
        }
        webController?.destroy()
        webController = null
    }

}
