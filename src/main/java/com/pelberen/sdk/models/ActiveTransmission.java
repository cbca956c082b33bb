/*
 * Mutable state of the current talk session: which contact is active, whether the session is an
 * emergency, muted or recorded, and what kind of transmission is going in and out.
 */
package com.pelberen.sdk.models;

public class ActiveTransmission {
    /**
     * Contact fields start empty rather than null.
     */
    private String activeContactId = "";
    private String activeContactDisplayName = "";
    /**
     * The three flags default to false.
     */
    private boolean isEmergencySession;
    private boolean isSessionMuted;
    private boolean isRecorded;
    /**
     * Both directions start at TransmissionType.None until a setter changes them.
     */
    private TransmissionType incomingTransmissionType = TransmissionType.None;
    private TransmissionType outgoingTransmissionType = TransmissionType.None;

    public String getActiveContactDisplayName() {
        return this.activeContactDisplayName;
    }

    public String getActiveContactId() {
        return this.activeContactId;
    }

    public TransmissionType getIncomingTransmissionType() {
        return this.incomingTransmissionType;
    }

    /**
     * Reads the isSessionMuted field; this getter and setIsCurrentTransmissionMuted use a
     * different name for the same flag.
     */
    public boolean getIsCurrentTransmissionMuted() {
        return this.isSessionMuted;
    }

    public TransmissionType getOutgoingTransmissionType() {
        return this.outgoingTransmissionType;
    }

    public boolean isEmergencySession() {
        return this.isEmergencySession;
    }

    public boolean isRecorded() {
        return this.isRecorded;
    }

    /**
     * The parameter is named activeContactName but is stored as the display name.
     */
    public void setActiveContactDisplayName(String activeContactName) {
        this.activeContactDisplayName = activeContactName;
    }

    public void setActiveContactId(String activeContactId) {
        this.activeContactId = activeContactId;
    }

    public void setEmergencySession(boolean isEmergencySession) {
        this.isEmergencySession = isEmergencySession;
    }

    public void setIncomingTransmissionType(TransmissionType incomingTransmissionType) {
        this.incomingTransmissionType = incomingTransmissionType;
    }

    public void setIsCurrentTransmissionMuted(boolean isSessionMuted) {
        this.isSessionMuted = isSessionMuted;
    }

    public void setIsRecorded(boolean isRecorded) {
        this.isRecorded = isRecorded;
    }

    public void setOutgoingTransmissionType(TransmissionType outgoingTransmissionType) {
        this.outgoingTransmissionType = outgoingTransmissionType;
    }
}
