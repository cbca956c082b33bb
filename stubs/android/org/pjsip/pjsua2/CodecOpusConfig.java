// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class CodecOpusConfig {
    private long channel_cnt = 2;

    public long getChannel_cnt() {
        return channel_cnt;
    }

    public void setChannel_cnt(long channel_cnt) {
        this.channel_cnt = channel_cnt;
    }

}
