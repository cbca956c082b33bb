// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

/**
 * type: 2 a sent message, 3 a received one, 5 a transaction state change.
 */
public class SipEvent {
    private int type;
    private SipEventBody body = new SipEventBody();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SipEventBody getBody() {
        return body;
    }

}
