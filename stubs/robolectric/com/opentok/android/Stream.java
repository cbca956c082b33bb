/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.Stream of the OpenTok SDK (native underneath): a published
 * stream of a session. On the tests' class path only, ahead of the library.
 */
package com.opentok.android;

import java.util.UUID;

public final class Stream {
    private final String streamId = UUID.randomUUID().toString();

    public String getStreamId() {
        return streamId;
    }
}
