// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class OnCallTsxStateParam {
    private SipEvent e = new SipEvent();

    public SipEvent getE() {
        return e;
    }

    public void setE(SipEvent e) {
        this.e = e;
    }

}
