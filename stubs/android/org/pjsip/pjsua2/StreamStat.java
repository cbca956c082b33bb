// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class StreamStat {
    private RtcpStat rtcp = new RtcpStat();
    private JbufState jbuf = new JbufState();

    public RtcpStat getRtcp() {
        return rtcp;
    }

    public JbufState getJbuf() {
        return jbuf;
    }

}
