/*
 * Message kinds, each tied to the integer key that identifies it to the server, with NONE as the
 * fallback for unknown keys.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types;

public enum MessageKind {
    NONE(-1),
    COMM_CHECK(1),
    LOCATION_CHECK(2),
    MESSAGE(3),
    MULTIPLE_CHOICE_QUESTION(4),
    OPEN_ENDED_QUESTION(5),
    ;

    private final int serverKey;

    MessageKind(int serverKey) {
        this.serverKey = serverKey;
    }

    public int getServerKey() {
        return serverKey;
    }
    public boolean isMessage() {
        return this == MESSAGE;
    }

    /**
     * Linear search over all constants. An unmatched key such as 7 yields NONE, and so does -1,
     * which is NONE's own key.
     */
    public static MessageKind fromServerKey(int serverKey) {
        for (MessageKind k : MessageKind.values()) {
            if (k.getServerKey() == serverKey)
                return k;
        }
        return NONE;
    }

}
