package com.pelberen.sdk.models.sip;

/**
 * The remote client's "X-Version" header, "agent major.minor.patch" (e.g. "android 5.6.1").
 * Missing parts are read as 0 and a missing agent as "".
 */
public class ClientVersion {
    private String agent = "";
    private int major;
    private int minor;
    private int patch;

    public ClientVersion() {
    }

    public ClientVersion(String header) {
        if (header == null)
            return;
        String value = header.trim();
        String version = value;
        int space = value.lastIndexOf(' ');
        if (space >= 0) {
            agent = value.substring(0, space).trim();
            version = value.substring(space + 1);
        } else if (!value.isEmpty() && !Character.isDigit(value.charAt(0))) {
            agent = value;
            version = "";
        }
        String[] parts = version.split("\\.");
        major = parsePart(parts, 0);
        minor = parsePart(parts, 1);
        patch = parsePart(parts, 2);
    }

    private static int parsePart(String[] parts, int index) {
        if (index >= parts.length)
            return 0;
        String digits = parts[index].replaceAll("[^0-9].*$", "");
        if (digits.isEmpty())
            return 0;
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getAgent() {
        return agent;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public boolean isVersionOlderThan(int major, int minor, int patch) {
        if (this.major != major)
            return this.major < major;
        if (this.minor != minor)
            return this.minor < minor;
        return this.patch < patch;
    }

    @Override
    public String toString() {
        return agent + " " + major + "." + minor + "." + patch;
    }
}
