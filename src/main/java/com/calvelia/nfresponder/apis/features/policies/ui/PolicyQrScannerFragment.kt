/*
 * Runs one barcode scan when the fragment first resumes. If the scanned text is not blank, it
 * navigates to the explicit asset lookup search with that text as a QR code search argument. Once
 * the scan ends, the fragment finishes itself whatever the result. The scanner is created lazily,
 * and the fragment's activity results are forwarded to it.
 */
package com.calvelia.nfresponder.apis.features.policies.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.arguments.ScreenArguments
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import barcode.BarcodeScanner

class PolicyQrScannerFragment : CustomArgsFragment() {
    private val scannerLazy = lazy { createScanner() }

    private fun getScanner(): BarcodeScanner = scannerLazy.value

    private fun createScanner(): BarcodeScanner =
        BarcodeScanner()

    // Lets the scan start only once, on the first resume.
    private var scanEnabled = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result reaches the scanner, after super, whichever request code it carries.
        getScanner().onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.barcode_scanner_layout, container, false)
            .also {
                // Registered when the view is created; onResume then fires on each resume of the
                // fragment.
                lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onResume(owner: LifecycleOwner) {
                        if (!scanEnabled) return

                        // Cleared before launching, so a resume that comes while the scan
                        // coroutine is still running does not start a second scan.
                        scanEnabled = false
                        launchOnMain {
                            getScanner().scan(this@PolicyQrScannerFragment)
                                .takeIf { !it.isBlank() }?.let {
                                    navigateToScreen(ScreenNames.EXPLICIT_ASSET_LOOKUP_SEARCH,
                                        ScreenArguments.QrCodeSearch(it)
                                    )
                                }
                            // Runs after the scan whether or not it navigated.
                            finishFragment()
                        }
                    }
                })
            }
    }
}
