package ui

import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

/**
 * Builds the intent of the zxing capture screen for a fragment and reads the screen's result, for
 * callers that launch the intent themselves (e.g. through an activity result launcher).
 */
class ScanIntegrator private constructor(private val integrator: IntentIntegrator) {

    fun setBarcodeFormats(formats: Collection<String>?): ScanIntegrator = apply {
        integrator.setDesiredBarcodeFormats(formats)
    }

    fun setOrientationLocked(locked: Boolean): ScanIntegrator = apply {
        integrator.setOrientationLocked(locked)
    }

    fun setBeepEnabled(enabled: Boolean): ScanIntegrator = apply {
        integrator.setBeepEnabled(enabled)
    }

    fun createScanIntent(): Intent = integrator.createScanIntent()

    companion object {
        /** The code formats a scan field recognises: the library's null, every format. */
        val SCAN_FORMATS: Collection<String>? = IntentIntegrator.ALL_CODE_TYPES

        fun forFragment(fragment: Fragment): ScanIntegrator =
            ScanIntegrator(IntentIntegrator.forSupportFragment(fragment))

        /** The scan result in [data], or null when [data] is not a result of the capture screen. */
        fun parseActivityResult(resultCode: Int, data: Intent?): IntentResult? =
            IntentIntegrator.parseActivityResult(resultCode, data)
    }
}
