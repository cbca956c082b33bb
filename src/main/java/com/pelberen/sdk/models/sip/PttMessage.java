/*
 * Maps PTT signalling messages to the short strings that toDtmf returns for sending as DTMF.
 */
package com.pelberen.sdk.models.sip;

public enum PttMessage {
    None("-1"),
    PTT_Off_Ack("2"),
    KeepAlive("0"),
    KeepAlive_Ack("1"),
    Interrupted("8"),
    Busy("9"),
    PTT_Request("A"),
    PTV_Request("B"),
    Granted("C"),
    Denied("D"),
    OFF("#");

    private String stringValue;
    private int intValue;

    PttMessage(String _value) {
        this.stringValue = _value;
    }

    /**
     * Exact, case-sensitive match, so "a" does not match PTT_Request. Unknown strings give None.
     */
    public static PttMessage fromValue(String _value) {
        for (PttMessage m_in : PttMessage.values()) {
            if (m_in.stringValue.equals(_value))
                return m_in;
        }
        return PttMessage.None;
    }

    /**
     * Converts the int to its decimal string, so only the numeric codes can match. For example, 8
     * gives Interrupted, while 10 gives "10" and falls back to None.
     */
    public static PttMessage fromValue(int _value) {
        for (PttMessage m_in : PttMessage.values()) {
            if (m_in.stringValue.equals(String.valueOf(_value)))
                return m_in;
        }
        return PttMessage.None;
    }

    public String toDtmf() {
        return stringValue;
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
