package com.calvelia.nfresponder.apis.model.pushnotifications

/**
 * Common interface for building payloads, which are delivered to subscribers by PushDispatcher.
 *
 */
interface PushPayload
