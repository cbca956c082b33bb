package com.zoho.livechat.android.modules.messages.ui.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.FileUtils
import prefs.AppPrefs

/**
 * Moves toward position in up to two posted phases. callback runs only after a scroll event finds
 * position within findFirstVisibleItemPosition()..findLastVisibleItemPosition(). Throws if the layout manager is not a LinearLayoutManager.
 */
internal fun RecyclerView.doSmoothLandingScroll(
    position: Int,
    isReverse: Boolean,
    callback: (() -> (Unit))? = null,
    smoothScrollDistance: Int? = null
) {
    val layoutManager = layoutManager as? LinearLayoutManager
        ?: throw IllegalStateException("Need to be used with a LinearLayoutManager or subclass of it")
    // The step is half the screen height, truncated to Int. For example, 1920 gives 960.
    val count = FileUtils.toIntOrZero((AppPrefs.getScreenHeight() * 0.5))

    // Invokes the callback once the target position has scrolled into view
    fun scrollUntilVisible() {
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstPos = layoutManager.findFirstVisibleItemPosition()
                val lastPos = layoutManager.findLastVisibleItemPosition()

                if (position in firstPos..lastPos) {
                    // The listener removes itself before invoking callback, so callback fires at
                    // most once.
                    recyclerView.removeOnScrollListener(this)
                    callback?.invoke()
                }
            }
        })
    }

    fun smoothScrollStep(position: Int, isReverse: Boolean, count: Int, distance: Int? = null) {
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        val lastPos = layoutManager.findLastVisibleItemPosition()

        if (position in firstPos..lastPos) {
            scrollBy(0, (if (isReverse) count else -count) / 2)
            // This is posted so the preceding scrollBy is applied before smoothScrollToPosition runs and the listener
            // is attached.
            post {
                smoothScrollToPosition(position)
                scrollUntilVisible()
            }
        } else {
            // Jump to the target, step back from it, then finish with a smooth scroll
            layoutManager.scrollToPosition(position)
            post {
                // When given, distance is applied before the count offset. Each step is posted so
                // the previous scroll settles first.
                if (distance != null) {
                    scrollBy(0, if (isReverse) -distance else distance)
                    post {
                        scrollBy(0, if (!isReverse) -count else count)
                        post {
                            smoothScrollBy(0, if (isReverse) -count else count)
                            scrollUntilVisible()
                        }
                    }
                } else {
                    scrollBy(0, if (!isReverse) -count else count)
                    post {
                        smoothScrollBy(0, if (isReverse) -count else count)
                        scrollUntilVisible()
                    }
                }
            }
        }
    }

    val firstPos = layoutManager.findFirstVisibleItemPosition()
    val lastPos = layoutManager.findLastVisibleItemPosition()

    if (position in firstPos..lastPos) {
        smoothScrollToPosition(position)
        scrollUntilVisible()
    } else {
        // It nudges half a step first. If position is still outside findFirstVisibleItemPosition()..findLastVisibleItemPosition(), smoothScrollStep
        // jumps to it.
        scrollBy(0, (if (isReverse) -count else count) / 2)
        post {
            smoothScrollStep(position, isReverse, count, smoothScrollDistance)
        }
    }
}
