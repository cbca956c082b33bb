// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

/**
 * type: 2 the source is a sent message, 3 a received one.
 */
public class TsxStateEvent {
    private TsxStateEventSrc src = new TsxStateEventSrc();
    private SipTransaction tsx = new SipTransaction();
    private int prevState;
    private int type;

    public TsxStateEventSrc getSrc() {
        return src;
    }

    public SipTransaction getTsx() {
        return tsx;
    }

    public void setTsx(SipTransaction tsx) {
        this.tsx = tsx;
    }

    public int getPrevState() {
        return prevState;
    }

    public void setPrevState(int prevState) {
        this.prevState = prevState;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
