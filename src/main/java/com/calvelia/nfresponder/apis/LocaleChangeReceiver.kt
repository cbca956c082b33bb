/*
 * Calls Applanga.i() only for the system locale-changed broadcast and ignores any other action.
 */
package com.calvelia.nfresponder.apis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.applanga.android.Applanga

class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_LOCALE_CHANGED) {
            Applanga.i()
        }
    }

    companion object
}
