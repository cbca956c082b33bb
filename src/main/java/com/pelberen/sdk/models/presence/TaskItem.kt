/*
 * Task entry with two output forms: Gson writes it under snake_case keys, and Smack writes it as a
 * self-closing task XML element with the same three attributes.
 */
package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.util.XmlStringBuilder
import java.io.Serializable

class TaskItem(
	@SerializedName("task_id") val taskId: String,
	@SerializedName("task_name") val taskName: String?,
	@SerializedName("task_status_id") var taskStatusId: String?
) : ExtensionElement, Serializable {

	override fun getElementName(): String? = null

	override fun getNamespace(): String? = null

	/**
	 * A null name or status becomes an empty attribute, so a null name gives task_name="".
	 */
	override fun toXML(xmlEnvironment: XmlEnvironment?): CharSequence {
		return XmlStringBuilder()
			.halfOpenElement("task")
			.attribute("task_id", taskId)
			.attribute("task_name", taskName ?: "")
			.attribute("task_status_id", taskStatusId ?: "")
			.closeEmptyElement()
	}
}
