package util2

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.localization.LocalizedStrings

/**
 * Looks up the app's strings through [LocalizedStrings], so an organization's own wording wins over the
 * packaged one. A fragment or view is resolved through its context; with no context at all the cached
 * strings of [LocalizedStrings] are used.
 */
object StringResolver {
    @JvmStatic
    fun resolve(context: Context?, @StringRes id: Int, vararg args: Any?): String =
        LocalizedStrings.getString(context, id, *args) ?: "---"

    @JvmStatic
    fun resolve(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String =
        resolve(fragment.context, id, *args)

    @JvmStatic
    fun resolve(view: View, @StringRes id: Int, vararg args: Any?): String =
        resolve(view.context, id, *args)

    @JvmStatic
    fun getString(context: Context?, @StringRes id: Int, vararg args: Any?): String = resolve(context, id, *args)

    @JvmStatic
    fun getString(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String = resolve(fragment, id, *args)

    @JvmStatic
    fun getFormattedString(context: Context?, @StringRes id: Int, vararg args: Any?): String =
        resolve(context, id, *args)

    @JvmStatic
    fun fromContext(context: Context?, @StringRes id: Int, vararg args: Any?): String = resolve(context, id, *args)

    @JvmStatic
    fun withArgs(context: Context?, @StringRes id: Int, vararg args: Any?): String = resolve(context, id, *args)

    @JvmStatic
    fun contextRes(context: Context?, @StringRes id: Int, vararg args: Any?): String = resolve(context, id, *args)

    @JvmStatic
    fun res(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String = resolve(fragment, id, *args)

    @JvmStatic
    fun fromFragment(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String =
        resolve(fragment, id, *args)

    @JvmStatic
    fun resolveFor(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String =
        resolve(fragment, id, *args)

    @JvmStatic
    fun resolveForFragment(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String =
        resolve(fragment, id, *args)

    @JvmStatic
    fun getFragmentString(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String =
        resolve(fragment, id, *args)
}
