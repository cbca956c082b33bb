/*
 * Draft of one field entry for Gson, with every property marked @Expose; only primaryKey is
 * required, ids default to -1 and objectType to 1.
 */
package com.calvelia.nfresponder.apis.features.dynamic.model

import com.google.gson.annotations.Expose

data class FieldRecordDraft(
	@Expose private var primaryKey: Long,
	@Expose private var objectId: Long = -1L,
	@Expose private var objectType: Int = 1,
	@Expose private var templateId: Int = -1,
	@Expose private var id: Int = -1,
	@Expose private var value: String? = null,
	@Expose private var selectedValues: String? = null,
	@Expose private var setAsTitleName: Boolean = false
)
