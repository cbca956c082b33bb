// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class TxMsgEvent {
    private SipTxData tdata = new SipTxData();

    public SipTxData getTdata() {
        return tdata;
    }

    public void setTdata(SipTxData tdata) {
        this.tdata = tdata;
    }

}
