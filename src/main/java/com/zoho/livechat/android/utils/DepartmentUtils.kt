package com.zoho.livechat.android.utils

import com.zoho.livechat.android.models.Department
import java.util.concurrent.CopyOnWriteArrayList

/** The app's live chat departments, as the server last sent them. */
object DepartmentUtils {

    private val departments = CopyOnWriteArrayList<Department>()

    @JvmStatic
    fun setDepartments(list: List<Department>) {
        departments.clear()
        departments.addAll(list)
    }

    /** The departments, only the available ones when [onlyAvailable] is set, or only [departmentId] when given. */
    @JvmStatic
    fun getDepartments(onlyAvailable: Boolean, departmentId: String?, conversationId: String?): List<Department> =
        departments.filter { (!onlyAvailable || it.isAvailable) && (departmentId == null || it.id == departmentId) }

    @JvmStatic
    fun getDepartments(): List<Department> = departments.toList()

    @JvmStatic
    fun getDepartment(id: String?): Department? = id?.let { departmentId -> departments.firstOrNull { it.id == departmentId } }
}

typealias DepartmentUtil = DepartmentUtils
typealias DepartmentsUtil = DepartmentUtils
typealias ConversationUtil = DepartmentUtils
