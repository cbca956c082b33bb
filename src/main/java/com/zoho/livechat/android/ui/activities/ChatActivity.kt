package com.zoho.livechat.android.ui.activities

import android.view.View

/** The screen that shows a chat; the image viewer hides its bottom navigation while it is open. */
open class ChatActivity : BaseActivity() {

    /** The screen's bottom navigation, when it has one. */
    var bottomNavigationView: View? = null

    fun setBottomNavigationVisibility(visibility: Int) {
        bottomNavigationView?.visibility = visibility
    }
}
