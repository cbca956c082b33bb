package com.calvelia.nfresponder.apis.model.configuration.datastructs

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The signed-in user's details are stored as toJson writes them and read back with fromJson when the app starts
 * again (ConfigurationStore's UserDetailsStorage): the user's policy and departments come back as the server sent them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserDetailsStoreTest {

    private val fromServer = JSONObject(
        """{"UserId": 41, "OrganizationId": 7, "ProfileId": 12, "UserPolicyId": "policy-night-shift",
           "DepartmentsList": [{"DepartmentId": 4, "DepartmentName": "Fire", "IsInActive": false}]}"""
    )

    private fun storedAndRestored(): UserDetails =
        UserDetails().fromJson(JSONObject(UserDetails().fromJson(fromServer).toJson().toString()))

    @Test
    fun thePolicyIdComesBack() {
        assertEquals("policy-night-shift", storedAndRestored().userPolicyId)
    }

    @Test
    fun theDepartmentIdComesBack() {
        assertEquals(listOf(4 to "Fire"), storedAndRestored().departments.map { it.id to it.caption })
    }
}
