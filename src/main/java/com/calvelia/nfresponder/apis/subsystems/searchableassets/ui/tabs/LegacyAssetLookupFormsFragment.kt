/*
 * Shows a web-based form for one looked-up asset inside a WebView. onViewCreated gets the asset
 * either directly from the fragment arguments or saved state, or by id through the parent
 * fragment's AssetsViewModel. showAssetDetails then records it as the selected asset. When its
 * templateId is positive, it creates a JsBridge and PluginRouter around the WebView and loads the
 * form's index page; otherwise it shows a "no form" label. Messages to the page go through
 * runJsOnMain, and the bridge's state is saved and restored with the instance state and torn down
 * in onDestroyView.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import app.dimens.ActivityHelper
import app.jsbridge.JsBridge
import app.jsbridge.PluginRouter
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDatabase
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetLookupDetailsItem
import com.calvelia.nfresponder.apis.subsystems.searchableassets.model.AssetSource
import com.calvelia.nfresponder.apis.subsystems.searchableassets.presentation.AssetsViewModel
import com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.AssetLookupArguments
import com.calvelia.nfresponder.apis.ui.screens.BrowserFactory
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import org.json.JSONObject
import util2.StringResolver

@Deprecated("")
class LegacyAssetLookupFormsFragment : CustomArgsFragment(), AssetLookupArguments {
    /**
     * The owner is the parent fragment, so the view model instance belongs to it rather than to
     * this tab; requireParentFragment throws if this fragment is not nested.
     */
    private val viewModelLazy: Lazy<AssetsViewModel> =
        viewModels(ownerProducer = { requireParentFragment() })
    /**
     * Assigned in onCreateView; showAssetDetails uses it, so that must only run once the view
     * exists.
     */
    private lateinit var webView: WebView

    /**
     * Stays null until showAssetDetails sees a positive templateId, and is reset in onDestroyView
     * so a new view gets a new bridge.
     */
    private var jsBridge: JsBridge? = null
    private var jsQueue: PluginRouter? = null

    private var progressView: View? = null

    private val getAssetsViewModel: AssetsViewModel
        get() = viewModelLazy.value

    companion object {
        private var assetsBaseUrl: String? = null

        // Falls back to the bundled assets when no base URL is set
        private fun buildAssetUrl(relPath: String): String {
            return (assetsBaseUrl ?: "file:///android_asset") + "/www/" + relPath
        }
    }

    private fun runJsOnMain(methodKind: String, data: JSONObject?) {
        JobManager.runMain {
            // The `!= false` check also treats a null activity (detached fragment) as finishing.
            if (activity?.isFinishing != false) {
                // TODO: логировать
                return@runMain
            }

            // Calls made before any form page exists, such as an early RefreshIncident, are
            // dropped, not queued.
            if (jsBridge == null)
                return@runMain

            var jsCode = ""

            jsCode += "RxQueue.queue(\"" + methodKind + "\", "

            if (null != data)
                // The JSON is quoted as a JS string literal and parsed in the page, so quotes
                // inside values cannot break the script. With null data the result is `try
                // {RxQueue.queue("RefreshIncident", null);} catch (e) {console.log(e);}`.
                jsCode += "JSON.parse(" + JSONObject.quote(data.toString()) + ")"
            else
                jsCode += "null"

            jsCode += ");"

            jsCode = "try {" + jsCode + "} catch (e) {console.log(e);}"

            jsBridge?.evaluateJavascript(jsCode)
        }
    }

    private fun onPageLoaded(it: String) {
        progressView?.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = activity ?: return null
        val rootView =
            inflater.inflate(R.layout.asset_lookup_forms_fragment, container, false) ?: return null

        webView = rootView.findViewById(R.id.assetLookupFormWebView)
        progressView = rootView.findViewById(R.id.fragmentWebViewProgress)
        // Paired with ActivityHelper.release in onDestroyView.
        ActivityHelper.acquire(activity)


        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
        val activity = activity
        ActivityHelper.release(activity)
        // Callbacks are cleared before destroy so finishedLoadingUrl cannot touch this fragment's
        // views after they are gone.
        jsBridge?.callbacks = null
        jsBridge?.destroy()
        jsBridge = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; if no bridge exists yet the call is dropped.
        refreshIncident()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the page state so that, on recreation, showAssetDetails can rely on restoreState
        // instead of reloading.
        jsBridge?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    private fun loadIndexPage() {
        val indexUrl =
            buildAssetUrl("form/main/html/index.html")

        // Only an encoded path is set, so the full URL string passes through unescaped and
        // toString returns it as built.
        val uri = Uri.Builder()
            .encodedPath(indexUrl)
            .build()

        loadUri(uri.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressView?.visibility = View.VISIBLE

        val item = getLookupItem(arguments, savedInstanceState)
        if (null != item) {
            when (item.assetSource) {
                // Details and NearBy take the details item synchronously from arguments or saved
                // state. Item fetches it by asset id and waits for the observed result. Other
                // sources show nothing.
                AssetSource.Details, AssetSource.NearBy -> {
                    val item1 = getDetailsItem(arguments, savedInstanceState)
                    if (null != item1) {
                        showAssetDetails(item1, savedInstanceState)
                    } else {
                        showNoDetails()
                    }
                }
                AssetSource.Item -> {
                    // Each emission calls showAssetDetails again, which reuses an existing bridge;
                    // observing with viewLifecycleOwner stops delivery when the view is destroyed.
                    getAssetsViewModel.getAssetDetailsByAssetId(item)
                        .observe(viewLifecycleOwner)
                        { onItemLoaded(savedInstanceState, it) }
                }
                else -> {}
            }
        } else {
            showNoDetails()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun onItemLoaded(savedInstanceState: Bundle?, item: AssetLookupDetailsItem?) {
        if (null != item) {
            showAssetDetails(item, savedInstanceState)
        } else {
            showNoDetails()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        jsBridge?.restoreState(savedInstanceState)
    }

    private fun refreshIncident() {
        runJsOnMain("RefreshIncident", null)
    }

    private fun showAssetDetails(item: AssetLookupDetailsItem?, savedInstanceState: Bundle?) {
        val store = AssetLookupDatabase.AssetLogStoreFactory.getOrCreate(requireActivity())
        store.selectedAsset = item
        // A null item gives 0 and falls to the label branch; templateId 5 shows the form, 0 or
        // below does not.
        val templateId = item?.templateId ?: 0

        if (templateId > 0) {
            webView.visibility = View.VISIBLE
            var bridgeCreated = false
            if (jsBridge == null) {
                bridgeCreated = true
                jsBridge = BrowserFactory.createBrowser(requireActivity(), webView)
                jsBridge?.callbacks = JsBridge.Callbacks(
                    finishedLoadingUrl = {
                        onPageLoaded(it)
                    },
                )

                // jsBridge was assigned just above, so the non-null assertion refers to that new
                // bridge.
                jsQueue = PluginRouter(requireActivity(), jsBridge!!)
            }

            // On recreation the page is expected to come back through restoreState rather than a
            // fresh load, unless the bridge was created after state restore had already run.
            val createdAfterRestore = bridgeCreated &&
                viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            // On first display there is no saved state, so the page loads. After recreation with a
            // Details source, the bridge exists before onViewStateRestored, so restoreState brings
            // the page back. With an Item source the result may arrive after STARTED, when restore
            // already ran against a null bridge, so the page loads fresh.
            if (savedInstanceState == null || createdAfterRestore) {
                loadIndexPage()
            }
        } else {
            webView.visibility = View.GONE
            progressView?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.fragmentWebViewNothingToShow)?.let { noDetailsLabel ->
                noDetailsLabel.text =
                    StringResolver.resolve(this, R.string.no_form_for_asset_label)
                noDetailsLabel.visibility = View.VISIBLE
            }
        }
    }

    private fun showNoDetails() {
    }

    private fun loadUri(uri: String) {
        // Does nothing without a bridge; loadIndexPage is only reached after one exists.
        jsBridge?.loadUrl(uri)
    }
}
