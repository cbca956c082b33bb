package com.calvelia.nfresponder.apis.jsbridge

/**
 * A state of a JavaScript Promise object
 */
enum class PromiseState {
	/**
	 * Enum order fixes ordinal() and compareTo, and PENDING comes first.
	 */
	PENDING, RESOLVED, DISCARDED, REJECTED
}
