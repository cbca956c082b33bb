package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import appstate.ApplicationManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.fragments.ChatFragment

/**
 * The screen that shows a chat: it hosts [ChatFragment], which takes the screen's extras ("question", "chid",
 * "convID", ...) as its arguments, in the frame where the chat adds its pre-chat form and image viewer over it. The
 * image viewer hides its bottom navigation and the screen's bar while it is open, as it draws its own toolbar at the
 * window's top.
 */
open class ChatActivity : BaseActivity() {

    /** The screen's bottom navigation, when it has one. */
    var bottomNavigationView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.siq_articles_framelayout })
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            ApplicationManager.onChatScreenOpened()
            supportFragmentManager.beginTransaction()
                .replace(R.id.siq_articles_framelayout, ChatFragment().apply { arguments = intent.extras ?: Bundle() })
                .commitNow()
        }
    }

    fun setBottomNavigationVisibility(visibility: Int) {
        bottomNavigationView?.visibility = visibility
        if (visibility == View.VISIBLE) supportActionBar?.show() else supportActionBar?.hide()
    }
}
