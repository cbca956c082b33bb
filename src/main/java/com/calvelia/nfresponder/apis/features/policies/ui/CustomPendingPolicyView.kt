/*
 * A custom LinearLayout that inflates the pending-policy layout into itself and fills in its
 * message text. It is shown only when the injected UserUpdateRepo reports a status action, and
 * tapping it opens the policy screen.
 */
package com.calvelia.nfresponder.apis.features.policies.ui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.updates.repo.UserUpdateRepo
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util2.StringResolver

class CustomPendingPolicyView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), KoinComponent {
    private val userUpdateRepo: UserUpdateRepo by inject()

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.pending_policy_view_layout, this)
        findViewById<TextView>(R.id.pendingPolicyStatusUpdateMessageTextView)?.apply {
            text = StringResolver.fromContext(context, R.string.healthStatusUpdateMessage)
        }
        // The status action is read once, at construction: null hides the view with GONE, so it
        // takes no space. Nothing in this class checks it again.
        visibility = if (userUpdateRepo.getStatusAction() == null) View.GONE else View.VISIBLE
        setOnClickListener { view -> openPolicyScreen(context, view) }
    }

    private fun openPolicyScreen(ctx: Context, view: View) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the view's context need not be an Activity.
        // setFlags replaces any flags the helper already set.
        val intent = IntentHelper.createScreenIntent(ctx, ScreenNames.POLICY_SCREEN, 0L, true)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
