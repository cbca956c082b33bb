// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private long timeoutSec = 300;
    private long delayBeforeRefreshSec = 5;
    private long retryIntervalSec;
    private long firstRetryIntervalSec;
    private long randomRetryIntervalSec;

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public long getTimeoutSec() {
        return timeoutSec;
    }

    public void setTimeoutSec(long timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public long getDelayBeforeRefreshSec() {
        return delayBeforeRefreshSec;
    }

    public void setDelayBeforeRefreshSec(long delayBeforeRefreshSec) {
        this.delayBeforeRefreshSec = delayBeforeRefreshSec;
    }

    public long getRetryIntervalSec() {
        return retryIntervalSec;
    }

    public void setRetryIntervalSec(long retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
    }

    public long getFirstRetryIntervalSec() {
        return firstRetryIntervalSec;
    }

    public void setFirstRetryIntervalSec(long firstRetryIntervalSec) {
        this.firstRetryIntervalSec = firstRetryIntervalSec;
    }

    public long getRandomRetryIntervalSec() {
        return randomRetryIntervalSec;
    }

    public void setRandomRetryIntervalSec(long randomRetryIntervalSec) {
        this.randomRetryIntervalSec = randomRetryIntervalSec;
    }

}
