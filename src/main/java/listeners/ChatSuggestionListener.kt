package listeners

import com.zoho.livechat.android.models.Department

/** The visitor picked a department from the suggestions. */
interface ChatSuggestionListener {
    fun onDepartmentClick(department: Department)
    fun startChatWithDepartment(department: Department, chatId: String)
}
