// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class SipEventBody {
    private TsxStateEvent tsxState = new TsxStateEvent();
    private TxMsgEvent txMsg = new TxMsgEvent();
    private RxMsgEvent rxMsg = new RxMsgEvent();

    public TsxStateEvent getTsxState() {
        return tsxState;
    }

    public TxMsgEvent getTxMsg() {
        return txMsg;
    }

    public RxMsgEvent getRxMsg() {
        return rxMsg;
    }

}
