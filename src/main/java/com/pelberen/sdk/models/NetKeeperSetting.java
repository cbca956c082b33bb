package com.pelberen.sdk.models;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the net keeper, which keeps the mobile connection alive by probing it and
 * switching networks now and then. All times are in seconds.
 */
public class NetKeeperSetting {
    private static final Logger log = LoggerFactory.getLogger("NetKeeperSetting");

    private boolean netKeeperEnabled;
    private long netKeeperInterval = 30;
    private long netSwitchInterval = 300;
    private long netSwitchSleepTime = 5;
    private long startDelayInSeconds = 10;

    public NetKeeperSetting() {
    }

    public NetKeeperSetting(NetKeeperSetting other) {
        if (other != null) {
            this.netKeeperEnabled = other.netKeeperEnabled;
            this.netKeeperInterval = other.netKeeperInterval;
            this.netSwitchInterval = other.netSwitchInterval;
            this.netSwitchSleepTime = other.netSwitchSleepTime;
            this.startDelayInSeconds = other.startDelayInSeconds;
        }
    }

    public boolean isNetKeeperEnabled() {
        return netKeeperEnabled;
    }

    public void setNetKeeperEnabled(boolean netKeeperEnabled) {
        this.netKeeperEnabled = netKeeperEnabled;
    }

    public long getNetKeeperInterval() {
        return netKeeperInterval;
    }

    public void setNetKeeperInterval(long netKeeperInterval) {
        this.netKeeperInterval = netKeeperInterval;
    }

    public long getNetSwitchInterval() {
        return netSwitchInterval;
    }

    public void setNetSwitchInterval(long netSwitchInterval) {
        this.netSwitchInterval = netSwitchInterval;
    }

    public long getNetSwitchSleepTime() {
        return netSwitchSleepTime;
    }

    public void setNetSwitchSleepTime(long netSwitchSleepTime) {
        this.netSwitchSleepTime = netSwitchSleepTime;
    }

    public long getStartDelayInSeconds() {
        return startDelayInSeconds;
    }

    public void setStartDelayInSeconds(long startDelayInSeconds) {
        this.startDelayInSeconds = startDelayInSeconds;
    }

    /**
     * True when any value differs from the other setting (or the other is null).
     */
    public boolean isSettingChanged(NetKeeperSetting other) {
        return other == null
                || netKeeperEnabled != other.netKeeperEnabled
                || netKeeperInterval != other.netKeeperInterval
                || netSwitchInterval != other.netSwitchInterval
                || netSwitchSleepTime != other.netSwitchSleepTime
                || startDelayInSeconds != other.startDelayInSeconds;
    }

    public void printData() {
        log.info("NetKeeperSetting enabled={} keeperInterval={}s switchInterval={}s switchSleep={}s startDelay={}s",
                netKeeperEnabled, netKeeperInterval, netSwitchInterval, netSwitchSleepTime, startDelayInSeconds);
    }
}
