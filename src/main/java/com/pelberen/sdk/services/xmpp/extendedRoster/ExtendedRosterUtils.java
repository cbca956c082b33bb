/*
 * Declares a final class with no fields or methods of its own.
 */
package com.pelberen.sdk.services.xmpp.extendedRoster;

public final class ExtendedRosterUtils {
}
