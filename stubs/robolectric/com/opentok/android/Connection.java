/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.Connection of the OpenTok SDK (native underneath): a client's
 * connection to a session. On the tests' class path only, ahead of the library.
 */
package com.opentok.android;

import java.util.UUID;

public final class Connection {
    private final String connectionId = UUID.randomUUID().toString();

    public String getConnectionId() {
        return connectionId;
    }
}
