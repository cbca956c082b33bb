/*
 * Pairs each of four subscription event kinds with a fixed node URI string, which the constructor
 * stores once and getNodeUri returns unchanged.
 */
package com.pelberen.sdk.services.xmpp.mucSub;

public enum EventTypeElementType {
    MESSAGES("urn:xmpp:mucsub:nodes:messages"),
    AFFILIATIONS("urn:xmpp:mucsub:nodes:affiliations"),
    SUBJECT ("urn:xmpp:mucsub:nodes:subject"),
    CONFIG ("urn:xmpp:mucsub:nodes:config");


    private final String nodeUri;
    EventTypeElementType(String nodeUri){
        this.nodeUri = nodeUri;
    }

    public String getNodeUri() {
        return nodeUri;
    }
}
