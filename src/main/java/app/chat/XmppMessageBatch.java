/*
 * Wraps a list of XMPP messages in one final public field that is set at construction.
 */
package app.chat;

import com.pelberen.sdk.models.XmppMessage;

import java.util.ArrayList;

public class XmppMessageBatch {
    public final ArrayList<XmppMessage> messages;

    public XmppMessageBatch(ArrayList<XmppMessage> messages) {
        this.messages = messages;
    }
}
