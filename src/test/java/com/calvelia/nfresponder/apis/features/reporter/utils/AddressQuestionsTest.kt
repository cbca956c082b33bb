package com.calvelia.nfresponder.apis.features.reporter.utils

import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The reporter's address questions come from the organisation's code list, written as it is typed in, with a space
 * after a comma.
 */
@RunWith(RobolectricTestRunner::class)
class AddressQuestionsTest {

    @Test
    fun codeListWithATrailingSpaceGivesItsQuestions() {
        ConfigurationStore.restoreAndGet(null).orgConfigs = OrgConfigData(
            JSONArray().put(JSONObject().put("ConfigurationId", 66).put("ConfigurationValue", "1, 2, "))
        )
        loadQuestions()
        assertEquals(listOf(1, 2), getQuestionsForType(AddressResult.Type.Address)?.map { it.code })
    }
}
