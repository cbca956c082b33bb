/*
 * Tracks the user's current team in memory and in the encrypted Team.db. initDatabase must run
 * after the lateinit fields are set: it prepares the database, loads the saved team and registers
 * for events. On TeamsUpdatedEvent it fetches the user's team from the server, matches it against
 * the event's teams, fills in details and saves it as current. TeamRemovedEvent and clearLocalData
 * drop it.
 */
package com.pelberen.sdk.services.teamService

import android.content.Context
import com.pelberen.sdk.common.logging.logError
import com.pelberen.sdk.http.RetrofitManager
import com.pelberen.sdk.models.EventBusType
import com.pelberen.sdk.models.Members
import com.pelberen.sdk.models.Team
import com.pelberen.sdk.models.TeamForUser
import com.pelberen.sdk.models.contacts.Contact
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper
import com.pelberen.sdk.services.contactsService.ContactServiceBase
import com.pelberen.sdk.services.xmpp.XmppService
import app.core.PelbeRenManager
import org.greenrobot.eventbus.Subscribe
import teamevents.TeamChangedEvent
import teamevents.TeamRemovedEvent
import teamevents.TeamsUpdatedEvent
import app.helpers.EventBusRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import network.ApiResponse
import network.ResponseCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class TeamService {
    /**
     * All lateinit fields must be assigned before initDatabase or any event handler runs, or
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var xmppService: XmppService
    private val logger = LoggerFactory.getLogger("TeamService")
    /**
     * Changed by initDatabase, both onEvent handlers, onTeamRemoved and clearLocalData.
     */
    var team: Team? = null
        private set

    lateinit var pelbeRenSdk: PelbeRenManager

    lateinit var retrofitManager: RetrofitManager
    lateinit var contactsService: ContactServiceBase

    private var dbHelper: TeamDbHelper? = null
    private var dao: TeamDao? = null

    /**
     * A null members list gives an empty list. For example, with known leader A and unknown member
     * B, the result is A's stored contact marked as leader, followed by a new Contact carrying B's
     * id and name.
     */
    private fun toContacts(
        members: java.util.ArrayList<Members>?
    ): List<Contact> {
        val contacts = java.util.ArrayList<Contact>()
        members?.let {
            for (m in it) {
                val contact = contactsService.getContact(m.userId)
                if (contact != null) {
                    // This changes the object returned by contactsService, and a null isLeader
                    // counts as false.
                    contact.isTeamLeader = m.isLeader == true
                    contacts.add(contact)
                } else {
                    val c = Contact()
                    m.userId?.let {
                        c.id = it
                    }
                    c.displayName = m.displayName
                    c.isTeamLeader = m.isLeader == true
                    contacts.add(c)
                }
            }
        }
        return contacts
    }

    private fun applyTeamData(
        teamForServer: TeamForUser?,
        team: Team
    ) {
        // A null teamForServer sets each field to null and the contact list to empty.
        team.organizationId = teamForServer?.organizationId
        team.createdAt = teamForServer?.createdAt
        team.updatedAt = teamForServer?.updatedAt
        team.teamContacts = toContacts(teamForServer?.members)
    }

    fun onTeamRemoved(teamId: String?) {
        // A null teamId with no current team matches here but changes nothing.
        if (teamId == team?.id) {
            team?.let { dao?.delete(it) }
            team = null
        }
    }

    fun initDatabase() {
        val password = EncryptedDatabaseHelper.getPassPhrase(context)
        // The file is encrypted before Room opens it with the same passphrase, then the saved team
        // is loaded.
        EncryptedDatabaseHelper.encryptDatabase(context, "Team.db", password)
        dbHelper = TeamDbHelper.getDatabase(context)
        dao = dbHelper?.getDao()
        team = dao?.getTeam()

        // Registered after the dao and team are loaded, so handlers see them.
        EventBusRegistry.registerAll(this)
    }

    fun clearLocalData() {
        // The flag is cleared later on the IO dispatcher, while the in-memory team is cleared at
        // once.
        GlobalScope.launch(Dispatchers.IO) {
            dao?.deleteAll()
        }
        team = null
    }

    @Subscribe
    public fun onEvent(event: TeamsUpdatedEvent) {
        val currentContact = contactsService.getCurrentUser()
        // A null current user id is passed on unchanged.
        retrofitManager.getTeamForUser(currentContact?.id, object : ResponseCallback<TeamForUser> {
            override fun onFailure(error: Throwable?) {
                logger.logError(error?.message)
            }

            override fun onResponse(response: ApiResponse<TeamForUser>?) {
                response?.let {
                    it.body?.let { teamForServer ->
                        val currentTeam =
                            event.getTeams().firstOrNull { team -> team.id == teamForServer.teamId }
                        if (currentTeam != null) {
                            applyTeamData(teamForServer, currentTeam)
                            // Posted also when there was no team before, and posted before team is
                            // reassigned.
                            if (team?.id != currentTeam.id) {
                                EventBusRegistry.getBus(EventBusType.GENERAL).post(
                                    TeamChangedEvent(currentTeam.name)
                                )
                            }
                            team = currentTeam
                            // Clear any saved flag, store the row, then flag it, so getTeam
                            // returns this team alone.
                            dao?.deleteAll()
                            dao?.insert(currentTeam)
                            dao?.saveCurrentTeamId(currentTeam.id)
                        }
                    }
                }
            }

        })
    }

    @Subscribe
    public fun onEvent(event: TeamRemovedEvent) {
        // Only the second part of each removed pair is compared with the current team id.
        event.getRemovedTeams().map { it.second }.firstOrNull { it == team?.id }?.let {
            onTeamRemoved(it)
        }
    }


}
