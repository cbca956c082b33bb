package com.calvelia.nfresponder.apis.model.dashboard.data_structs

import app.json2.JsonParser2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A dashboard task is cached as toJson writes it (DashboardDataStore's DashboardTasksStore) and shown from that cache
 * after a restart: an incident's kind name comes back as the server sent it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TaskDescriptorStoreTest {

    @Test
    fun theIncidentKindNameComesBack() {
        val fromServer = JSONObject(
            """{"DashboardQueryResponseItemType": 1, "IncidentId": 305, "IncidentKindName": "Fire alarm",
               "LocationDisplayName": "Harbour Road 3", "MessageHeader": ""}"""
        )
        val task = TaskDescriptor().fromJson(JsonParser2(fromServer)) as TaskDescriptor
        val restored = TaskDescriptor().fromJson(JsonParser2(JSONObject(task.toJson().toString()))) as TaskDescriptor
        assertEquals("Fire alarm", restored.kindName)
    }
}
