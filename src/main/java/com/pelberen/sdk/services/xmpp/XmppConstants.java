/*
 * Empty final class that declares no constants or methods.
 */
package com.pelberen.sdk.services.xmpp;

public final class XmppConstants {
}
