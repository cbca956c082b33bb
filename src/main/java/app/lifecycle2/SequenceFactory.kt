/*
 * Maps each lifecycle SequenceType to a concrete Sequence instance, passing the caller's Context
 * and the type itself to its constructor.
 */
package app.lifecycle2

import android.content.Context
import com.calvelia.nfresponder.apis.lifecycle.sequences.KeepAliveSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.LogoutSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.NoOpSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.NotificationSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.RefreshConfigSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.Sequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.lifecycle.sequences.SetupSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.ShellRestartSequence
import com.calvelia.nfresponder.apis.lifecycle.sequences.WakeySequence

object SequenceFactory {

    fun createSequence(context: Context, type : SequenceType): Sequence {
        // The when has no else branch, so as an expression it must cover every SequenceType; a new
        // type will not compile until a branch is added here.
        return when(type) {
            // Several types map to differently named classes; for example, BOOT builds a
            // ShellRestartSequence and ACTION builds a NotificationSequence.
            SequenceType.BOOT -> ShellRestartSequence(context, type)
            SequenceType.SETUP -> SetupSequence(context, type)
            SequenceType.LOGOUT -> LogoutSequence(context, type)
            SequenceType.DUMMY -> NoOpSequence(context, type)
            SequenceType.REFRESH_CONFIG -> RefreshConfigSequence(context, type)
            SequenceType.WAKEY_WAKEY -> WakeySequence(context, type)
            SequenceType.ACTION -> NotificationSequence(context, type)
            SequenceType.ALARM_CLOCK_KEEP_ALIVE -> KeepAliveSequence(
                context,
                type
            )
        }
    }
}
