/*
 * Identifies a form by template id, object id and object type; equality and hashing cover all
 * three, so it works as a map key or Serializable extra.
 */
package com.calvelia.nfresponder.apis.features.dynamic.model

import java.io.Serializable

class FormKeys(
	val templateId: Int,
	val objectId: Long = -1L,
	val objectType: Int = 1
) : Serializable {

	/**
	 * Matches only another FormKeys whose three values are all equal.
	 */
	override fun equals(other: Any?): Boolean {
		return other != null && other is FormKeys && templateId == other.templateId
			&& objectId == other.objectId && objectType == other.objectType
	}

	/**
	 * Standard 31-multiplier combine: FormKeys(1) gives 1, then 31*1 + 0 (the hash of -1L), then
	 * 31*31 + 1 = 962.
	 */
	override fun hashCode(): Int {
		var result = templateId.hashCode()
		result = 31 * result + objectId.hashCode()
		result = 31 * result + objectType.hashCode()
		return result
	}

	override fun toString(): String {
		return "FormKeys(templateId=$templateId, objectId=$objectId, objectType=$objectType)"
	}
}
