/*
 * Lists the modes a messages list can be in: none, inbox or outbox.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types;

public enum MessagesListMode {
    NONE,
    INBOX,
    OUTBOX,
}
