package com.calvelia.nfresponder.apis.features.triggers.model

import com.google.gson.annotations.SerializedName

data class ActivateTriggersResponse(
    @SerializedName("Result")  val result: Boolean,
    @SerializedName("ErrorId") val errorId: Int = ErrorType.NoErrors.code
){
    /**
     * Codes mirror the server's ErrorId values; getErrorType matches on code, so each code must
     * stay unique.
     */
    enum class ErrorType(val code: Int) {
        NoErrors(0),
        PolicyEmpty(1),
        PolicyWithoutTriggers(2)
    }

    /**
     * Returns the corresponding [ErrorType] for the given [errorId].
     * Defaults to [ErrorType.NoErrors] if the code is unknown.
     */
    fun getErrorType(): ErrorType {
        return ErrorType.values().find { it.code == errorId } ?: ErrorType.NoErrors
    }

    override fun toString(): String {
        // Prints the enum name, so an unknown ErrorId shows as NoErrors rather than its number.
        return "Result=$result, ErrorId=${getErrorType().name}"
    }
}
