// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountCallConfig {
    private int timerUse;

    public int getTimerUse() {
        return timerUse;
    }

    public void setTimerUse(int timerUse) {
        this.timerUse = timerUse;
    }

}
