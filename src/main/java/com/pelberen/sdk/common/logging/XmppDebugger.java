package com.pelberen.sdk.common.logging;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;
import org.slf4j.LoggerFactory;

/**
 * Smack debugger that writes the XMPP traffic through the SDK Logger at debug level, so it only
 * shows when debug logging is on.
 */
public class XmppDebugger extends AbstractDebugger {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger("XmppDebugger");

    public XmppDebugger(XMPPConnection connection) {
        super(connection);
    }

    @Override
    protected void log(String logMessage) {
        if (Logger.isDebugEnabled()) {
            Logger.logDebug(log, logMessage);
        }
    }

    @Override
    protected void log(String logMessage, Throwable throwable) {
        Logger.logDebugWithThrowable(log, logMessage, throwable);
    }
}
