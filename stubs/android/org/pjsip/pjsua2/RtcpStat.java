// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class RtcpStat {
    private RtcpStreamStat txStat = new RtcpStreamStat();
    private RtcpStreamStat rxStat = new RtcpStreamStat();
    private MathStat rttUsec = new MathStat();
    private long rtpTxLastTs;
    private int rtpTxLastSeq;
    private MathStat rxIpdvUsec = new MathStat();
    private MathStat rxRawJitterUsec = new MathStat();

    public RtcpStreamStat getTxStat() {
        return txStat;
    }

    public RtcpStreamStat getRxStat() {
        return rxStat;
    }

    public MathStat getRttUsec() {
        return rttUsec;
    }

    public long getRtpTxLastTs() {
        return rtpTxLastTs;
    }

    public void setRtpTxLastTs(long rtpTxLastTs) {
        this.rtpTxLastTs = rtpTxLastTs;
    }

    public int getRtpTxLastSeq() {
        return rtpTxLastSeq;
    }

    public void setRtpTxLastSeq(int rtpTxLastSeq) {
        this.rtpTxLastSeq = rtpTxLastSeq;
    }

    public MathStat getRxIpdvUsec() {
        return rxIpdvUsec;
    }

    public MathStat getRxRawJitterUsec() {
        return rxRawJitterUsec;
    }

}
