/*
 * Keeps the user's settings in step between this device and a server copy held over XMPP as a JSON
 * SettingsSnapshot, which is a last-modify date plus a string-keyed settings map. Local edits
 * arrive as SettingsChangedEvent or through the queue methods. They are gathered into
 * pendingRemoteSettings on a private HandlerThread and flushed 500 ms after the last one, merged
 * over the server copy. An incoming XmppSettingsEvent compares the server date with the date
 * stored in SharedPreferences: if local is newer, local values are merged and pushed; if the
 * server is newer, its values are applied to contacts and time frames and posted as a
 * SettingsSyncEvent. startSyncThread must run before uploads are queued or server events arrive,
 * because those paths post to the handler it creates.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelberen.sdk.models.AudioSource;
import com.pelberen.sdk.models.CoordinatesType;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.FloatingButtonStatus;
import com.pelberen.sdk.models.HomepageButtonType;
import com.pelberen.sdk.models.NotificationsType;
import com.pelberen.sdk.models.PttFromVolume;
import com.pelberen.sdk.models.RingtoneType;
import com.pelberen.sdk.models.TimeFrame;
import com.pelberen.sdk.models.chat.SettingsSyncModel;
import com.pelberen.sdk.models.location.UserLocationMethod;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;
import com.pelberen.sdk.services.timeFrameService.TimeFrameService;
import com.pelberen.sdk.services.xmpp.XmppService;
import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

import app.calls.PttVoipService;
import app.core2.SettingsStore;
import app.helpers.DateFormats;
import app.helpers.EventBusRegistry;
import app.helpers.ListUtils;

import settings.SettingsChangedEvent;
import app.account.events.SettingsRefreshEvent;
import app.account.events.SettingsSyncEvent;
import app.models.SettingsSnapshot;
import events.XmppSettingsEvent;
import org.greenrobot.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSettingSyncManager {
    private static final Logger log = LoggerFactory.getLogger(UserSettingSyncManager.class.getSimpleName());

    /**
     * Holds changes waiting to be merged over the server copy. It is written only by tasks on the
     * sync handler thread: putAll is posted there, and clear runs inside flushPendingSettings,
     * which is reached only through flushRunnable.
     */
    private final Map pendingRemoteSettings = new HashMap();
    SettingsStore userSettingsProvider;
    XmppService xmppService;
    Context context;
    /**
     * This stays null until startSyncThread binds it to the looper of syncHandlerThread.
     */
    private Handler handler;
    private final HandlerThread syncHandlerThread = new HandlerThread("setting_sync_thread");
    /**
     * A single shared instance, so that removeCallbacks in queueUpload can cancel an already
     * scheduled flush. A new lambda on each call would not match and would not be removed.
     */
    private final Runnable flushRunnable = () -> flushPendingSettings();
    /**
     * Used only to mirror mute changes received from the server into per-contact transmission mute
     * state.
     */
    PttVoipService preferenceStore;
    ContactServiceBase contactsManager;
    TimeFrameService timeFrameService;




    /**
     * Builds the full set of local values under the wire keys used in the server snapshot. Values
     * keep their raw types (Boolean, enum, String, number), so Gson writes them as JSON booleans,
     * names, strings and numbers. mergeAndPushSettings then compares them against values read back
     * from JSON.
     */
    private Map collectLocalSettings() {
        // Collect current local settings
        Map localSettings = new HashMap();
        // Lists travel as one comma-separated string, which applyRemoteSettings splits back into
        // ids.
        localSettings.put("mutes", ListUtils.toCommaSeparated(contactsManager.getMutedPttIds()));
        localSettings.put("pinned_home", ListUtils.toCommaSeparated(contactsManager.getPinnedIds()));
        localSettings.put("default_contact", userSettingsProvider.getSettingsModel().getDefaultReplyContactId());
        // The enum is stored by name() so that it round-trips as a String, which is the form
        // applyRemoteSettings accepts for this key.
        localSettings.put("default_contact_option", userSettingsProvider.getSettingsModel().getDefaultReplyContactType().name());
        localSettings.put("default_group_7_seconds_window", userSettingsProvider.getSettingsModel().get7SecondsWindow());
        localSettings.put("auto_play_on_bluetooth", userSettingsProvider.getSettingsModel().isAutoPlayOnBluetooth());
        localSettings.put("ptt_earphone_control", userSettingsProvider.getSettingsModel().isPttEarphonesLockButton());
        localSettings.put("vibrate_on_incoming_ptt", userSettingsProvider.getSettingsModel().isEnablePttVibrationIndicationOnIncoming());
        localSettings.put("text_to_speech_reading_on_splash_alerts", userSettingsProvider.getSettingsModel().isTextToSpeechReadingOnSplashAlerts());
        localSettings.put("text_to_speech_reading_on_splash_alerts_sender", userSettingsProvider.getSettingsModel().isTtsReadSenderName());
        localSettings.put("text_to_speech_reading_on_splash_alerts_recipient", userSettingsProvider.getSettingsModel().isTtsReadRecipientName());
        localSettings.put("vibrate_during_incoming_ptt", userSettingsProvider.getSettingsModel().isPttVibrateDuringIncomingPtt());
        localSettings.put("play_incoming_ptt_sound_effect", userSettingsProvider.getSettingsModel().isEnablePttSoundIndicationOnIncoming());
        localSettings.put("chat_notifications", userSettingsProvider.getSettingsModel().getChatNotifications());
        localSettings.put("ptt_ptv_notifications", userSettingsProvider.getSettingsModel().getPttPtvNotifications());
        localSettings.put("when_bluetooth_disconnects", userSettingsProvider.getSettingsModel().getAudioSoursWhenBluetoothDisconnects());
        localSettings.put("show_location_level", userSettingsProvider.getSettingsModel().getUserLocationMethod());
        localSettings.put("latched_calling_position", userSettingsProvider.getSettingsModel().isLatchedCallingPosition());
        localSettings.put("gain_volume", userSettingsProvider.getSettingsModel().getGainVolume());
        localSettings.put("is_recent_default_homepage", userSettingsProvider.getSettingsModel().isRecentIsHomepage());
        localSettings.put("homepage_tab", userSettingsProvider.getSettingsModel().getHomePageTab());
        localSettings.put("is_receive_sos_alerts", userSettingsProvider.getSettingsModel().isReceiveSosAlerts());
        localSettings.put("ptt_on_volume_buttons", userSettingsProvider.getSettingsModel().getPttOnVolumeButtons());
        localSettings.put("sos_button_on_homepage", userSettingsProvider.getSettingsModel().getHomepageButtonType());
        localSettings.put("is_switch_sos_button_to_toggle_audio_output", userSettingsProvider.getSettingsModel().isSwitchSosButtonToToggleAudioOutput());
        localSettings.put("keep_bluetooth_connected", userSettingsProvider.getSettingsModel().isKeepBluetoothConnectedAfterIdlePeriod());
        localSettings.put("is_ptt_during_cellular", userSettingsProvider.getSettingsModel().isPttDuringCellularCall());
        localSettings.put("reject_call_during_ptt", userSettingsProvider.getSettingsModel().isRejectCellularWhenPttActive());
        localSettings.put("alert_in_earpiece", userSettingsProvider.getSettingsModel().isSpeakerAlertEvenInEarpieceMode());
        localSettings.put("notify_ptt_end", userSettingsProvider.getSettingsModel().isNotifyOnPttIncomingEndEnabled());
        localSettings.put("low_battery_indication", userSettingsProvider.getSettingsModel().isLowBatteryIndication());
        localSettings.put("offline_indication", userSettingsProvider.getSettingsModel().isOfflineIndication());
        localSettings.put("repeat_offline_alert", userSettingsProvider.getSettingsModel().getRepeatOfflineAlert());
        localSettings.put("preferred_appearance_style", userSettingsProvider.getSettingsModel().getPreferredAppearanceStyle());
        localSettings.put("play_outgoing_ptt_sound_effect", userSettingsProvider.getSettingsModel().isEnablePttSoundIndicationOnOut());
        localSettings.put("cancel_ptt_request_sound_effect", userSettingsProvider.getSettingsModel().isCancelPttRequestSound());
        localSettings.put("is_radio_mode", userSettingsProvider.getSettingsModel().isRadioMode());
        localSettings.put("floating_ptt", userSettingsProvider.getSettingsModel().getFloatingButtonStatus());
        localSettings.put("chat_tone_preference", userSettingsProvider.getSettingsModel().getChatRingtoneType());
        localSettings.put("task_tone_preference", userSettingsProvider.getSettingsModel().getTaskRingtoneType());
        localSettings.put("critical_tone_preference", userSettingsProvider.getSettingsModel().getCriticalRingtoneType());
        // Ringtone URIs are added only when set, as their toString form; a null URI leaves the key
        // out instead of storing a null.
        if (userSettingsProvider.getSettingsModel().getChatRingtoneUri() != null) {
            localSettings.put("chat_tone_uri", userSettingsProvider.getSettingsModel().getChatRingtoneUri().toString());
        }
        if (userSettingsProvider.getSettingsModel().getTaskRingtoneUri() != null) {
            localSettings.put("task_tone_uri", userSettingsProvider.getSettingsModel().getTaskRingtoneUri().toString());
        }
        if (userSettingsProvider.getSettingsModel().getCriticalRingtoneUri() != null) {
            localSettings.put("critical_tone_uri", userSettingsProvider.getSettingsModel().getCriticalRingtoneUri().toString());
        }
        localSettings.put("coordinates_type", userSettingsProvider.getSettingsModel().getCoordinatesType());

        localSettings.put("chat_vibrate_preference", userSettingsProvider.getSettingsModel().isChatVibrate());
        localSettings.put("task_vibrate_preference", userSettingsProvider.getSettingsModel().isTaskVibrate());
        localSettings.put("critical_vibrate_preference", userSettingsProvider.getSettingsModel().isCriticalVibrate());

        // The key is sent only after the user has changed it. When it is absent from the server
        // copy, applyRemoteSettings falls back to the current local value.
        if (userSettingsProvider.getSettingsModel().isUserChangedPartialFocusMode()) {
            localSettings.put("partial_focus_mode", userSettingsProvider.getSettingsModel().isPartialFocusMode());
        }
        // Time frames are sent as a JSON string, which applyRemoteSettings parses back into
        // TimeFrame objects.
        localSettings.put("time_frames", timeFrameService.getTimeFramesJson());
        return localSettings;
    }

    /**
     * Mode 0 is MODE_PRIVATE. apply() updates the in-memory preferences at once and writes to disk
     * in the background, so readLastUpdateDate sees the new value immediately. The string is in
     * the DateFormats format that readLastUpdateDate parses.
     */
    private void saveLastUpdateDate(String lastModifyDate){
        SharedPreferences prefs = context.getSharedPreferences(PrefsKeys.PREFS_NAME, 0);
        prefs.edit()
                .putString(PrefsKeys.KEY_LAST_UPDATE_DATE, lastModifyDate)
                .apply();
    }

    /**
     * Debounces uploads. Each call cancels the scheduled flush, adds its entries to the pending
     * map on the sync thread, and schedules a fresh flush 500 ms later. Two calls 200 ms apart
     * therefore produce one flush, run 500 ms after the second call, carrying both maps' entries,
     * with later values winning on equal keys. The map is dropped, not kept, when it is null or
     * empty or when XMPP is not connected and authenticated.
     */
    private void queueUpload(Map settingsToUpload) {
        if (settingsToUpload== null || settingsToUpload.size() ==0 || !xmppService.isConnectedAndAuthenticated())
            return;
        handler.removeCallbacks(flushRunnable);
        // putAll runs as a posted task, not directly, so only the sync thread touches
        // pendingRemoteSettings. Because it is queued ahead of the delayed flush, the flush sees
        // these entries.
        handler.post(() -> pendingRemoteSettings.putAll(settingsToUpload));
        handler.postDelayed(flushRunnable, 500);
    }




    /**
     * Builds a new snapshot stamped with the current time. It starts from the remote map and
     * overlays each local entry, setting shouldSave whenever a local value differs. The snapshot
     * is sent only if something changed. Callers pass either the full local set with null remote
     * (push everything), the full local set over the server map, or the pending changes over the
     * server map.
     */
    private void mergeAndPushSettings(Map localSettings, Map remoteSettings) {
        // === Merge ===
        boolean shouldSave = false;
        SettingsSnapshot merged = new SettingsSnapshot();
        // The same timestamp string goes into the snapshot and, after a confirmed save, into
        // preferences, so the local and server dates match exactly.
        Date now = new Date();
        String nowStr = DateFormats.format(now);
        merged.lastModifyDate = nowStr;

        // Copy the entire remote
        if (remoteSettings != null) {
            // Every remote key is kept, including keys this client never writes, so the upload
            // does not erase them.
            for (Map.Entry entry : (Set<Map.Entry>) remoteSettings.entrySet()) {
                merged.settings.put((String) entry.getKey(), entry.getValue());
            }
        }

        if (localSettings != null) {
            // Overwrite with local values
            for (Map.Entry entry : (Set<Map.Entry>) localSettings.entrySet()) {
                // A local String or enum against a remote String is compared as text. An enum was
                // written by Gson under its name by default, so a local enum equal to the stored
                // name, or an unchanged string, is skipped.
                if (merged.settings.get(entry.getKey()) instanceof String
                        && (entry.getValue() instanceof String ||  entry.getValue() instanceof Enum)
                        ) {
                    if (TextUtils.equals(merged.settings.get(entry.getKey()).toString(), entry.getValue().toString())) continue;
                    merged.settings.put((String) entry.getKey(), entry.getValue());
                    shouldSave = true;
                }
                else if (merged.settings.get(entry.getKey()) instanceof Double && entry.getValue() instanceof Integer) {
                    if (((Double) merged.settings.get(entry.getKey())).doubleValue() == ((Integer) entry.getValue()).doubleValue()) continue;
                    merged.settings.put((String) entry.getKey(), entry.getValue());
                    shouldSave = true;
                }else{
                    // Any other pair is compared by reference. Autoboxed Boolean values are the
                    // shared TRUE and FALSE instances, so equal flags match. A key missing
                    // remotely yields null, so any non-null local value counts as a change; with a
                    // null remote map, every non-null local value does.
                    if (merged.settings.get(entry.getKey()) == entry.getValue()) continue;
                    merged.settings.put((String) entry.getKey(), entry.getValue());
                    shouldSave = true;
                }
            }
        }

        // === Save to server ===
        if (shouldSave) {
            Gson gson = new Gson();
            String json = gson.toJson(merged);
            UserSettingsExtensionElement settingsExten = new UserSettingsExtensionElement();
            settingsExten.setContent(json);
            // The stored date is moved to the snapshot time only when the server confirms the
            // save. After a failed save the previous local date stays in place.
            boolean saved = xmppService.saveUserSettings(settingsExten);
            if (saved) {
                saveLastUpdateDate(nowStr);
            }
        }

        // The refresh event is posted on every call, even when nothing was sent.
        EventBusRegistry.getBus(EventBusType.GENERAL).post(new SettingsRefreshEvent());
    }

    /**
     * Applies a newer server snapshot locally. It updates pinned and muted contacts and time
     * frames directly; the remaining keys are copied into a SettingsSyncModel, type-checked one
     * key at a time, and posted for other listeners to apply. A key that is absent or has an
     * unexpected type leaves its model field untouched.
     */
    private void applyRemoteSettings(SettingsSnapshot remoteSettings){
        if (remoteSettings == null || remoteSettings.settings == null)
            return;
        // The server date is stored first, so local and server dates are equal afterwards. A later
        // XmppSettingsEvent carrying the same date then takes no action.
        saveLastUpdateDate(remoteSettings.lastModifyDate);

        // --- Extract pinned list ---
        List pinnedList = null;
        // The regex also trims spaces around commas: "a, b ,c" becomes [a, b, c]. An empty string
        // becomes a one-element list holding "", so an empty remote mutes value unmutes every
        // currently muted id.
        Object pinnedObj = remoteSettings.settings.get("pinned_home");
        if (pinnedObj instanceof String) {
            // Convert comma-separated string to List
            pinnedList = Arrays.asList(((String) pinnedObj).split("\\s*,\\s*"));
        }

        // --- Extract mutes list ---
        List mutesList = null;
        Object mutesObj = remoteSettings.settings.get("mutes");
        if (mutesObj instanceof String) {
            mutesList = Arrays.asList(((String) mutesObj).split("\\s*,\\s*"));
        }

        // --- Update contacts ---
        contactsManager.setPinnedContacts(pinnedList);
        // Contacts muted here but not in the remote list are unmuted and the others listed are
        // muted, one by one, so the remote list is not queued back to the server.
        if (mutesList != null) {
            // The muted ids are read once, before any change, so both loops compare against the
            // state as it was before this sync.
            List<String> mutedIds = contactsManager.getMutedPttIds();
            for (String id : mutedIds) {
                if (!mutesList.contains(id) && contactsManager.setMute(id, false)) {
                    preferenceStore.setContactTransmissionMuted(id, false);
                }
            }
            for (Object id : mutesList) {
                if (!mutedIds.contains(id) && contactsManager.setMute((String) id, true)) {
                    preferenceStore.setContactTransmissionMuted((String) id, true);
                }
            }
        }

        // The fields not set below keep whatever default SettingsSyncModel gives them.
        SettingsSyncModel settingsSyncEvent = new SettingsSyncModel();

        Object defaultReplyContact = remoteSettings.settings.get("default_contact");
        if (defaultReplyContact instanceof String) {
            settingsSyncEvent.defaultContactId = (String) defaultReplyContact;
        }

        Object defaultReplyContactOption = remoteSettings.settings.get("default_contact_option");
        if (defaultReplyContactOption instanceof String) {
            settingsSyncEvent.defaultContactType = (String) defaultReplyContactOption;
        }

        Object default7SecondsWindowOption = remoteSettings.settings.get("default_group_7_seconds_window");
        if (default7SecondsWindowOption instanceof Boolean) {
            settingsSyncEvent.defaultGroup7SecondsWindow = (Boolean) default7SecondsWindowOption;
        }

        Object autoPlayOnBluetooth = remoteSettings.settings.get("auto_play_on_bluetooth");
        if (autoPlayOnBluetooth instanceof Boolean) {
            settingsSyncEvent.autoPlayOnBluetooth = (Boolean) autoPlayOnBluetooth;
        }

        Object pttEarphonesControl = remoteSettings.settings.get("ptt_earphone_control");
        if (pttEarphonesControl instanceof Boolean) {
            settingsSyncEvent.pttEarphonesControl = (Boolean) pttEarphonesControl;
        }

        Object vibratoOnIncomingPtt = remoteSettings.settings.get("vibrate_on_incoming_ptt");
        if (vibratoOnIncomingPtt instanceof Boolean) {
            settingsSyncEvent.vibratoOnIncomingPtt = (Boolean) vibratoOnIncomingPtt;
        }

        Object textToSpeechReadingOnSplashAlerts = remoteSettings.settings.get("text_to_speech_reading_on_splash_alerts");
        if (textToSpeechReadingOnSplashAlerts instanceof Boolean) {
            settingsSyncEvent.textToSpeechReadingOnSplashAlerts = (Boolean) textToSpeechReadingOnSplashAlerts;
        }

        Object ttsReadSenderName = remoteSettings.settings.get("text_to_speech_reading_on_splash_alerts_sender");
        if (ttsReadSenderName instanceof Boolean) {
            settingsSyncEvent.ttsReadSenderName = (Boolean) ttsReadSenderName;
        }

        Object ttsReadRecipientName = remoteSettings.settings.get("text_to_speech_reading_on_splash_alerts_recipient");
        if (ttsReadRecipientName instanceof Boolean) {
            settingsSyncEvent.ttsReadRecipientName = (Boolean) ttsReadRecipientName;
        }

        Object vibratoDuringIncomingPtt = remoteSettings.settings.get("vibrate_during_incoming_ptt");
        if (vibratoDuringIncomingPtt instanceof Boolean) {
            settingsSyncEvent.vibratoDuringIncomingPtt = (Boolean) vibratoDuringIncomingPtt;
        }

        Object partialFocusMode = remoteSettings.settings.get("partial_focus_mode");
        // Unlike the other flags, a missing or non-Boolean value falls back to the current local
        // setting instead of the model default.
        settingsSyncEvent.isPartialFocusMode = partialFocusMode instanceof Boolean
                ? (Boolean) partialFocusMode
                : userSettingsProvider.getSettingsModel().isPartialFocusMode();

        Object playIncomingPttSoundEffect = remoteSettings.settings.get("play_incoming_ptt_sound_effect");
        if (playIncomingPttSoundEffect instanceof Boolean) {
            settingsSyncEvent.playIncomingPttSoundEffect = (Boolean) playIncomingPttSoundEffect;
        }

        Object playOutgoingPttSoundEffect = remoteSettings.settings.get("play_outgoing_ptt_sound_effect");
        if (playOutgoingPttSoundEffect instanceof Boolean) {
            settingsSyncEvent.playOutgoingPttSoundEffect = (Boolean) playOutgoingPttSoundEffect;
        }

        Object cancelPttRequestSoundEffect = remoteSettings.settings.get("cancel_ptt_request_sound_effect");
        if (cancelPttRequestSoundEffect instanceof Boolean) {
            settingsSyncEvent.cancelPttRequestSoundEffect = (Boolean) cancelPttRequestSoundEffect;
        }

        Object app_lang = remoteSettings.settings.get("application_language");
        if (app_lang instanceof String) {
            settingsSyncEvent.applicationLanguage = (String) app_lang;
        }

        Object isPttDuringCellularCall = remoteSettings.settings.get("is_ptt_during_cellular");
        if (isPttDuringCellularCall instanceof Boolean) {
            settingsSyncEvent.isPttDuringCellular = (Boolean) isPttDuringCellularCall;
        }

        Object isRejectCellularWhenPttActive = remoteSettings.settings.get("reject_call_during_ptt");
        if (isRejectCellularWhenPttActive instanceof Boolean) {
            settingsSyncEvent.isRejectCellularWhenPttActive = (Boolean) isRejectCellularWhenPttActive;
        }

        Object isSpeakerAlertEvenInEarpieceMode = remoteSettings.settings.get("alert_in_earpiece");
        if (isSpeakerAlertEvenInEarpieceMode instanceof Boolean) {
            settingsSyncEvent.isSpeakerAlertEvenInEarpieceMode = (Boolean) isSpeakerAlertEvenInEarpieceMode;
        }

        Object chatNotifications = remoteSettings.settings.get("chat_notifications");
        if (chatNotifications instanceof String) {
            try {
                // Enum keys arrive as constant names. The name is resolved with valueOf and the
                // constant's get() value is passed on as a string; an unknown name throws, which
                // is swallowed, and the field stays unset.
                NotificationsType enumValue = NotificationsType.valueOf((String) chatNotifications);
                settingsSyncEvent.chatNotifications = String.valueOf(enumValue.get());
            } catch (Exception e) {

            }
        }

        Object latchedCallingPosition = remoteSettings.settings.get("latched_calling_position");
        if (latchedCallingPosition instanceof Boolean) {
            settingsSyncEvent.latchedCallingPosition = (Boolean) latchedCallingPosition;
        }

        Object pttOnVolumeButtons = remoteSettings.settings.get("ptt_on_volume_buttons");
        if (pttOnVolumeButtons instanceof String) {
            try {
                PttFromVolume enumValue = PttFromVolume.valueOf((String) pttOnVolumeButtons);
                settingsSyncEvent.pttOnVolumeButtons = String.valueOf(enumValue.get());
            } catch (Exception e) {

            }
        }

        Object preferredAppearanceStyle = remoteSettings.settings.get("preferred_appearance_style");
        // Only Double is accepted, because numbers parsed from the server JSON arrive as Double.
        if (preferredAppearanceStyle instanceof Double) {
            settingsSyncEvent.preferredAppearanceStyle = (Double) preferredAppearanceStyle;
        }

        Object whenBluetoothDisconnects = remoteSettings.settings.get("when_bluetooth_disconnects");
        if (whenBluetoothDisconnects instanceof String) {
            try {
                AudioSource enumValue = AudioSource.valueOf((String) whenBluetoothDisconnects);
                settingsSyncEvent.whenBluetoothDisconnects = String.valueOf(enumValue.get());
            } catch (Exception e) {

            }
        }
        Object gainVolumeObj = remoteSettings.settings.get("gain_volume");
        if (gainVolumeObj instanceof Double) {
            // intValue truncates toward zero, so 7.9 becomes 7.
            settingsSyncEvent.gainVolume = ((Double) gainVolumeObj).intValue();
        }
        Object lowBatteryIndication = remoteSettings.settings.get("low_battery_indication");
        if (lowBatteryIndication instanceof Boolean) {
            settingsSyncEvent.lowBatteryIndication = (Boolean) lowBatteryIndication;
        }

        Object isRecentDefaultHomepageObj = remoteSettings.settings.get("is_recent_default_homepage");
        if (isRecentDefaultHomepageObj instanceof Boolean) {
            settingsSyncEvent.isRecentDefaultHomepage = (Boolean) isRecentDefaultHomepageObj;
        }

        Object isReceiveSosAlertsObj = remoteSettings.settings.get("is_receive_sos_alerts");
        if (isReceiveSosAlertsObj instanceof Boolean) {
            settingsSyncEvent.receiveSosAlerts = (Boolean) isReceiveSosAlertsObj;
        }

        Object homepageTabObj = remoteSettings.settings.get("homepage_tab");
        if (homepageTabObj instanceof String) {
            settingsSyncEvent.homePageTab = (String) homepageTabObj;
        }

        Object showSosObj = remoteSettings.settings.get("sos_button_on_homepage");
        if (showSosObj instanceof Boolean) {
            // Two encodings are accepted. A Boolean maps true to SOS and false to PTV, and a
            // String is taken as a HomepageButtonType constant name.
            settingsSyncEvent.homePageButtonType = (Boolean) showSosObj ? HomepageButtonType.SOS : HomepageButtonType.PTV;
        } else if (showSosObj instanceof String) {
            try {
                settingsSyncEvent.homePageButtonType = HomepageButtonType.valueOf((String) showSosObj);
            } catch (Exception ignored) {
            }
        }

        Object isSwitchSosButtonToToggleAudioOutputObj = remoteSettings.settings.get("is_switch_sos_button_to_toggle_audio_output");
        if (isSwitchSosButtonToToggleAudioOutputObj instanceof Boolean) {
            settingsSyncEvent.isSwitchSosButtonToToggleAudioOutput = (Boolean) isSwitchSosButtonToToggleAudioOutputObj;
        }

        Object keepBluetoothConnectedObj = remoteSettings.settings.get("keep_bluetooth_connected");
        if (keepBluetoothConnectedObj instanceof Boolean) {
            settingsSyncEvent.keepBluetoothConnected = (Boolean) keepBluetoothConnectedObj;
        }
        Object notifyPttEnd = remoteSettings.settings.get("notify_ptt_end");
        if (notifyPttEnd instanceof Boolean) {
            settingsSyncEvent.notifyPttEnd = (Boolean) notifyPttEnd;
        }
        Object offlineIndication = remoteSettings.settings.get("offline_indication");
        if (offlineIndication instanceof Boolean) {
            settingsSyncEvent.offlineIndication = (Boolean) offlineIndication;
        }
        Object pttPtvNotifications = remoteSettings.settings.get("ptt_ptv_notifications");
        if (pttPtvNotifications instanceof String) {
            try {
                NotificationsType enumValue = NotificationsType.valueOf((String) pttPtvNotifications);
                settingsSyncEvent.pttPtvNotifications = String.valueOf(enumValue.get());
            } catch (Exception e) {

            }
        }

        Object repeatOfflineAlert = remoteSettings.settings.get("repeat_offline_alert");
        if (repeatOfflineAlert instanceof String) {
            try {
                // A string is parsed and truncated: "3.0" becomes 3.0 and then "3". A non-string
                // value is kept via toString, so a JSON number 3 read as Double 3.0 becomes "3.0".
                double parsed = Double.parseDouble((String) repeatOfflineAlert);
                settingsSyncEvent.repeatOfflineAlert = Integer.toString((int) parsed);
            } catch (NumberFormatException e) {
                // leave default
            }
        } else if (repeatOfflineAlert != null) {
            settingsSyncEvent.repeatOfflineAlert = repeatOfflineAlert.toString();
        }

        Object showLocationLevel = remoteSettings.settings.get("show_location_level");
        if (showLocationLevel instanceof String) {
            try {
                UserLocationMethod enumValue = UserLocationMethod.valueOf((String) showLocationLevel);
                settingsSyncEvent.showLocationLevel = String.valueOf(enumValue.get());
            } catch (Exception e) {

            }
        }
        Object coordinatesType = remoteSettings.settings.get("coordinates_type");
        if (coordinatesType instanceof String) {
            try {
                CoordinatesType enumValue = CoordinatesType.valueOf((String) coordinatesType);
                // This key is passed on by ordinal, not by get() as the other enum keys are.
                settingsSyncEvent.coordinatesType = String.valueOf(enumValue.ordinal());
            } catch (Exception e) {

            }
        }

        Object chatTonePref = remoteSettings.settings.get("chat_tone_preference");
        if (chatTonePref instanceof String) {
            try {
                // The name is lower-cased before valueOf, so this matches only RingtoneType
                // constants declared in lower case. The ordinal is passed on.
                settingsSyncEvent.chatToneType = String.valueOf(RingtoneType.valueOf(chatTonePref.toString().toLowerCase()).ordinal());

            } catch (Exception e) {

            }
        }

        Object taskTonePref = remoteSettings.settings.get("task_tone_preference");
        if (taskTonePref instanceof String) {
            try {
                settingsSyncEvent.taskToneType = String.valueOf(RingtoneType.valueOf(taskTonePref.toString().toLowerCase()).ordinal());

            } catch (Exception e) {

            }
        }

        Object criticalTonePref = remoteSettings.settings.get("critical_tone_preference");
        if (criticalTonePref instanceof String) {
            try {
                settingsSyncEvent.criticalToneType = String.valueOf(RingtoneType.valueOf(criticalTonePref.toString().toLowerCase()).ordinal());
            } catch (Exception e) {

            }
        }

        Object chatToneUriObj = remoteSettings.settings.get("chat_tone_uri");
        if (chatToneUriObj instanceof String) {
            settingsSyncEvent.chatToneUri = (String) chatToneUriObj;
        }
        Object taskToneUriObj = remoteSettings.settings.get("task_tone_uri");
        if (taskToneUriObj instanceof String) {
            settingsSyncEvent.taskToneUri = (String) taskToneUriObj;
        }
        Object criticalToneUriObj = remoteSettings.settings.get("critical_tone_uri");
        if (criticalToneUriObj instanceof String) {
            settingsSyncEvent.criticalToneUri = (String) criticalToneUriObj;
        }

        Object chatVibrateObj = remoteSettings.settings.get("chat_vibrate_preference");
        if (chatVibrateObj instanceof Boolean) {
            settingsSyncEvent.chatVibrate = (Boolean) chatVibrateObj;
        }
        Object taskVibrateObj = remoteSettings.settings.get("task_vibrate_preference");
        if (taskVibrateObj instanceof Boolean) {
            settingsSyncEvent.taskVibrate = (Boolean) taskVibrateObj;
        }
        Object criticalVibrateObj = remoteSettings.settings.get("critical_vibrate_preference");
        if (criticalVibrateObj instanceof Boolean) {
            settingsSyncEvent.criticalVibrate = (Boolean) criticalVibrateObj;
        }

        Object isRadioModeObj = remoteSettings.settings.get("is_radio_mode");
        if (isRadioModeObj instanceof Boolean) {
            settingsSyncEvent.isRadioMode = (Boolean) isRadioModeObj;
        }

        Object FloatingBtnObj = remoteSettings.settings.get("floating_ptt");
        if(FloatingBtnObj instanceof  Boolean){
            // A Boolean becomes "1" or "0". A String is taken as a FloatingButtonStatus name and
            // passed on by ordinal.
            settingsSyncEvent.floatingPttButton =  ((Boolean) FloatingBtnObj)?"1":"0";
        } else if (FloatingBtnObj instanceof String) {
            try {
                FloatingButtonStatus enumValue = FloatingButtonStatus.valueOf((String) FloatingBtnObj);
                settingsSyncEvent.floatingPttButton = String.valueOf(enumValue.ordinal());
            } catch (Exception e) {

            }
        }

        Object timeFrames = remoteSettings.settings.get("time_frames");
        if (timeFrames instanceof String) {
            try {
                Gson gson = new Gson();
                // Parse errors are logged and the existing time frames are left as they are.
                TimeFrame[] arr = gson.fromJson((String) timeFrames, TimeFrame[].class);
                List<TimeFrame> timeFramesList = Arrays.asList(arr);
                timeFrameService.updateTimeFrames(timeFramesList);
            } catch (Exception e) {
                com.pelberen.sdk.common.logging.Logger.logError(log,"Error parsing time frames");
            }
        }

        // The model is posted once, after contacts and time frames have already been updated.
        EventBusRegistry.getBus(EventBusType.GENERAL).post(new SettingsSyncEvent(settingsSyncEvent) );
    }

    /**
     * Runs on the sync thread from flushRunnable. It fetches the current server snapshot and reads
     * its date. If there is no snapshot or no usable date, the full local set is pushed. Otherwise
     * the pending changes are merged over the server map, so values changed elsewhere and not
     * touched here survive.
     */
    private void flushPendingSettings() {
        Date lastUpdateDate;
        Map remoteSettings = null;
        UserSettingsExtensionElement userSettingsXML = xmppService.getUserSettings();
        SettingsSnapshot remoteSettingsEntity = null;
        if (userSettingsXML != null) {
            String json = userSettingsXML.getContent();
            Gson gson = new Gson();
            remoteSettingsEntity = gson.fromJson(json, SettingsSnapshot.class);
        }

        // A null snapshot (nothing returned by the server) yields a null date and sends the flow
        // to the full push.
        lastUpdateDate = remoteSettingsEntity == null ? null : DateFormats.parse(remoteSettingsEntity.lastModifyDate);
        if(remoteSettingsEntity!=null)
            remoteSettings = remoteSettingsEntity.settings ;
        if(lastUpdateDate == null)
            mergeAndPushSettings(collectLocalSettings(), null);
        else {
            mergeAndPushSettings(pendingRemoteSettings, remoteSettings);
            // Cleared after the merge so the next flush carries only entries queued from now on.
            pendingRemoteSettings.clear();
        }
    }

    /**
     * Uploads every local value as a fresh snapshot, since a null remote map makes every non-null
     * local value count as changed.
     */
    private void pushLocalSettings(){
        mergeAndPushSettings(collectLocalSettings(), null);
    }

    /**
     * Reads the date written by saveLastUpdateDate; onEvent compares it with the server date.
     */
    private Date readLastUpdateDate(){
        SharedPreferences NEW_User_Settings = context.getSharedPreferences(PrefsKeys.PREFS_NAME, 0);
        String savedLastUpdateDate = NEW_User_Settings.getString(PrefsKeys.KEY_LAST_UPDATE_DATE, null);
        return DateFormats.parse(savedLastUpdateDate);
    }

    /**
     * These are the SharedPreferences file and key that hold the date of the last successful sync
     * or applied snapshot.
     */
    private abstract static class PrefsKeys {
        public static String PREFS_NAME = "user_settings_sync";
        public static String KEY_LAST_UPDATE_DATE = "user_settings_last_updateDate";
    }

    /**
     * Requires a non-null snapshot; its only caller reaches it after a remote date was parsed from
     * that snapshot. The full local set overwrites differing server values, and server keys
     * unknown here are kept.
     */
    private void mergeRemoteWithLocal(SettingsSnapshot remoteSettingsEntity){
        Map localSettings = collectLocalSettings();
        Map remoteSettings =  remoteSettingsEntity.settings ;
        mergeAndPushSettings(localSettings, remoteSettings);
    }

    // ---------- Lifecycle ----------
    public void startSyncThread(){
        // Registration comes first, then the thread is started. getLooper is called only after
        // start, since it needs a running thread to return a looper. start may be called only once
        // per HandlerThread, so this method must not be called twice.
        EventBusRegistry.registerFor(this, EventBusType.GENERAL,EventBusType.XMPP);
        syncHandlerThread.start();
        handler = new Handler(syncHandlerThread.getLooper());
    }

    /**
     * Queues only the mutes key, so a change to mutes does not resend every other setting.
     */
    public void queueMutesUpdate() {
        Map dm = new HashMap();
        dm.put("mutes", ListUtils.toCommaSeparated(contactsManager.getMutedPttIds()));
        queueUpload(dm);
    }

    public void queuePinnedUpdate() {
        Map dm = new HashMap();
        dm.put("pinned_home", ListUtils.toCommaSeparated(contactsManager.getPinnedIds()));
        queueUpload(dm);
    }

    /**
     * Decides the direction of sync from the two dates. With no remote date, all local values are
     * pushed. If local is strictly newer, local values are merged over the server copy. If the
     * dates are equal, nothing happens. If there is no local date or local is older, the server
     * values are applied. Example: local 10:05 and remote 10:00 means merge; local 09:00 and
     * remote 10:00 means apply. Runs on the posting thread, since no thread mode is set.
     */
    @Subscribe
    public void onEvent(XmppSettingsEvent event) {
        Date remoteUpdateDate;
        SettingsSnapshot remoteSettingsEntity = event.settingsElement != null
                ? new Gson().fromJson(event.settingsElement.getContent(), SettingsSnapshot.class)
                : null;

        remoteUpdateDate = remoteSettingsEntity != null
                ? DateFormats.parse(remoteSettingsEntity.lastModifyDate)
                : null;

        Date localDate = readLastUpdateDate();
        if (remoteUpdateDate == null) {
            // The push and merge paths talk to the server, so they are posted to the sync thread.
            handler.post(() -> pushLocalSettings());
        } else  if (localDate != null && !localDate.before(remoteUpdateDate)){
            if (remoteUpdateDate.before(localDate)){
                handler.post(() -> mergeRemoteWithLocal(remoteSettingsEntity));
            }
        }
        else {
            // Applying happens on the event's thread, not the sync thread, and is followed by a
            // refresh event.
            applyRemoteSettings(remoteSettingsEntity);
            EventBusRegistry.getBus(EventBusType.GENERAL).post(new SettingsRefreshEvent());
        }
    }

    /**
     * Storing null removes the key, since SharedPreferences treats a null string in putString as a
     * remove.
     */
    public void clearLastUpdateDate(){
        saveLastUpdateDate(null);
    }

    /**
     * Queues only the time_frames key, as the JSON produced by timeFrameService.
     */
    public void queueTimeFramesUpdate(){
        Map dm = new HashMap();
        dm.put("time_frames", timeFrameService.getTimeFramesJson());
        queueUpload(dm);
    }

    /**
     * Turns a local settings change into a map that holds only the keys whose old and new values
     * differ, then queues it for upload. Events flagged to skip sync are ignored, so changes made
     * by applying server values can be marked to avoid being sent back.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SettingsChangedEvent event) {
        if (event.isSkipSync())
            return;

        Map updates = new HashMap();
        if(event.getNewSettings().get7SecondsWindow() != event.getOldSettings().get7SecondsWindow())
            updates.put("default_group_7_seconds_window", event.getNewSettings().get7SecondsWindow());

        // Default reply contact changes are sent only while the model holds a non-empty user
        // token.
        if (userSettingsProvider.getSettingsModel().getUserToken() != null && !userSettingsProvider.getSettingsModel().getUserToken().isEmpty()) {
            if (!TextUtils.equals(event.getNewSettings().getDefaultReplyContactId(), event.getOldSettings().getDefaultReplyContactId())) {
                updates.put("default_contact", event.getNewSettings().getDefaultReplyContactId());
            }
            if (event.getNewSettings().getDefaultReplyContactType() != event.getOldSettings().getDefaultReplyContactType()) {
                updates.put("default_contact_option", event.getNewSettings().getDefaultReplyContactType().name());
            }
        }
        if (event.getNewSettings().isAutoPlayOnBluetooth() != event.getOldSettings().isAutoPlayOnBluetooth()) {
            updates.put("auto_play_on_bluetooth", event.getNewSettings().isAutoPlayOnBluetooth());
        }
        if (event.getNewSettings().isPttEarphonesLockButton() != event.getOldSettings().isPttEarphonesLockButton()) {
            updates.put("ptt_earphone_control", event.getNewSettings().isPttEarphonesLockButton());
        }
        if (event.getNewSettings().isEnablePttVibrationIndicationOnIncoming() != event.getOldSettings().isEnablePttVibrationIndicationOnIncoming()) {
            updates.put("vibrate_on_incoming_ptt", event.getNewSettings().isEnablePttVibrationIndicationOnIncoming());
        }
        if (event.getNewSettings().isTextToSpeechReadingOnSplashAlerts() != event.getOldSettings().isTextToSpeechReadingOnSplashAlerts()) {
            updates.put("text_to_speech_reading_on_splash_alerts", event.getNewSettings().isTextToSpeechReadingOnSplashAlerts());
        }
        if (event.getNewSettings().isTtsReadSenderName() != event.getOldSettings().isTtsReadSenderName()) {
            updates.put("text_to_speech_reading_on_splash_alerts_sender", event.getNewSettings().isTtsReadSenderName());
        }
        if (event.getNewSettings().isTtsReadRecipientName() != event.getOldSettings().isTtsReadRecipientName()) {
            updates.put("text_to_speech_reading_on_splash_alerts_recipient", event.getNewSettings().isTtsReadRecipientName());
        }
        if (event.getNewSettings().isPttVibrateDuringIncomingPtt() != event.getOldSettings().isPttVibrateDuringIncomingPtt()) {
            updates.put("vibrate_during_incoming_ptt", event.getNewSettings().isPttVibrateDuringIncomingPtt());
        }
        if (event.getNewSettings().isEnablePttSoundIndicationOnIncoming() != event.getOldSettings().isEnablePttSoundIndicationOnIncoming()) {
            updates.put("play_incoming_ptt_sound_effect", event.getNewSettings().isEnablePttSoundIndicationOnIncoming());
        }
        if (event.getNewSettings().isEnablePttSoundIndicationOnOut() != event.getOldSettings().isEnablePttSoundIndicationOnOut()) {
            updates.put("play_outgoing_ptt_sound_effect", event.getNewSettings().isEnablePttSoundIndicationOnOut());
        }
        if (event.getNewSettings().isCancelPttRequestSound() != event.getOldSettings().isCancelPttRequestSound()) {
            updates.put("cancel_ptt_request_sound_effect", event.getNewSettings().isCancelPttRequestSound());
        }
        if (event.getNewSettings().getGainVolume() != event.getOldSettings().getGainVolume()) {
            updates.put("gain_volume", event.getNewSettings().getGainVolume());
        }
        if (event.getNewSettings().isPttDuringCellularCall() != event.getOldSettings().isPttDuringCellularCall()) {
            updates.put("is_ptt_during_cellular", event.getNewSettings().isPttDuringCellularCall());
        }
        if (event.getNewSettings().isRejectCellularWhenPttActive() != event.getOldSettings().isRejectCellularWhenPttActive()) {
            updates.put("reject_call_during_ptt", event.getNewSettings().isRejectCellularWhenPttActive());
        }
        if (event.getNewSettings().isSpeakerAlertEvenInEarpieceMode() != event.getOldSettings().isSpeakerAlertEvenInEarpieceMode()) {
            updates.put("alert_in_earpiece", event.getNewSettings().isSpeakerAlertEvenInEarpieceMode());
        }
        if (event.getNewSettings().isKeepBluetoothConnectedAfterIdlePeriod() != event.getOldSettings().isKeepBluetoothConnectedAfterIdlePeriod()) {
            updates.put("keep_bluetooth_connected", event.getNewSettings().isKeepBluetoothConnectedAfterIdlePeriod());
        }
        if (event.getNewSettings().getAudioSoursWhenBluetoothDisconnects() != event.getOldSettings().getAudioSoursWhenBluetoothDisconnects()) {
            updates.put("when_bluetooth_disconnects", event.getNewSettings().getAudioSoursWhenBluetoothDisconnects());
        }
        if (event.getNewSettings().getPttOnVolumeButtons() != event.getOldSettings().getPttOnVolumeButtons()) {
            updates.put("ptt_on_volume_buttons", event.getNewSettings().getPttOnVolumeButtons());
        }
        if (event.getNewSettings().getHomepageButtonType() != event.getOldSettings().getHomepageButtonType()) {
            updates.put("sos_button_on_homepage", event.getNewSettings().getHomepageButtonType());
        }
        if (event.getNewSettings().isSwitchSosButtonToToggleAudioOutput() != event.getOldSettings().isSwitchSosButtonToToggleAudioOutput()) {
            updates.put("is_switch_sos_button_to_toggle_audio_output", event.getNewSettings().isSwitchSosButtonToToggleAudioOutput());
        }
        if (event.getNewSettings().isLatchedCallingPosition() != event.getOldSettings().isLatchedCallingPosition()) {
            updates.put("latched_calling_position", event.getNewSettings().isLatchedCallingPosition());
        }
        if (event.getNewSettings().getUserLocationMethod() != event.getOldSettings().getUserLocationMethod()) {
            updates.put("show_location_level", event.getNewSettings().getUserLocationMethod());
        }
        if (event.getNewSettings().isRecentIsHomepage() != event.getOldSettings().isRecentIsHomepage()) {
            updates.put("is_recent_default_homepage", event.getNewSettings().isRecentIsHomepage());
        }
        if (event.getNewSettings().getHomePageTab() != event.getOldSettings().getHomePageTab()) {
            updates.put("homepage_tab", event.getNewSettings().getHomePageTab());
        }
        if (event.getNewSettings().isReceiveSosAlerts() != event.getOldSettings().isReceiveSosAlerts()) {
            updates.put("is_receive_sos_alerts", event.getNewSettings().isReceiveSosAlerts());
        }
        if (event.getNewSettings().isNotifyOnPttIncomingEndEnabled() != event.getOldSettings().isNotifyOnPttIncomingEndEnabled()) {
            updates.put("notify_ptt_end", event.getNewSettings().isNotifyOnPttIncomingEndEnabled());
        }
        // TextUtils.equals handles null on either side, so going from null to a value, or back,
        // counts as a change.
        if (!TextUtils.equals(event.getNewSettings().getRepeatOfflineAlert(), event.getOldSettings().getRepeatOfflineAlert())) {
            updates.put("repeat_offline_alert", event.getNewSettings().getRepeatOfflineAlert());
        }
        if (event.getNewSettings().isLowBatteryIndication() != event.getOldSettings().isLowBatteryIndication()) {
            updates.put("low_battery_indication", event.getNewSettings().isLowBatteryIndication());
        }
        if (event.getNewSettings().isOfflineIndication() != event.getOldSettings().isOfflineIndication()) {
            updates.put("offline_indication", event.getNewSettings().isOfflineIndication());
        }
        if (event.getNewSettings().getChatNotifications() != event.getOldSettings().getChatNotifications()) {
            updates.put("chat_notifications", event.getNewSettings().getChatNotifications());
        }
        if (event.getNewSettings().getPttPtvNotifications() != event.getOldSettings().getPttPtvNotifications()) {
            updates.put("ptt_ptv_notifications", event.getNewSettings().getPttPtvNotifications());
        }
        if (event.getNewSettings().getPreferredAppearanceStyle() != event.getOldSettings().getPreferredAppearanceStyle()) {
            updates.put("preferred_appearance_style", event.getNewSettings().getPreferredAppearanceStyle());
        }
        if (event.getNewSettings().isRadioMode() != event.getOldSettings().isRadioMode()) {
            updates.put("is_radio_mode", event.getNewSettings().isRadioMode());
        }
        if (event.getNewSettings().getFloatingButtonStatus() != event.getOldSettings().getFloatingButtonStatus()) {
            updates.put("floating_ptt", event.getNewSettings().getFloatingButtonStatus());
        }
        if (event.getNewSettings().getChatRingtoneType() != event.getOldSettings().getChatRingtoneType()) {
            updates.put("chat_tone_preference", event.getNewSettings().getChatRingtoneType());
        }
        if (event.getNewSettings().getTaskRingtoneType() != event.getOldSettings().getTaskRingtoneType()) {
            updates.put("task_tone_preference", event.getNewSettings().getTaskRingtoneType());
        }
        if (event.getNewSettings().getCriticalRingtoneType() != event.getOldSettings().getCriticalRingtoneType()) {
            updates.put("critical_tone_preference", event.getNewSettings().getCriticalRingtoneType());
        }
        // URIs are compared by reference and sent only when the new URI is non-null, so clearing a
        // URI sends nothing.
        if (event.getNewSettings().getChatRingtoneUri() !=event.getOldSettings().getChatRingtoneUri() && event.getNewSettings().getChatRingtoneUri() != null) {
            updates.put("chat_tone_uri", event.getNewSettings().getChatRingtoneUri().toString());
        }
        if (event.getNewSettings().getTaskRingtoneUri() != event.getOldSettings().getTaskRingtoneUri() && event.getNewSettings().getTaskRingtoneUri() != null) {
            updates.put("task_tone_uri", event.getNewSettings().getTaskRingtoneUri().toString());
        }
        if (event.getNewSettings().getCriticalRingtoneUri() != event.getOldSettings().getCriticalRingtoneUri() && event.getNewSettings().getCriticalRingtoneUri() != null) {
            updates.put("critical_tone_uri", event.getNewSettings().getCriticalRingtoneUri().toString());
        }
        if (event.getNewSettings().isChatVibrate() != event.getOldSettings().isChatVibrate()) {
            updates.put("chat_vibrate_preference", event.getNewSettings().isChatVibrate());
        }
        if (event.getNewSettings().isTaskVibrate() != event.getOldSettings().isTaskVibrate()) {
            updates.put("task_vibrate_preference", event.getNewSettings().isTaskVibrate());
        }
        if (event.getNewSettings().isCriticalVibrate() != event.getOldSettings().isCriticalVibrate()) {
            updates.put("critical_vibrate_preference", event.getNewSettings().isCriticalVibrate());
        }
        if (event.getNewSettings().getCoordinatesType() != event.getOldSettings().getCoordinatesType()) {
            updates.put("coordinates_type", event.getNewSettings().getCoordinatesType());
        }

        // The local date is stamped before queueing, so local is treated as newer than the server
        // from now on. This happens even if queueUpload drops the map because XMPP is
        // disconnected; the next XmppSettingsEvent with an older server date then merges all local
        // values over it.
        if (!updates.isEmpty()){
            saveLastUpdateDate(DateFormats.format(new Date()));
            queueUpload(updates);
        }
    }

}
