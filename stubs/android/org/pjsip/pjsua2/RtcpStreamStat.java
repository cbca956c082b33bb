// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class RtcpStreamStat {
    private long updateCount;
    private long pkt;
    private long bytes;
    private long discard;
    private long loss;
    private long reorder;
    private long dup;
    private MathStat lossPeriodUsec = new MathStat();
    private MathStat jitterUsec = new MathStat();

    public long getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(long updateCount) {
        this.updateCount = updateCount;
    }

    public long getPkt() {
        return pkt;
    }

    public void setPkt(long pkt) {
        this.pkt = pkt;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getDiscard() {
        return discard;
    }

    public void setDiscard(long discard) {
        this.discard = discard;
    }

    public long getLoss() {
        return loss;
    }

    public void setLoss(long loss) {
        this.loss = loss;
    }

    public long getReorder() {
        return reorder;
    }

    public void setReorder(long reorder) {
        this.reorder = reorder;
    }

    public long getDup() {
        return dup;
    }

    public void setDup(long dup) {
        this.dup = dup;
    }

    public MathStat getLossPeriodUsec() {
        return lossPeriodUsec;
    }

    public MathStat getJitterUsec() {
        return jitterUsec;
    }

}
