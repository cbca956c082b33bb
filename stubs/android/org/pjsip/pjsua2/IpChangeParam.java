// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class IpChangeParam {
    private boolean restartListener = true;
    private long restartLisDelay;

    public boolean getRestartListener() {
        return restartListener;
    }

    public void setRestartListener(boolean restartListener) {
        this.restartListener = restartListener;
    }

    public long getRestartLisDelay() {
        return restartLisDelay;
    }

    public void setRestartLisDelay(long restartLisDelay) {
        this.restartLisDelay = restartLisDelay;
    }

}
