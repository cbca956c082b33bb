package com.pelberen.sdk.common.logging

/**
 * Kotlin shorthands over the static Logger facade: `logger.logDebug("...")`.
 */
fun org.slf4j.Logger.logDebug(message: String?) = Logger.logDebug(this, message)

fun org.slf4j.Logger.logInfo(message: String?) = Logger.logInfo(this, message)

fun org.slf4j.Logger.logWarn(message: String?) = Logger.logWarn(this, message)

fun org.slf4j.Logger.logError(message: String?) = Logger.logError(this, message)

fun org.slf4j.Logger.logError(message: String?, throwable: Throwable) =
    Logger.logErrorWithThrowable(this, message, throwable)
