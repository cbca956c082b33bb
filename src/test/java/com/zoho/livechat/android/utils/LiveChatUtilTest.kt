package com.zoho.livechat.android.utils

import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The pre-chat form's department check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveChatUtilTest {

    /** A form asking for the name and email besides a department field of one option offers one department. */
    @Test
    fun formWithOneDepartmentOptionAndOtherFieldsHasASingleDepartment() {
        val form = ChatConstants.PreChatForm(
            "Support",
            listOf(
                mapOf("type" to "name"),
                mapOf("type" to "department", "options" to listOf(mapOf("id" to "1", "name" to "Help desk"))),
                mapOf("type" to "email"),
            ),
        )
        assertTrue(LiveChatUtil.hasOnlySingleDepartment("conv-1", form.fields))
        assertTrue(LiveChatUtil.hasOnlySingleDepartment("conv-1", form))
    }
}
