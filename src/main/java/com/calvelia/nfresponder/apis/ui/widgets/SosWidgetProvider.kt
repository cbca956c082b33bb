/*
 * Home-screen widget provider that, on each update, makes the widget's button open SplashActivity
 * with a fixed data URI carrying a panic query parameter. Each widget id gets its own
 * PendingIntent.
 */
package com.calvelia.nfresponder.apis.ui.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.SplashActivity

class SosWidgetProvider: AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val allIds = appWidgetIds

        val uri = Uri.Builder()
            .scheme("safeapp1")
            .authority("safeapp1")
            .appendQueryParameter("panic", "sometime")
            .build()

        for (appWidgetId in allIds) {
            val emergencyIntent = Intent(context, SplashActivity::class.java).setData(uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Gives each widget a different request code, so their PendingIntents are kept apart;
            // widget id 5 gives 0xFFF0 or 5 = 0xFFF5.
            val pendingIntentID = 0xFFF0 or appWidgetId
            // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent in place, and
            // Android 12 and later require the mutability flag to be stated.
            val emergencyPendingIntent = PendingIntent.getActivity(context, pendingIntentID, emergencyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

            val views = RemoteViews(context.packageName, R.layout.sos_widget_layout)
            views.setOnClickPendingIntent(R.id.friendly_button, emergencyPendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
