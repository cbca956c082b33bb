/*
 * STAND-IN, NOT THE REAL LIBRARY: com.opentok.android.OpentokError of the OpenTok SDK, the error its listeners are
 * told of. On the tests' class path only, ahead of the library.
 */
package com.opentok.android;

public class OpentokError {
    protected String errorMessage;

    public OpentokError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMessage() {
        return errorMessage;
    }
}
