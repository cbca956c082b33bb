package com.zoho.livechat.android.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import androidx.core.content.ContextCompat

/** Reads colours and drawables from the chat's theme attributes, and builds the chat's plain shapes. */
object ThemeUtils {

    /** The colour that theme attribute [attr] names, or 0 when the theme does not set it. */
    @JvmStatic
    fun resolveColor(context: Context?, attr: Int): Int {
        context ?: return 0
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
            ContextCompat.getColor(context, value.resourceId)
        } else value.data
    }

    @JvmStatic fun getColorAttribute(context: Context?, attr: Int): Int = resolveColor(context, attr)
    @JvmStatic fun getAttrColor(context: Context?, attr: Int): Int = resolveColor(context, attr)
    @JvmStatic fun getAttributeColor(context: Context?, attr: Int): Int = resolveColor(context, attr)
    @JvmStatic fun getColorAttr(context: Context?, attr: Int): Int = resolveColor(context, attr)
    @JvmStatic fun getColorFromAttr(context: Context?, attr: Int): Int = resolveColor(context, attr)
    @JvmStatic fun getColor(context: Context?, attr: Int): Int = resolveColor(context, attr)
    @JvmStatic fun getThemeColor(context: Context?, attr: Int): Int = resolveColor(context, attr)

    /** The theme's accent colour. */
    @JvmStatic
    fun getAccentColor(context: Context?): Int = resolveColor(context, android.R.attr.colorAccent)

    @JvmStatic
    fun getThemeColor(context: Context?): Int = getAccentColor(context)

    @JvmStatic
    fun getButtonTextColor(context: Context?): Int = resolveColor(context, android.R.attr.textColorPrimaryInverse)

    /** The resource id that theme attribute [attr] points at, or 0. */
    @JvmStatic
    fun getResourceIdAttribute(context: Context?, attr: Int): Int {
        context ?: return 0
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.resourceId else 0
    }

    /** "DARK" when the theme is a dark one, else "LIGHT". */
    @JvmStatic
    fun getThemeName(context: Context?): String {
        context ?: return "LIGHT"
        val value = TypedValue()
        val isLight = context.theme.resolveAttribute(android.R.attr.isLightTheme, value, true) && value.data != 0
        return if (isLight) "LIGHT" else "DARK"
    }

    /** [color] with its alpha set to [alphaPercent] percent. */
    @JvmStatic
    fun getColorWithAlpha(color: Int, alphaPercent: Int): Int =
        Color.argb(Math.round(255 * alphaPercent / 100f), Color.red(color), Color.green(color), Color.blue(color))

    /** A filled shape, [shape] being a GradientDrawable shape such as RECTANGLE (0) or OVAL (1). */
    @JvmStatic
    fun createShapeDrawable(shape: Int, color: Int): Drawable = GradientDrawable().apply {
        this.shape = shape
        setColor(color)
    }

    /** A filled shape with corner radius [radius] and, when [strokeWidth] is above zero, a border. */
    @JvmStatic
    fun createBackgroundDrawable(shape: Int, color: Int, radius: Float, strokeWidth: Int, strokeColor: Int): Drawable =
        GradientDrawable().apply {
            this.shape = shape
            setColor(color)
            cornerRadius = radius
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }

    @JvmStatic
    fun createDrawable(shape: Int, color: Int, radius: Float, strokeWidth: Int, strokeColor: Int): Drawable =
        createBackgroundDrawable(shape, color, radius, strokeWidth, strokeColor)
}
