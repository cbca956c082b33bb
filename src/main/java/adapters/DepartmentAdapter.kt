package adapters

import android.content.Context
import android.widget.ArrayAdapter
import com.zoho.livechat.android.models.Department

/** The departments the visitor can pick, shown by name; an unavailable one is marked. */
class DepartmentAdapter(context: Context?, private val departments: List<Department>) :
    ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, departments.map { label(it) }) {

    fun getDepartment(position: Int): Department = departments[position]

    private companion object {
        fun label(department: Department): String =
            if (department.isAvailable) department.name.orEmpty() else "${department.name.orEmpty()} (offline)"
    }
}
