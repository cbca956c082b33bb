/*
 * Holds user settings as public mutable fields, with no behaviour beyond the defaults the
 * constructor sets. Fields the constructor does not touch keep Java defaults: false for booleans,
 * 0.0 for preferredAppearanceStyle, and null for the strings and homePageButtonType.
 */
package com.pelberen.sdk.models.chat;

import com.pelberen.sdk.models.HomepageButtonType;

public class SettingsSyncModel {
    public boolean playIncomingPttSoundEffect;
    public boolean playOutgoingPttSoundEffect;
    public boolean notifyPttEnd;
    public String showLocationLevel;
    public boolean cancelPttRequestSoundEffect;
    public String pttOnVolumeButtons;
    public boolean latchedCallingPosition;
    public String floatingPttButton;
    public boolean vibratoOnIncomingPtt;
    public boolean vibratoDuringIncomingPtt;
    public boolean isRadioMode;
    public boolean isPttDuringCellular;
    public double preferredAppearanceStyle;
    public String chatToneUri;
    public String chatToneType;
    public String criticalToneUri;
    public String criticalToneType;
    public String taskToneUri;
    public String taskToneType;
    public String homePageTab;
    public boolean pttEarphonesControl;
    public boolean autoPlayOnBluetooth;
    public boolean isSwitchSosButtonToToggleAudioOutput;
    public boolean lowBatteryIndication;
    public boolean offlineIndication;
    public boolean keepBluetoothConnected;
    public boolean isSpeakerAlertEvenInEarpieceMode;
    public boolean isRecentDefaultHomepage;
    public String defaultContactId;
    public String defaultContactType;
    public boolean isRejectCellularWhenPttActive;
    public String pttPtvNotifications;
    public String coordinatesType;
    public String chatNotifications;
    public HomepageButtonType homePageButtonType;
    public boolean defaultGroup7SecondsWindow;
    public boolean textToSpeechReadingOnSplashAlerts;
    public boolean receiveSosAlerts;
    public String repeatOfflineAlert;
    public boolean ttsReadSenderName;
    public boolean isPartialFocusMode;
    public String whenBluetoothDisconnects;
    public boolean ttsReadRecipientName;
    /**
     * Boxed Integer so it can hold null, a state an int field cannot represent; code that unboxes
     * it must check for null first or it throws NullPointerException.
     */
    public Integer gainVolume;

    public boolean chatVibrate;
    public boolean taskVibrate;
    public boolean criticalVibrate;
    public String applicationLanguage;

    /**
     * Turns on both text-to-speech name flags and all three vibration flags; every other boolean
     * starts false.
     */
    public SettingsSyncModel () {
        this.ttsReadSenderName = true;
        this.ttsReadRecipientName = true;
        // Null here matches the field default and records that gainVolume starts with no value.
        this.gainVolume = null;
        this.chatVibrate = true;
        this.taskVibrate = true;
        this.criticalVibrate = true;
    }
}
