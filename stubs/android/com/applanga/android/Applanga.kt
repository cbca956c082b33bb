// Stand-in for the Applanga localization SDK's entry class (com.applanga.android.Applanga), which no registry
// serves. Only the members the app calls, written from their call sites. Strings come from the app's own Android
// resources; the localization service itself (downloads, over-the-air updates, screenshots) is not rebuilt.
package com.applanga.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.util.AttributeSet
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.l10n.LocalizationCallback
import java.util.Locale

object Applanga {

    @Volatile
    private var appContext: Context? = null

    /** Language chosen with [f]; null follows the device's locale. */
    @Volatile
    private var language: String? = null

    // Set-up and language

    /** Start-up: keeps the application context that [c] and [getString] without resources use. */
    @JvmStatic
    fun d(application: Application) {
        appContext = application.applicationContext
    }

    /** Sets the language (a language code such as "de" or "pt-BR"); null goes back to the device's locale. */
    @JvmStatic
    fun f(languageCode: String?) {
        language = languageCode?.takeIf { it.isNotBlank() }
    }

    /**
     * Refreshes the strings. They are the app's own resources, so there is nothing to fetch: the refresh
     * succeeds at once and a [LocalizationCallback] passed in is told so.
     */
    @JvmStatic
    fun g(context: Context) {
        if (appContext == null) appContext = context.applicationContext
        (context as? LocalizationCallback)?.onLocalizationUpdated(true)
    }

    /** The device's locale changed: drop the chosen language so the new device locale applies. */
    @JvmStatic
    fun i() {
        language = null
    }

    /**
     * The base context an activity attaches. With a language set through [f] that differs from the
     * context's own, the context gets a configuration with that locale, so its resources resolve the
     * strings of that language; otherwise the context is returned unchanged.
     */
    @JvmStatic
    fun v(base: Context?): Context? {
        if (base == null) return null
        val tag = language ?: return base
        val locale = Locale.forLanguageTag(tag)
        if (locale.language.isEmpty()) return base
        val current = base.resources.configuration.locales.get(0)
        if (current != null && current.language == locale.language &&
            (locale.country.isEmpty() || current.country == locale.country)) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    // Strings

    /**
     * Looks a string up by its resource entry name (e.g. "title" or "title_42") in the app's resources,
     * formatted with [args] when there are any. Null when no string has that name or before [d] ran.
     */
    @JvmStatic
    fun c(key: String, vararg args: Any?): String? {
        val context = appContext ?: return null
        val res = context.resources
        val id = res.getIdentifier(key, "string", context.packageName)
        if (id == 0) return null
        return format(res, id, args)
    }

    @JvmStatic
    fun getString(context: Context, @StringRes id: Int, vararg args: Any?): String =
        format(context.resources, id, args)

    @JvmStatic
    fun getString(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String =
        format(fragment.resources, id, args)

    /**
     * A string of [resources]; without resources the application's are used, and before [d] ran that
     * throws IllegalStateException.
     */
    @JvmStatic
    fun getString(resources: Resources?, @StringRes id: Int, vararg args: Any?): String {
        val res = resources ?: appContext?.resources
            ?: throw IllegalStateException("Applanga.d has not been called")
        return format(res, id, args)
    }

    private fun format(res: Resources, id: Int, args: Array<out Any?>): String =
        if (args.isEmpty()) res.getString(id) else res.getString(id, *args)

    // Views

    /**
     * Called for each view an activity inflates. The views already take their text from the app's
     * resources, so there is nothing to replace; null leaves the inflation to the activity.
     */
    @JvmStatic
    fun g(name: String?, context: Context?, attrs: AttributeSet?): View? = null

    /** The menu inflater of [activity]. */
    @JvmStatic
    fun a(activity: Activity): MenuInflater = activity.menuInflater

    /**
     * Localization of a web view's content. The pages bring their own text and the app's resources hold
     * no strings for them, so the stand-in leaves the web view as it is.
     */
    @JvmStatic
    fun a(webView: WebView) {
    }

    /** Sets the hint of [view] to a string of the app's resources. */
    @JvmStatic
    fun k(view: TextView?, @StringRes hintId: Int) {
        view?.setHint(hintId)
    }

    // Dialogs: android.app.AlertDialog.Builder

    @JvmStatic
    fun setTitle(builder: android.app.AlertDialog.Builder, @StringRes titleId: Int): android.app.AlertDialog.Builder =
        builder.setTitle(titleId)

    @JvmStatic
    fun setMessage(builder: android.app.AlertDialog.Builder, @StringRes messageId: Int): android.app.AlertDialog.Builder =
        builder.setMessage(messageId)

    @JvmStatic
    fun setPositiveButton(
        builder: android.app.AlertDialog.Builder,
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?
    ): android.app.AlertDialog.Builder = builder.setPositiveButton(textId, listener)

    @JvmStatic
    fun setNegativeButton(
        builder: android.app.AlertDialog.Builder,
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?
    ): android.app.AlertDialog.Builder = builder.setNegativeButton(textId, listener)

    // Dialogs: androidx.appcompat.app.AlertDialog.Builder

    @JvmStatic
    fun setTitle(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes titleId: Int
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setTitle(titleId)

    @JvmStatic
    fun setPositiveButton(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setPositiveButton(textId, listener)

    @JvmStatic
    fun setNegativeButton(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setNegativeButton(textId, listener)

    @JvmStatic
    fun setNeutralButton(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setNeutralButton(textId, listener)

    // The one-letter dialog helpers MessageComposerFragment still calls: title (u), message (m),
    // positive button (r, its "send anyway") and negative button (o, its "cancel").

    @JvmStatic
    fun u(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes titleId: Int
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setTitle(titleId)

    @JvmStatic
    fun m(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes messageId: Int
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setMessage(messageId)

    @JvmStatic
    fun r(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setPositiveButton(textId, listener)

    @JvmStatic
    fun o(
        builder: androidx.appcompat.app.AlertDialog.Builder,
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?
    ): androidx.appcompat.app.AlertDialog.Builder = builder.setNegativeButton(textId, listener)
}
