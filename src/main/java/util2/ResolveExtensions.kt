package util2

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

// Short forms of StringResolver for contexts (activities, views' contexts) and fragments.

@JvmName("resolveValue")
fun resolve(context: Context?, @StringRes id: Int, vararg args: Any?): String =
    StringResolver.resolve(context, id, *args)

fun Context.resolve(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)

fun Fragment.resolve(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)

@JvmName("resolveStringValue")
fun resolveString(context: Context?, @StringRes id: Int, vararg args: Any?): String =
    StringResolver.resolve(context, id, *args)

fun Context.resolveString(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)

fun Fragment.resolveString(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)

fun Fragment.resolveText(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)

fun Fragment.stringOf(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)

@JvmName("localizedStringValue")
fun localizedString(fragment: Fragment, @StringRes id: Int, vararg args: Any?): String =
    StringResolver.resolve(fragment, id, *args)

fun Context.localizedString(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)

fun Fragment.localizedString(@StringRes id: Int, vararg args: Any?): String = StringResolver.resolve(this, id, *args)
