// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
    private SipRxData rdata = new SipRxData();
    private SipTxData tdata = new SipTxData();
    private int status;

    public SipRxData getRdata() {
        return rdata;
    }

    public void setRdata(SipRxData rdata) {
        this.rdata = rdata;
    }

    public SipTxData getTdata() {
        return tdata;
    }

    public void setTdata(SipTxData tdata) {
        this.tdata = tdata;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
