package com.calvelia.nfresponder.apis.ui.buildingblocks.nfc

import android.nfc.NfcAdapter
import android.nfc.Tag
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CompletableDeferred

/**
 * Reads one NFC tag for a fragment: switches its activity to reader mode and shows the scan
 * sheet until a tag comes in or the user closes the sheet.
 */
class NfcReader {

    private var sheet: NfcScanBottomSheet? = null
    private var pending: CompletableDeferred<String?>? = null

    /**
     * The tag id as upper-case hex, or null when the device has no NFC or the user cancelled.
     */
    suspend fun readTag(fragment: Fragment): String? {
        val activity = fragment.activity ?: return null
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return null
        val result = CompletableDeferred<String?>()
        pending?.complete(null)
        pending = result

        adapter.enableReaderMode(
            activity,
            { tag: Tag? -> result.complete(tag?.id?.let(::toHex)) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            null
        )

        sheet = NfcScanBottomSheet().also {
            it.onDismiss = { result.complete(null) }
            it.show(fragment.childFragmentManager, SHEET_TAG)
        }
        return result.await()
    }

    /**
     * Leaves reader mode and closes the scan sheet.
     */
    fun stopReading(fragment: Fragment) {
        pending?.complete(null)
        pending = null
        fragment.activity?.let { activity ->
            NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
        }
        sheet?.dismissAllowingStateLoss()
        sheet = null
    }

    companion object {
        private const val SHEET_TAG = "NfcScanBottomSheet"

        private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
    }
}
