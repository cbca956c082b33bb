package inflation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Inflates [layout] with this group as its parent, without adding it. */
fun ViewGroup.inflate(@LayoutRes layout: Int): View =
    LayoutInflater.from(context).inflate(layout, this, false)

/** Inflates [layout] into this group; with [attach] the new view is added to it. */
fun ViewGroup.inflateInto(@LayoutRes layout: Int, attach: Boolean): View =
    LayoutInflater.from(context).inflate(layout, this, attach)
