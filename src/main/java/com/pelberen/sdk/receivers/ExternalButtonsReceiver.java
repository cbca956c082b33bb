/*
 * Turns hardware-button broadcasts from many devices into events on the app's default event bus:
 * push-to-talk press and release as PttEvent, SOS as SosEvent, channel next and previous, sound
 * control, and some intents forwarded whole in an IntentHolder. onReceive matches the intent
 * action against static string lists and sends it to a handler. Several handlers first unpack an
 * embedded KeyEvent or integer extras, then funnel into handlePttPress, handlePttRelease,
 * handleSosPress or toggle. Those funnels share per-instance timestamps that drop events arriving
 * too soon after the previous one, so press paths from different sources are debounced against
 * each other.
 */
package com.pelberen.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.KeyEvent;

import com.pelberen.sdk.receivers.events.ExternalChannelChangedEvent;
import com.pelberen.sdk.receivers.events.ExternalSoundControlEvent;

import app.helpers.DeviceInfo;
import app.helpers.EventBusRegistry;

import app.intent2.IntentHolder;
import app.intent2.PttEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import emergency.SosEvent;

/**
 * All debounce and toggle state lives on the instance, so it only spans broadcasts delivered to
 * the same receiver object.
 */
public class ExternalButtonsReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger("ExternalButtonsReceiver");
    /**
     * onReceive picks a handler by calling contains on these raw lists, so an action string must
     * equal an entry exactly, including case.
     */
    private static final List sosActions = Arrays.asList("com.sonim.intent.action.SOS_KEY_DOWN", "android.intent.action.SOS_BUTTON", "android.intent.action.sos.down", "android.intent.action.SOS.down", "com.kodiak.intent.action.KEYCODE_SOS", "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED", "com.ruggear.intent.action.SOS", "unipro.hotkey.sos.down", "com.motorolasolutions.intent.action.ACTION_BUTTON_SOS", "com.ecom.intent.action.SOS_BUTTON_DOWN", "com.pelberen.intent.android.BUTTON.UP");
    private static final List pttDownActions = Arrays.asList("android.intent.action.PTT.down", "com.sonim.intent.action.PTT_KEY_DOWN", "com.android.ptt.down", "android.intent.action.PTT_PRESS", "com.dfl.a9.camdown", "com.android.action.PTT_DOWN", "com.elbit.italk.active_button.down",
                                                      "com.bluebird.android.barcodeservice.KEY_PTT_PRESS", "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN", "android.intent.action.FUNCTION_KEY_DOWN_PRESSED", "unipro.hotkey.ptt.down",
                                                      "com.cybertel.android.keyevent.KEY_PTT_PRESS", "com.ecom.intent.action.PTT_BUTTON_DOWN");
    private static final List pttUpActions = Arrays.asList("com.sonim.intent.action.PTT_KEY_UP", "android.intent.action.PTT.up", "com.android.ptt.up", "android.intent.action.PTT_RELEASE", "com.android.action.PTT_UP", "com.dfl.a9.camup", "com.elbit.italk.active_button.up",
                                                    "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE", "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP", "android.intent.action.FUNCTION_KEY_RELEASED", "com.cybertel.android.keyevent.KEY_PTT_RELEASE",
                                                    "unipro.hotkey.ptt.up", "com.ecom.intent.action.PTT_BUTTON_UP");
    private static final List noActions = Arrays.asList(new String[0]);
    private static final List keyEventActions = Arrays.asList("android.intent.action.KEY_EVENT");
    private static final List bluebirdKeyActions = Arrays.asList("com.bluebird.android.keyevent");
    private static final List extKeyOneActions = Arrays.asList("com.android.extKey.one.down");
    private static final List channelNextActions = Arrays.asList("com.ruggear.intent.action.PTT.CHANNEL.next", "com.ruggear.intent.action.PTT.CHANNEL", "com.kodiak.intent.action.ACTION_BUTTON_NEXT", "android.intent.action.CHANNEL_NEXT", "android.intent.action.CHANNELUP.up", "android.intent.action.Channel.up",
                                                          "android.intent.action.CHANNELUP", "com.android.knob.add", "android.intent.action.knob.right", "com.android.extKey.two.up", "com.dfl.knob", "com.ecom.intent.action.RSM_EXT_A_DOWN", "unipro.hotkey.help.down", "unipro.hotkey.f6.down",
                                                          "com.talkpod.channel.right", "android.intent.action.CHANNEL.next");
    private static final List channelPrevActions = Arrays.asList("com.ruggear.intent.action.PTT.CHANNEL.prev", "com.kodiak.intent.action.ACTION_BUTTON_PREVIOUS", "android.intent.action.CHANNEL_PREVIOUS", "android.intent.action.CHANNELDOWN.up", "com.android.knob.sub",
                    "android.intent.action.Channel.down", "android.intent.action.CHANNELDOWN", "android.intent.action.knob.left", "com.ecom.intent.action.RSM_EXT_B_DOWN", "com.talkpod.channel.left", "android.intent.action.CHANNEL.prev");

    private static final List meigKeyActions = Arrays.asList("com.meigsmart.meigkeyaccessibility.onkeyevent");
    private static final List symbolL2Actions = Arrays.asList("com.symbol.button.L2");

    private static final List criticalCommActions = Arrays.asList("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY");
    private static final List knoxHardKeyActions = Arrays.asList("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");

    private static final List voiceDownActions = Arrays.asList("com.android.extKey.voice.down", "unipro.hotkey.f7.down", "unipro.hotkey.p2.down");
    private static final List synchActions = Arrays.asList("com.synch.intent_SETTINGS_MENU_OPERATION", "com.synch.intent_KEYBOARD_INPUT");

    /**
     * Holds every list in the order added. It is built at class initialization through the static
     * getters, which works because the lists above are declared, and so initialized, earlier in
     * the class. An entry present in two lists would appear twice here.
     */
    public static final List<String> allActions = new ArrayList<String>() {{
        addAll(getSosActions());
        addAll(getPttDownActions());
        addAll(getPttUpActions());
        addAll(getNoActions());
        addAll(getKeyEventActions());
        addAll(getBluebirdKeyActions());
        addAll(getExtKeyOneActions());
        addAll(getChannelNextActions());
        addAll(getChannelPrevActions());
        addAll(getMeigKeyActions());
        addAll(getCriticalCommActions());
        addAll(getSymbolL2Actions());
        addAll(getKnoxHardKeyActions());
        addAll(getVoiceDownActions());
        addAll(getSynchActions());
    }};

    /**
     * Starts false, so the first toggle posts PttEvent(true), the same value handlePttPress posts.
     */
    private boolean toggleState = false;

    /**
     * Holds the last accepted sound toggle. Rejected toggles leave it unchanged, so the 150 ms
     * window is measured from the last accepted one.
     */
    private long lastToggleTime = 0L;

    /**
     * Starting at 0 lets the first press pass the 550 ms check, since currentTimeMillis is far
     * larger. handlePttPress also compares it with lastReleaseTime to tell whether a press is
     * still held.
     */
    private long lastPressTime = 0l;

    /**
     * Shared by next and previous, so a next followed quickly by a previous is also suppressed.
     */
    private long lastChannelChangeTime = 0l;

    /**
     * Refreshed even by rejected SOS presses, so the 400 ms window slides with each press.
     */
    private long lastSosTime = 0l;

    /**
     * Holds the last accepted release; rejected releases do not move it.
     */
    private long lastReleaseTime = 0l;

    /**
     * Only used for the L2 action. Dropping auto-repeats makes a held key produce one press, and
     * actions other than down and up are ignored.
     */
    private void handleKeyEvent(Intent intent) {
        KeyEvent iKeyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (iKeyEvent == null) return;
        int action = iKeyEvent.getAction();
        if (iKeyEvent.getRepeatCount() != 0) {
            return;
        }
        if (action == KeyEvent.ACTION_DOWN) {
            handlePttPress();
        } else if (action == KeyEvent.ACTION_UP) {
            handlePttRelease();
        }
    }

    private void handleToggleKey() {
        toggle();
    }

    /**
     * Acts only on the first down of a key, so releases never reach toggle and each physical press
     * flips the state once. Key code 286 toggles, 284 raises SOS, and other codes are ignored.
     */
    private void handleKeyCodeEvent(Intent intent) {
        KeyEvent iKeyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (iKeyEvent == null || iKeyEvent.getAction() != KeyEvent.ACTION_DOWN || iKeyEvent.getRepeatCount() != 0) return;
        switch (iKeyEvent.getKeyCode()) {
            case 286:
                toggle();
                break;
            case 284:
                handleSosPress();
                break;
        }
    }

    /**
     * The window is fixed from the last accepted toggle. Toggles at 1000 and 1100 ms post only
     * once, and a third at 1160 ms is accepted because 160 ms have passed since 1000.
     */
    private void handleSoundToggle() {
        if (System.currentTimeMillis() - lastToggleTime < 150) {
            return;
        }
        lastToggleTime = System.currentTimeMillis();
        EventBusRegistry.getDefaultBus().post(new ExternalSoundControlEvent(ExternalSoundControlEvent.Direction.TOGGLE));
    }

    /**
     * A missing keycode extra yields -1 and returns early. 291 posts MINUS, 292 posts PLUS, and
     * any other code is only logged.
     */
    private void handleSoundControl(Intent intent) {

        com.pelberen.sdk.common.logging.Logger.logInfo(logger, "soundControlAction " + intent.getIntExtra("keycode", -1));
        int keycode = intent.getIntExtra("keycode", -1);

        if (keycode == -1) {
            return;
        }

        switch (keycode) {
            case 291:
                EventBusRegistry.getDefaultBus().post(new ExternalSoundControlEvent(ExternalSoundControlEvent.Direction.MINUS));
                break;
            case 292:
                EventBusRegistry.getDefaultBus().post(new ExternalSoundControlEvent(ExternalSoundControlEvent.Direction.PLUS));
                break;
        }
    }

    /**
     * These getters are package-private and feed the allActions initializer.
     */
    static List getSosActions() {
        return sosActions;
    }

    static List getPttDownActions() {
        return pttDownActions;
    }

    static List getPttUpActions() {
        return pttUpActions;
    }

    static List getNoActions() {
        return noActions;
    }

    static List getKeyEventActions() {
        return keyEventActions;
    }

    static List getBluebirdKeyActions() {
        return bluebirdKeyActions;
    }

    static List getExtKeyOneActions() {
        return extKeyOneActions;
    }

    static List getChannelNextActions() {
        return channelNextActions;
    }

    static List getChannelPrevActions() {
        return channelPrevActions;
    }

    static List getMeigKeyActions() {
        return meigKeyActions;
    }

    static List getSymbolL2Actions() {
        return symbolL2Actions;
    }

    static List getCriticalCommActions() {
        return criticalCommActions;
    }

    static List getKnoxHardKeyActions() {
        return knoxHardKeyActions;
    }

    static List getVoiceDownActions() {
        return voiceDownActions;
    }

    static List getSynchActions() {
        return synchActions;
    }

    /**
     * If both extras are present, say old 1 and new 2, the result is 2. It is -1 when neither
     * extra is present, which matches no case in handleKnoxHardKey.
     */
    private int getKnoxReportType(Intent intent) {
        int REPORT_TYPE = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", -1);
        int REPORT_TYPE_NEW = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", -1);

        // The newer report type extra takes precedence when present
        int temp_report_type = REPORT_TYPE;
        if (REPORT_TYPE_NEW != -1) {
            temp_report_type = REPORT_TYPE_NEW;
        }
        return temp_report_type;
    }

    /**
     * Skips the device check and debounce used by handleChannelNext, and passes true where
     * handleChannelNext passes false.
     */
    private void sendChannelNextEvent() {
        EventBusRegistry.getDefaultBus().post(new ExternalChannelChangedEvent(ExternalChannelChangedEvent.Direction.NEXT, true));
    }

    /**
     * On the one device name checked, the button-next action is ignored. Rejected events also
     * refresh the timestamp, so a steady stream stays blocked: events at 0, 150 and 300 ms post
     * only the first, because each gap is 150 ms.
     */
    private void handleChannelNext(String action) {
        if (DeviceInfo.DEVICE_NAME.equalsIgnoreCase("qualcomm toronto_sd7")) {
            if (action.equals("com.kodiak.intent.action.ACTION_BUTTON_NEXT")) {
                return;
            }
        }
        if (System.currentTimeMillis() - lastChannelChangeTime < 200) {
            lastChannelChangeTime = System.currentTimeMillis();
            return;
        }
        lastChannelChangeTime = System.currentTimeMillis();
        EventBusRegistry.getDefaultBus().post(new ExternalChannelChangedEvent(ExternalChannelChangedEvent.Direction.NEXT, false));
    }

    /**
     * Rejected presses refresh lastPressTime, so presses at 0, 400 and 800 ms post only the first.
     * The held-press check reads lastPressTime before it is updated, so it compares the previous
     * accepted press with the last release.
     */
    private void handlePttPress() {
        if (System.currentTimeMillis() - lastPressTime < 550) {
            lastPressTime = System.currentTimeMillis();
            return;
        }
        // On this device a second press while still pressed is treated as a release
        if (DeviceInfo.DEVICE_NAME.equalsIgnoreCase("qualcomm toronto_sd7") && lastPressTime > lastReleaseTime) {
            handlePttRelease();
            return;
        }

        lastPressTime = System.currentTimeMillis();
        EventBusRegistry.getDefaultBus().post(new PttEvent(true));
    }

    /**
     * The action extra uses the values of KeyEvent.ACTION_DOWN (0) and ACTION_UP (1). Key code 142
     * maps to PTT press or release, and 132 raises SOS on down only. A missing extra gives -1,
     * which matches nothing.
     */
    private void handleMeigKey(Intent intent) {
        int eventKeyAction = intent.getIntExtra("action", -1);
        int eventKeyCode = intent.getIntExtra("keycode", -1);

        switch (eventKeyCode) {
            case 142:
                if (eventKeyAction == 0) handlePttPress();
                else if (eventKeyAction == 1) handlePttRelease();
                break;

            case 132:
                if (eventKeyAction == 0) {
                    handleSosPress();
                }
                break;
        }
    }

    /**
     * Mirrors handleChannelNext and shares its timestamp and 200 ms sliding window, posting PREV
     * instead.
     */
    private void handleChannelPrev(String action) {
        if (DeviceInfo.DEVICE_NAME.equalsIgnoreCase("qualcomm toronto_sd7")) {
            if (action.equals("com.kodiak.intent.action.ACTION_BUTTON_PREVIOUS")) {
                return;
            }
        }

        if (System.currentTimeMillis() - lastChannelChangeTime < 200) {
            lastChannelChangeTime = System.currentTimeMillis();
            return;
        }
        lastChannelChangeTime = System.currentTimeMillis();
        EventBusRegistry.getDefaultBus().post(new ExternalChannelChangedEvent(ExternalChannelChangedEvent.Direction.PREV, false));
    }

    /**
     * Unlike the press window, a rejected release does not refresh the timestamp. Releases at 0,
     * 150 and 210 ms post at 0 and 210.
     */
    private void handlePttRelease() {
        if (System.currentTimeMillis() - lastReleaseTime < 200) {
            return;
        }

        lastReleaseTime = System.currentTimeMillis();
        EventBusRegistry.getDefaultBus().post(new PttEvent(false));
    }

    /**
     * Auto-repeat downs are not filtered here. Repeated downs arriving within 550 ms of each other
     * are absorbed by handlePttPress instead.
     */
    private void handleCriticalCommKey(Intent intent) {
        BaseBundle bundle = intent.getExtras();

        if (bundle != null) {
            if (bundle.containsKey(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent iKeyEvent = (KeyEvent) bundle.get(Intent.EXTRA_KEY_EVENT);
                if (iKeyEvent == null) return;

                if (iKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    handlePttPress();
                } else if (iKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                    handlePttRelease();
                }
            }
        }
    }

    /**
     * A sliding 400 ms window: presses at 0, 300 and 600 ms post only the first, since each gap is
     * 300 ms.
     */
    private void handleSosPress() {
        if (System.currentTimeMillis() - lastSosTime < 400) {
            lastSosTime = System.currentTimeMillis();
            return;
        }

        lastSosTime = System.currentTimeMillis();
        EventBusRegistry.getDefaultBus().post(new SosEvent());
    }

    /**
     * Report type 1 acts as a press and 2 as a release. Key code 1079 only raises SOS, on type 1,
     * and other key codes or a -1 report type do nothing.
     */
    private void handleKnoxHardKey(Intent intent) {
        int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", -1);
        int temp_report_type = getKnoxReportType(intent);

        switch (keyCode) {
            case 1079:
                if (temp_report_type == 1) {
                    handleSosPress();
                }
                break;

            case 1015:
                if (temp_report_type == 1) {
                    handlePttPress();
                } else if (temp_report_type == 2) {
                    handlePttRelease();
                }
                break;
        }
    }

    /**
     * Bypasses handlePttPress and handlePttRelease, so it has no debounce and does not touch
     * lastPressTime or lastReleaseTime. A toggle press and a normal release can therefore disagree
     * about the current state.
     */
    private void toggle() {
        toggleState = !toggleState;
        EventBusRegistry.getDefaultBus().post(new PttEvent(toggleState));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        com.pelberen.sdk.common.logging.Logger.logInfo(logger, "onReceive action: " + action);

        if (synchActions.contains(action)) {
            EventBusRegistry.getDefaultBus().post(new IntentHolder(intent));
        }

        if (sosActions.contains(action)) {
            // If a KeyEvent is attached, only its down action counts. Without one, the broadcast
            // itself counts as the press.
            if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent iKeyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (iKeyEvent.getAction() != KeyEvent.ACTION_DOWN) return;
            }
            handleSosPress();
        } else if (pttDownActions.contains(action)) {
            handlePttPress();
        } else if (pttUpActions.contains(action)) {
            handlePttRelease();
        } else if (noActions.contains(action)) {
            handleToggleKey();
        } else if (keyEventActions.contains(action)) {
            handleKeyCodeEvent(intent);
        } else {
            // Each of these lists is tested independently, so an action present in more than one
            // of them would run every matching handler.
            if (bluebirdKeyActions.contains(action)) {
                handleSoundControl(intent);
            }

            if (extKeyOneActions.contains(action)) {
                handleSoundToggle();
            }

            if (channelNextActions.contains(action)) {
                handleChannelNext(action);
            }

            if (channelPrevActions.contains(action)) {
                handleChannelPrev(action);
            }

            if (voiceDownActions.contains(action)) {
                sendChannelNextEvent();
            }

            // These four checks are exclusive: only the first matching list's handler runs.
            if (meigKeyActions.contains(action)) {
                handleMeigKey(intent);
            } else if (criticalCommActions.contains(action)) {
                handleCriticalCommKey(intent);
            } else if (symbolL2Actions.contains(action)) {
                handleKeyEvent(intent);
            } else if (knoxHardKeyActions.contains(action)) {
                handleKnoxHardKey(intent);
            }
        }
    }
}
