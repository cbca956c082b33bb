// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class OnCallRxReinviteParam {
    private String offer = "";
    private SipRxData rdata = new SipRxData();
    private boolean isAsync;
    private CallSetting opt = new CallSetting();

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public SipRxData getRdata() {
        return rdata;
    }

    public void setRdata(SipRxData rdata) {
        this.rdata = rdata;
    }

    public boolean getIsAsync() {
        return isAsync;
    }

    public void setIsAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    public CallSetting getOpt() {
        return opt;
    }

    public void setOpt(CallSetting opt) {
        this.opt = opt;
    }

}
