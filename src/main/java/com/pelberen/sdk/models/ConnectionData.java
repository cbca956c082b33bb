package com.pelberen.sdk.models;

import java.util.Objects;

/**
 * A snapshot of the network state: whether it is connected, over what, the local IP address,
 * the signal level and whether Wi-Fi and mobile data are switched on.
 */
public class ConnectionData {
    private final boolean connected;
    private final String ipAddress;
    private final ConnectionType connectionType;
    private final NetworkType networkType;
    private final int signalLevel;
    private final boolean wifiEnabled;
    private final boolean mobileEnabled;

    public ConnectionData(boolean connected, String ipAddress, ConnectionType connectionType, NetworkType networkType,
                          int signalLevel, boolean wifiEnabled, boolean mobileEnabled) {
        this.connected = connected;
        this.ipAddress = ipAddress;
        this.connectionType = connectionType;
        this.networkType = networkType;
        this.signalLevel = signalLevel;
        this.wifiEnabled = wifiEnabled;
        this.mobileEnabled = mobileEnabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public boolean getIsWifiEnabled() {
        return wifiEnabled;
    }

    public boolean isMobileEnabled() {
        return mobileEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectionData)) return false;
        ConnectionData that = (ConnectionData) o;
        return connected == that.connected && signalLevel == that.signalLevel
                && wifiEnabled == that.wifiEnabled && mobileEnabled == that.mobileEnabled
                && Objects.equals(ipAddress, that.ipAddress)
                && connectionType == that.connectionType && networkType == that.networkType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(connected, ipAddress, connectionType, networkType, signalLevel, wifiEnabled, mobileEnabled);
    }

    @Override
    public String toString() {
        return "ConnectionData{connected=" + connected + ", ip=" + ipAddress + ", connectionType=" + connectionType
                + ", networkType=" + networkType + ", signalLevel=" + signalLevel + ", wifiEnabled=" + wifiEnabled
                + ", mobileEnabled=" + mobileEnabled + "}";
    }
}
