package start

import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelsFragment
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupEvent
import com.calvelia.nfresponder.apis.features.editgroup.presentation.EditGroupViewModel
import com.calvelia.nfresponder.apis.features.editgroup.ui.EditGroupActivity
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.AdHocViewModel
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupEvent
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupUiState
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.CreateGroupViewModel
import com.calvelia.nfresponder.apis.features.zenbelor.presentation.MelsaDexEvent
import com.calvelia.nfresponder.apis.features.zenbelor.ui.CreateGroupActivity
import com.calvelia.nfresponder.apis.features.zenbelor.ui.MelsaDexActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.SystemClock
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.calvelia.nfresponder.apis.features.channels.ui.chatcompose.ChatFragmentCompose
import com.calvelia.nfresponder.apis.ui.screens.MainActivity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.SdkManagerImpl
import app.device.AndroidConnectivityMonitor
import app.helpers.EventBusRegistry
import app.sip.events.PttEvent
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.ui.ChannelsTalkButtonFragment
import com.calvelia.nfresponder.apis.features.channels.ui.channel.ChannelsListFragment
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.PttState
import com.pelberen.sdk.models.sip.RegisterState
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * From the app's start, with the push-to-talk SDK signed in (prosody, stubs/xmpp-server), the responder opens the
 * dashboard's Channels button: the screen lists the user's channels from the responder stand-in, and the talk button
 * under the list gets the floor on the selected channel at each of five presses and gives it back at each release. The
 * channel's chat shows its history, and a text sent from the chat's own field and send button reaches the Socket.IO
 * chat stand-in (stubs/chat-server), which stores it. A group is made, renamed and trimmed; with its chat open, five
 * presses get the floor on the group, which the talk bar names. The list's empty-state text stays hidden while groups
 * are listed.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelsFromStartTest {

    private val ptt = LinkedBlockingQueue<String>()

    /** The contacts (channels' external ids) the floor was got on. */
    private val floors = LinkedBlockingQueue<String>()

    @Subscribe
    fun onEvent(e: PttEvent) {
        if (e.state == PttState.Active) floors.add(e.contactId)
        ptt.add("${e.state}")
    }

    @Test
    fun channelsFromTheDashboard() {
        val chatPort = freePort()
        ResponderStandIn("--xmpp-host", "127.0.0.1", "--chat-url", "http://127.0.0.1:$chatPort").use { standIn ->
            val chatLog = File(standIn.data, "chat-server.log")
            val chat = ProcessBuilder(File("stubs/chat-server/run.sh").absolutePath, "--port", "$chatPort", "--data", standIn.data.path)
                .redirectErrorStream(true).redirectOutput(chatLog).start()
            val xmpp = runCatching { XmppStandIn() }.onFailure { chat.destroy() }.getOrThrow()
            try {
                trust(File(standIn.data, "tls-cert.pem"), xmpp.certificate)
                val app = prepareDevice(standIn.httpsPort)
                networkUp(app)
                ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
                val main = walkToMain(signInAsResponder(standIn.httpsPort))

                // The SDK that the app started signs in to XMPP and registers its SIP account.
                val sdk = SdkManagerImpl.getInstance(app)
                waitFor("SDK signed in to XMPP", 60) { sdk.xmppService.isConnectedAndAuthenticated }
                networkUp(app)
                waitFor("network seen by the SDK", 10) { AndroidConnectivityMonitor.getInstance(app).connected == true }
                waitFor("SIP account registered", 60) { sdk.sipService.registerState == RegisterState.Registered }

                // The dashboard's Channels button lists the user's channels.
                waitFor("the dashboard's Channels button", 60) { viewWithText(main.window.decorView, "Channels") != null }
                clickableAncestor(viewWithText(main.window.decorView, "Channels")!!).performClick()
                waitFor("the channels list", 60) {
                    val list = fragmentOn<ChannelsListFragment>(main)?.view?.findViewById<RecyclerView>(R.id.recyclerView)
                    list != null && viewWithText(list, "All responders") != null
                }
                assertTrue(standIn.logged("GET /api2/\\S*/organization/1001/V2/PTT/groups -> 200"))
                // With groups listed, the list's empty-state text is not shown.
                val emptyText = fragmentOn<ChannelsListFragment>(main)!!.requireView().findViewById<TextView>(R.id.emptyStateText)
                assertEquals(main.getString(R.string.ad_hoc_group_empty_state_message), emptyText.text.toString())
                assertFalse("the empty-state text beside the groups", emptyText.isShown)

                // The talk button under the list: each press gets the floor on the channel, each release gives it back.
                waitFor("the talk button", 30) { fragmentOn<ChannelsTalkButtonFragment>(main)?.view?.isShown == true }
                val talk = fragmentOn<ChannelsTalkButtonFragment>(main)!!.requireView().findViewById<View>(R.id.pttImageButton)
                EventBusRegistry.registerFor(this, EventBusType.SIP)
                // The recorders that the talk button reads the voice level from, as each read meets them.
                val recorders = ConcurrentHashMap.newKeySet<AudioRecord>()
                ShadowAudioRecord.setSourceProvider { recorders.add(it); object : ShadowAudioRecord.AudioRecordSource {} }
                repeat(5) { talkOnce(talk, "All responders") }
                assertTrue(floors.toList().toString(), floors.toList() == List(5) { "1" })
                // Each release frees its press's recorder, and with it the microphone.
                waitFor("the 5 recorders released", 10) { recorders.size == 5 && recorders.all { it.state == AudioRecord.STATE_UNINITIALIZED } }

                // The channel's chat: the history the chat stand-in keeps, then a text typed and sent from the chat.
                waitFor("the app's chat socket", 60) { chatLog.readText().contains("user 5001") }
                val list = fragmentOn<ChannelsListFragment>(main)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
                clickableAncestor(viewWithText(list, "All responders")!!).performClick()
                waitFor("the chat's history", 30) { chatNodes(main).any { textOf(it).contains("Crew 2 on standby at the river gauge") } }
                chatNodes(main).first { it.config.contains(SemanticsActions.SetText) }
                    .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Water at the second marker"))
                var send: SemanticsNode? = null
                waitFor("the send button", 10) {
                    send = chatNodes(main).firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Send") }
                    send != null
                }
                send!!.config[SemanticsActions.OnClick].action!!.invoke()
                val stored = File(standIn.data, "chat-messages.jsonl")
                waitFor("the text stored by the chat stand-in", 30) {
                    stored.readLines().any { it.contains("Water at the second marker") && it.contains("\"mobileUserId\":5001") && it.contains("\"entityId\":\"1\"") }
                }
                fragmentOn<ChannelsFragment>(main)!!.childFragmentManager.popBackStackImmediate()

                // Groups: the list's add button opens the people picker, whose create button opens the new group's
                // screen; two members found by name are picked and the named group is created on the stand-in.
                val groups = fragmentOn<ChannelsListFragment>(main)!!
                groups.requireView().findViewById<View>(R.id.fab_ad_hoc).performClick()
                val (picker, pickerIntent) = started(main, MelsaDexActivity::class.java)
                picker.getViewModel<AdHocViewModel>().actionSubmitter(CreateGroupEvent.OnCreateGroupClicked)
                val (create, createIntent) = started(picker, CreateGroupActivity::class.java)
                val creating = create.getViewModel<CreateGroupViewModel>()
                // Each step waits for the screen's state to show the last, as a user's next tap would.
                for (name in listOf("Ortega", "Toni")) {
                    creating.actionSubmitter(MelsaDexEvent.SearchQueryChanged(name))
                    waitFor("$name found", 30) { creating.state.value.uiState.searchResults.any { it.name.contains(name) } }
                    creating.actionSubmitter(MelsaDexEvent.NameClicked(creating.state.value.uiState.searchResults.first { it.name.contains(name) }))
                    waitFor("$name picked", 10) { creating.state.value.uiState.selectedPeople.any { it.name.contains(name) } }
                }
                creating.actionSubmitter(MelsaDexEvent.NextClicked)
                waitFor("the name step", 10) { creating.state.value.uiState.screen == CreateGroupUiState.ScreenType.FINALIZE_GROUP_CREATION }
                creating.actionSubmitter(MelsaDexEvent.GroupNameChanged("Flood team"))
                waitFor("the name typed", 10) { creating.state.value.uiState.groupName == "Flood team" }
                creating.actionSubmitter(MelsaDexEvent.CreateGroupClicked)
                waitFor("the group created", 30) { create.isFinishing }
                assertTrue(standIn.logged("POST /api2/\\S*/organization/1001/V2/PTT/Groups/Adhoc -> 200"))
                assertTrue(standIn.state().contains("\"Flood team\""))
                shadowOf(picker).receiveResult(createIntent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
                waitFor("the picker closed", 10) { picker.isFinishing }
                shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

                // The group's row, long-pressed, opens its edit screen: renamed, then a member removed, each stored.
                fragmentOn<ChannelsFragment>(main)!!.childFragmentManager.popBackStackImmediate()
                waitFor("the group listed", 30) { viewWithText(groups.requireView(), "Flood team") != null }
                var row = viewWithText(groups.requireView(), "Flood team")!!
                while (row.parent !is RecyclerView) row = row.parent as View
                row.performLongClick()
                val (edit, _) = started(main, EditGroupActivity::class.java)
                val editing = edit.getViewModel<EditGroupViewModel>()
                waitFor("the group's members", 30) { editing.state.value.uiState.members.size == 3 }
                editing.actionSubmitter(EditGroupEvent.GroupNameChanged("Flood crew"))
                waitFor("the group renamed", 30) { editing.state.value.uiState.groupName == "Flood crew" && standIn.state().contains("\"Flood crew\"") }
                editing.actionSubmitter(EditGroupEvent.NameRemoveClicked(editing.state.value.uiState.members.first { it.name.contains("Toni") }))
                waitFor("the member removed", 30) { editing.state.value.uiState.members.size == 2 }
                assertTrue(editing.state.value.uiState.members.none { it.name.contains("Toni") })

                // With the group's chat open, the talk button under it talks on the group.
                edit.finish()
                clickableAncestor(viewWithText(groups.requireView(), "Flood")!!).performClick()
                waitFor("the group's chat", 30) { fragmentOn<ChatFragmentCompose>(main)?.view != null }
                floors.clear()
                repeat(5) { talkOnce(talk, "the group") }
                assertTrue(floors.toList().toString(), floors.size == 5 && floors.all { it.startsWith("adhoc-") })
                // The talk bar names the group it talks on.
                val bar = fragmentOn<ChannelsTalkButtonFragment>(main)!!.requireView()
                assertEquals("Flood crew", bar.findViewById<TextView>(R.id.channelNameTextView).text.toString())
                assertEquals("2 members", bar.findViewById<TextView>(R.id.channelMembersCountTextView).text.toString())
            } finally {
                chat.destroy()
                xmpp.close()
            }
        }
    }

    /** A press on the talk button until the floor is got (Active), then the release until it is given back (None). */
    private fun talkOnce(talk: View, channel: String) {
        val down = SystemClock.uptimeMillis()
        val seen = mutableListOf<String>()
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        waitFor("the floor on $channel", 30) { ptt.drainTo(seen); assertTrue("$channel: $seen", "Error" !in seen); "Active" in seen }
        talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        waitFor("the floor given back on $channel", 20) { ptt.drainTo(seen); seen.last() == "None" }
        // a moment before the next press, as a user's thumb takes (the SDK drops a press within 350 ms of the last)
        repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(200) }
    }

    /** The open chat's semantics nodes, merged as a user's touch meets them, measured as a frame would. */
    private fun chatNodes(main: MainActivity): List<SemanticsNode> {
        val root = (fragmentOn<ChatFragmentCompose>(main)?.view as? ComposeView)?.getChildAt(0) as? RootForTest ?: return emptyList()
        root.measureAndLayoutForTest()
        return root.semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun textOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    /** The screen of [type] that [from] started (for a result), created as the system would, with the intent that started it. */
    private fun <T : Activity> started(from: Activity, type: Class<T>): Pair<T, Intent> {
        var next: Intent? = null
        waitFor("${type.simpleName} started", 30) {
            next = generateSequence { shadowOf(from.application).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            next != null
        }
        return Robolectric.buildActivity(type, next).setup().get() to next!!
    }
}
