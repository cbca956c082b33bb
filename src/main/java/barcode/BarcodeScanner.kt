package barcode

import android.content.Intent
import androidx.fragment.app.Fragment
import com.calvelia.nfresponder.apis.jsbridge.plugins.dataclasses.NFPluginParser
import com.google.zxing.integration.android.IntentIntegrator
import kotlinx.coroutines.CompletableDeferred

/**
 * Starts the zxing capture screen from a fragment and hands back the scanned text.
 *
 * The scan is started with the fragment's startActivityForResult, so the fragment must forward its
 * onActivityResult to [onActivityResult]. A cancelled or unreadable scan gives an empty string.
 */
class BarcodeScanner {

    /** Completed by [onActivityResult]; replaced by each new scan. */
    private var pendingResult: CompletableDeferred<String>? = null

    /**
     * Opens the scanner and suspends until its result arrives.
     *
     * @param formats which kinds of codes to look for; all kinds when null.
     * @return the scanned contents, or "" when the scan was cancelled.
     */
    suspend fun scan(fragment: Fragment, formats: NFPluginParser.BarcodeFormats? = null): String {
        // A scan still waiting is ended with no result before the new one starts.
        pendingResult?.complete("")
        val result = CompletableDeferred<String>()
        pendingResult = result
        IntentIntegrator.forSupportFragment(fragment)
            .setOrientationLocked(true)
            .setBeepEnabled(true)
            .initiateScan(desiredFormats(formats))
        return result.await()
    }

    /**
     * Takes the result of the capture screen; results of other requests are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data) ?: return
        pendingResult?.complete(result.contents ?: "")
        pendingResult = null
    }

    /** All kinds is null, as IntentIntegrator.ALL_CODE_TYPES stands for them. */
    private fun desiredFormats(formats: NFPluginParser.BarcodeFormats?): Collection<String>? = when {
        formats == null || (formats.supportQR && formats.supportBarcode) -> IntentIntegrator.ALL_CODE_TYPES
        formats.supportQR -> listOf(IntentIntegrator.QR_CODE)
        formats.supportBarcode -> IntentIntegrator.ONE_D_CODE_TYPES
        else -> IntentIntegrator.ALL_CODE_TYPES
    }
}
