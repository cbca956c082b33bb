/*
 * Plays short push-to-talk cue sounds and routes call audio between speaker, earpiece, wired
 * headset and Bluetooth. Cues are queued and played one after another on a background task; audio
 * focus is requested and abandoned here, and focus changes start or stop the Bluetooth SCO link.
 * SCO setup runs through a broadcast receiver that retries on a dedicated handler thread. The
 * context, audioManager, vibrator, settings and bluetoothMonitor fields must be assigned before
 * initialize(), which creates the players, focus request, handler and queue that every other
 * method relies on.
 */
package app.core2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;

import com.pelberen.sdk.R;
import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.http.RetrofitManager;
import com.pelberen.sdk.models.AudioSource;
import com.pelberen.sdk.services.timeFrameService.TimeFrameService;
import com.pelberen.sdk.services.xmpp.XmppService;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.helpers.DeviceInfo;
import app.helpers.EventBusRegistry;
import app.bluetooth.BluetoothManager2;

import app.audio.events.AudioSourceChangedEvent;

import org.slf4j.LoggerFactory;

public class SoundManager {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(SoundManager.class.getSimpleName());

    Context context;
    AudioManager audioManager;
    Vibrator vibrator;
    SettingsStore settings;
    BluetoothManager2 bluetoothMonitor;
    RetrofitManager retrofitManager;
    XmppService xmppService;

    private boolean hasAudioFocus;
    private MediaPlayer pendingPttPlayer;
    private MediaPlayer closePttPlayer;
    private MediaPlayer errorPttPlayer;
    private MediaPlayer interruptedPlayer;
    private MediaPlayer busyPlayer;
    private MediaPlayer pttInPlayer;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    private AudioSource audioSource = AudioSource.SPEAKER;
    private MediaPlayer openPttPlayer;
    private AudioFocusRequest focusRequest = null;

    /**
     * Kept as fixed instances so handler.removeCallbacks can cancel exactly the runnables that
     * were posted.
     */
    private final Runnable restartScoRunnable = this::restartSco;
    private final Runnable stopScoRunnable = this::stopBluetoothSco;

    private final HandlerThread handlerThread = new HandlerThread("SdkSoundManager-Thread");
    private Handler handler;

    /**
     * Each entry pairs a reusable player with the raw resource it should play; created in
     * initialize(), so play methods fail before that call.
     */
    private ConcurrentLinkedQueue<Pair<MediaPlayer, Integer>> soundQueue;

    private int scoRetryCount = 0;
    /**
     * While false, scoReceiver ignores SCO broadcasts; set by startBluetoothSco and cleared on
     * stop or after giving up.
     */
    private boolean isOpeningSco = false; // true when we're working on opening SCO
    private boolean scoConnecting = false; // true when bluetooth SCO is in connecting state
    private MediaPlayer tickPlayer;
    private AsyncTask playbackTask = null;

    private class SoundPlaybackTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Drains the shared queue, so sounds enqueued while this loop runs are played by the
            // same task.
            while (!soundQueue.isEmpty()) {
                Pair<MediaPlayer, Integer> soundSource = soundQueue.poll();
                MediaPlayer mediaPlayer = soundSource.first;
                int resource = soundSource.second;
                Logger.logDebug(LOG, "playing resource " + resource);
                int usage = isPttResource(resource) ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA;
                // The player is reset and reloaded from the queued resource on every play, so
                // whatever it was prepared with earlier does not matter.
                configurePlayer(mediaPlayer, resource, null, usage);
                mediaPlayer.start();
                try {
                    // Starting is asynchronous; the 250 ms pause spaces consecutive cues instead
                    // of starting them all at once.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    private void onFocusChanged(int focusState) {
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            // Transient losses still count as holding focus, so a short interruption neither stops
            // SCO nor changes the mode chosen from hasAudioFocus.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                hasAudioFocus = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
            default:
                hasAudioFocus = false;
                break;
        }

        Logger.logInfo(LOG, "focusState:" + focusState);

        // Only Bluetooth routing reacts here: regaining focus reopens SCO, losing it schedules a
        // stop 5 s later.
        if (audioSource == AudioSource.BLUETOOTH) {
            if (hasAudioFocus) {
                startBluetoothSco();
            } else {
                stopBluetoothScoDelayed();
            }
        }
    }

    private boolean needsBluetoothSco() {
        // True only when Bluetooth is the chosen source and SCO audio is not already on, so
        // repeated start requests do nothing.
        return audioSource == AudioSource.BLUETOOTH && !audioManager.isBluetoothScoOn();
    }

    private void playQueuedSounds() {
        if (soundQueue.isEmpty()) {
            return;
        }

        if (this.playbackTask != null)
            this.playbackTask.cancel(false); // interrupt existing playback

        // In earpiece mode the cues are dropped, not deferred, unless the setting allows speaker
        // alerts in earpiece mode.
        if (audioSource == AudioSource.EARPIECE) {
            if (!settings.getSettingsModel().isSpeakerAlertEvenInEarpieceMode()) {
                playbackTask = null;
                soundQueue.clear();
                return;
            }
        }

        playbackTask = new SoundPlaybackTask();
        playbackTask.execute(soundQueue);
    }


    private void setupDefaultPlayer(MediaPlayer player, int resourceId) {
        configurePlayer(player, resourceId, null, AudioAttributes.USAGE_MEDIA);
    }

    private void configurePlayer(MediaPlayer player, int resourceId, Uri uri, int usage) {
        if (player == null) {
            return;
        }
        try {
            // Reset returns a reused player to its idle state; without it setDataSource would fail
            // on a player that was already prepared.
            player.reset();

            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(usage)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
            );

            if (uri != null) {
                player.setDataSource(context, uri);
            } else {
                try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            player.prepare();

        } catch (Exception e) {
            Logger.logError(LOG, "prepareMediaSoundsVolume error: " + e);
        }
    }

    BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

            Logger.logDebug(LOG, String.format("scoReceiver state=%s, bluetoothScoOn=%s", state, audioManager.isBluetoothScoOn()));

            // Broadcasts that arrive when no SCO open was requested here, including late ones
            // after stopBluetoothSco, are ignored.
            if (!isOpeningSco) {
                Logger.logDebug(LOG, "scoReceiver not trying to open sco, ignoring");
                scoConnecting = false;
                return;
            }

            // Any state update supersedes a retry that is still pending from an earlier failure.
            handler.removeCallbacks(restartScoRunnable);

            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                Logger.logInfo(LOG, "scoReceiver success!");
                scoConnecting = false;
                audioManager.setBluetoothScoOn(true);
                // Cues queued while SCO was connecting are played once the link is up.
                playQueuedSounds();
            } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == state) {
                Logger.logError(LOG, "scoReceiver sco is connecting");
                scoConnecting = true;
            } else {
                // With the adapter off no retry is scheduled.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    scoConnecting = false;
                    return;
                }
                // scoRetryCount starts at 0 in startBluetoothSco, so failures 0 to 4 each schedule
                // a restart 1 s later and the sixth failure gives up: one initial attempt plus
                // five retries.
                if (scoRetryCount < 5) {
                    Logger.logError(LOG, String.format(Locale.getDefault(), "scoReceiver failed (%d), tying again", scoRetryCount));
                    handler.postDelayed(restartScoRunnable, 1_000);
                    scoConnecting = true;
                } else {
                    scoConnecting = false;
                    isOpeningSco = false;
                    Logger.logError(LOG, String.format(Locale.getDefault(), "scoReceiver failed (%d), giving up", scoRetryCount));
                }
                scoRetryCount++;
            }
        }
    };

    private void restartSco()
    {
        Logger.logError(LOG, "restartSco() starting SCO");
        // Stopping first forces a fresh connection attempt; its outcome arrives again through
        // scoReceiver.
        audioManager.stopBluetoothSco();
        audioManager.startBluetoothSco();
    }

    private void resetScoOnStart() {
        Logger.logInfo(LOG, "resetSco when app starts");
        // Clears any SCO routing left on the device before this instance starts using it.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    private void stopBluetoothScoDelayed() {
        Logger.logInfo(LOG, "stopBTScoDelayed() called");
        if (!settings.getSettingsModel().isKeepBluetoothConnectedAfterIdlePeriod()) {
            // startBluetoothSco removes this pending stop, so regaining focus within 5 s keeps the
            // link.
            handler.postDelayed(stopScoRunnable, 5_000);
        }
    }


    private void setAudioSourceToBluetooth() {
        Logger.logInfo(LOG, "setAudioSourceToBluetooth()");
        if (audioSource == AudioSource.SPEAKER) {
            // disable speakphone before connecting
            audioManager.setSpeakerphoneOn(false);
        }
        // SCO is not opened here; it starts when audio focus is acquired or regained while this
        // source is selected.
        audioSource = AudioSource.BLUETOOTH;
        EventBusRegistry.getDefaultBus().post(new AudioSourceChangedEvent());
    }

    private void setAudioSourceToEarpiece(boolean setCommunicationMode) {
        Logger.logInfo(LOG, "setAudioSourceToEarPiece()");
        if (audioSource == AudioSource.BLUETOOTH) {
            // toggle speakerphone when switching away from bluetooth
            audioManager.setSpeakerphoneOn(true);
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setSpeakerphoneOn(false);
        }
        stopBluetoothSco();
        audioSource = AudioSource.EARPIECE;
        audioManager.setWiredHeadsetOn(false);
        // The mode is changed only when the caller held audio focus before the switch.
        if (setCommunicationMode) {
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        EventBusRegistry.getDefaultBus().post(new AudioSourceChangedEvent());
    }

    private void setAudioSourceToHeadset(boolean setCommunicationMode) {
        Logger.logInfo(LOG, "setAudioSourceToHeadset()");
        audioManager.setSpeakerphoneOn(false);
        audioSource = AudioSource.HEADPHONES;
        audioManager.setWiredHeadsetOn(true);
        stopBluetoothSco();
        if (setCommunicationMode) {
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        EventBusRegistry.getDefaultBus().post(new AudioSourceChangedEvent());
    }

    private void setAudioSourceToSpeaker() {
        Logger.logInfo(LOG, "setAudioSourceToSpeaker()");
        stopBluetoothSco();
        audioSource = AudioSource.SPEAKER;
        audioManager.setSpeakerphoneOn(true);
        // Without focus the mode is left as it is.
        if (hasAudioFocus) {
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        EventBusRegistry.getDefaultBus().post(new AudioSourceChangedEvent());
    }

    private boolean isRingerOn() {
        if (audioManager == null) {
            return false;
        }
        // Vibrate and silent ringer modes both count as off, so cues turn into a vibration, which
        // vibrate() in turn skips when silent.
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private void enqueueSound(MediaPlayer player, int soundResource) {
        // A resource is queued at most once and the newest request moves to the end: queue [open,
        // close] plus open becomes [close, open].
        removeQueuedSound(soundResource);
        soundQueue.add(new Pair<>(player, soundResource));
    }

    private void removeQueuedSound(int soundResource) {
        // The queue's iterator is weakly consistent, so removing entries while iterating does not
        // throw.
        for (Pair<MediaPlayer, Integer> sound : soundQueue) {
            if (sound.second == soundResource) {
                soundQueue.remove(sound);
            }
        }
    }

    private void initFocusRequest() {
        focusListener = focusChange -> onFocusChanged(focusChange);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // A transient gain with voice-communication attributes; every focus change is routed
        // through onFocusChanged.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    private void initPlayers() {
        errorPttPlayer = new MediaPlayer();
        closePttPlayer = new MediaPlayer();
        openPttPlayer = new MediaPlayer();
        busyPlayer = new MediaPlayer();
        interruptedPlayer = new MediaPlayer();
        pttInPlayer = new MediaPlayer();
        // pendingPttPlayer is not created here; playPendingSound creates it on first use.
        tickPlayer = new MediaPlayer();
        setupDefaultPlayer(errorPttPlayer, R.raw.error_ptt);
        setupDefaultPlayer(closePttPlayer, R.raw.close_ptt);
        setupDefaultPlayer(openPttPlayer, R.raw.open_ptt);
        setupDefaultPlayer(busyPlayer, R.raw.ptt_busy_new);
        setupDefaultPlayer(interruptedPlayer, R.raw.ptt_busy_new);
        setupDefaultPlayer(pttInPlayer, R.raw.ptt_in);
        setupDefaultPlayer(tickPlayer, R.raw.tick);
    }

    private boolean isPttResource(int resourceId) {
        // PTT cues are played with voice-communication usage and every other resource with media
        // usage.
        return resourceId == R.raw.open_ptt
                || resourceId == R.raw.close_ptt
                || resourceId == R.raw.error_ptt
                || resourceId == R.raw.ptt_busy_new
                || resourceId == R.raw.interrupted
                || resourceId == R.raw.pending_ptt
                || resourceId == R.raw.ptt_in;
    }

    public void vibrateLong() {
        vibrate(900);
    }

    public void playBusySound() {
        if (!isRingerOn()) {
            vibrate(60);
            return;
        }
        if (busyPlayer == null) {
            busyPlayer = new MediaPlayer();
        }
        enqueueSound(busyPlayer, R.raw.ptt_busy_new);
        playQueuedSounds();
    }

    public void playCloseSound() {
        if (!isRingerOn()) {
            vibrate(60);
            return;
        }
        if (closePttPlayer == null) {
            closePttPlayer = new MediaPlayer();
        }
        enqueueSound(closePttPlayer, R.raw.close_ptt);
        playQueuedSounds();
    }

    public void playErrorSound() {
        if (!isRingerOn()) {
            vibrate(60);
            return;
        }

        if (errorPttPlayer == null) {
            errorPttPlayer = new MediaPlayer();
        }
        enqueueSound(errorPttPlayer, R.raw.error_ptt);

        playQueuedSounds();
    }

    public void playPttInSound()
    {
        // Unlike the other cues, this one ignores the ringer mode and never falls back to
        // vibration.
        if (pttInPlayer == null) {
            pttInPlayer = new MediaPlayer();
        }
        enqueueSound(pttInPlayer, R.raw.ptt_in);
        playQueuedSounds();
    }

    public void playInterruptedSound() {
        if (!isRingerOn()) {
            vibrate(60);
            return;
        }
        if (interruptedPlayer == null) {
            interruptedPlayer = new MediaPlayer();
        }
        enqueueSound(interruptedPlayer, R.raw.interrupted);
        playQueuedSounds();
    }

    public void playOpenSound() {
        if (!isRingerOn()) {
            vibrate(60);
            return;
        }
        if (openPttPlayer == null) {
            openPttPlayer = new MediaPlayer();
        }
        enqueueSound(openPttPlayer, R.raw.open_ptt);
        playQueuedSounds();
    }


    public void playPendingSound() {
        if (!isRingerOn()) {
            vibrate(60);
            return;
        }
        if (pendingPttPlayer == null) {
            pendingPttPlayer = new MediaPlayer();
        }
        enqueueSound(pendingPttPlayer, R.raw.pending_ptt);
        playQueuedSounds();
    }

    public void playShortBeep() {
        // Bypasses the queue and the earpiece rule: a fresh player per call that releases itself
        // when playback completes.
        MediaPlayer player = MediaPlayer.create(context, R.raw.short_beep);
        player.start();
        player.setOnCompletionListener(MediaPlayer::release);
    }

    public void releaseAudioFocus() {
        hasAudioFocus = false;
        // SCO is stopped right away here, not after the 5 s delay used on focus loss.
        audioManager.abandonAudioFocusRequest(focusRequest);
        if (audioSource == AudioSource.BLUETOOTH) {
            boolean idleDisconnect = !settings.getSettingsModel().isKeepBluetoothConnectedAfterIdlePeriod();
            if (idleDisconnect) {
                stopBluetoothSco();
            }
        }
    }

    public void acquireAudioFocus() {
        Logger.logInfo(LOG, "requestAudioFocus");
        if (hasAudioFocus) {
            return;
        }

        getAudioSource();

        AudioSource requestedAudioSource = AudioSource.BLUETOOTH;

        // request focus
        int focusRequestState = audioManager.requestAudioFocus(focusRequest);
        // Only a granted or failed result changes the flag; any other result leaves it false,
        // because focus was not held on entry.
        if (focusRequestState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = true;
        } else if (focusRequestState == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            hasAudioFocus = false;
        }

        if (hasAudioFocus && audioSource == requestedAudioSource) {
            startBluetoothSco();
        }
    }

    public void setCommunicationMode(boolean isCommunicationMode, boolean overrideCheckA2DPStream) {
        applyCommunicationMode(isCommunicationMode, overrideCheckA2DPStream, false);
    }

    public void applyCommunicationMode(boolean isCommunicationMode, boolean overrideCheckA2DPStream, boolean onlyInNormalMode) {
        if (audioManager == null) {
            Logger.logError(LOG, "setAudioManagerCommunicationMode(): audioManager is null");
            return;
        }


        // When both flags are true nothing happens; with onlyInNormalMode set, only switching back
        // to MODE_NORMAL gets through.
        if (isCommunicationMode && onlyInNormalMode) {
            return;
        }

        Logger.logInfo(LOG, "setAudioManagerCommunicationMode(): isCommunicationMode " + isCommunicationMode);

        // request for ignoring check
        if (!overrideCheckA2DPStream && BluetoothManager2.debugEnabled) {
            Logger.logInfo(LOG, "setAudioManagerCommunicationMode(): A2DP stream is active, doing nothing");
            return;
        }

        // Entering communication mode is skipped while the phone is in a cellular call, so that
        // call's mode is left as it is.
        if (isCommunicationMode && isCellularCallActive()) {
            Logger.logInfo(LOG, "setAudioManagerCommunicationMode(%s): cellular call is active, doing nothing");
            return;
        }

        if (isCommunicationMode) {
            // On devices reporting Build.DEVICE CatS41, communication mode means MODE_NORMAL;
            // every other device gets MODE_IN_COMMUNICATION whatever the source.
            if (Build.DEVICE.equalsIgnoreCase("CatS41")) {
                Logger.logInfo(LOG, "setAudioManagerCommunicationMode(): in communication, this is CAT S41, setting MODE_NORMAL");
                setAudioMode(AudioManager.MODE_NORMAL);
            } else if (getAudioSource() == AudioSource.BLUETOOTH) {
                Logger.logInfo(LOG, "setAudioManagerCommunicationMode(): audio source is bluetooth, setting MODE_IN_COMMUNICATION");
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                Logger.logInfo(LOG, "setAudioManagerCommunicationMode(): in communication, setting MODE_IN_COMMUNICATION");
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            Logger.logInfo(LOG, "setAudioManagerCommunicationMode(): not in communication, setting MODE_NORMAL");
            setAudioMode(AudioManager.MODE_NORMAL);
        }
    }

    public void setAudioMode(int mode) {
        if (audioManager == null) {
            return;
        }

        // On the two TELOX_TE320 models every requested mode is turned into MODE_NORMAL before it
        // is applied.
        if (TextUtils.equals(DeviceInfo.model, "TELOX_TE320") || TextUtils.equals(DeviceInfo.model, "TELOX_TE320K")) {
            mode = AudioManager.MODE_NORMAL;
        }

        switch (mode) {
            case AudioManager.MODE_NORMAL:
                Logger.logDebug(LOG, "setAudioMode MODE_NORMAL");
                break;
            case AudioManager.MODE_IN_CALL:
                Logger.logDebug(LOG, "setAudioMode MODE_IN_CALL");
                break;
            case AudioManager.MODE_IN_COMMUNICATION:
                Logger.logDebug(LOG, "setAudioMode MODE_IN_COMMUNICATION");
                break;
            default:
                Logger.logDebug(LOG, "setAudioMode " + mode);
                break;
        }

        // setMode is called only when the mode actually changes.
        if (mode == audioManager.getMode()) {
            return;
        }

        audioManager.setMode(mode);
    }


    public void setAudioSource(AudioSource audioSource) {
        switchAudioSource(audioSource, true);
    }

    public void switchAudioSource(AudioSource audioSource, boolean notifyCode) {
        if (audioSource == null) {
            return;
        }

        // notifyCode decides whether TimeFrameService records this choice as the last audio
        // source.
        if (notifyCode) {
            TimeFrameService.Companion.saveLastAudioSource(audioSource, context);
        }


        // Read before releaseAudioFocus, which clears hasAudioFocus; it decides whether focus is
        // taken back after the switch and whether headset and earpiece set communication mode.
        final boolean isCommMode = hasAudioFocus;

        if (isCommMode) {
            releaseAudioFocus();
        }

        switch (audioSource) {
            case BLUETOOTH:
                setAudioSourceToBluetooth();
                break;
            case HEADPHONES:
                setAudioSourceToHeadset(isCommMode);
                break;
            case EARPIECE:
                setAudioSourceToEarpiece(isCommMode);
                break;
            case SPEAKER:
                setAudioSourceToSpeaker();
                break;
        }

        // Example: holding focus while switching to BLUETOOTH releases focus, sets the source,
        // then reacquires focus, which starts SCO.
        if (isCommMode) {
            acquireAudioFocus();
        }
    }

    /**
     * Selects what audio source should be used
     * Going by the following priority: Bluetooth -> Headset -> Earpiece
     * Bluetooth headphones - selected only when they are connected
     */
    public void selectAudioSource(boolean notifyCode) {
        // The speaker is never chosen here; with no Bluetooth headset and no wired headset the
        // earpiece is used.
        AudioSource source = AudioSource.EARPIECE;
        if (bluetoothMonitor.isHeadsetConnected()) {
            source = AudioSource.BLUETOOTH;
        } else if (isWiredHeadsetOn()) {
            source = AudioSource.HEADPHONES;
        }

        switchAudioSource(source, notifyCode);
    }


    /**
     * Switch to bluetooth audio
     */
    public void startBluetoothSco() {
        Logger.logInfo(LOG, "startBluetoothSco");

        if (!needsBluetoothSco()) {
            Logger.logInfo(LOG, "no need to start bluetooth sco");
            return;
        }

        // Removed before the isOpeningSco check, so a scheduled stop is cancelled even when an
        // open is already in progress.
        handler.removeCallbacks(stopScoRunnable);

        if (isOpeningSco) {
            Logger.logInfo(LOG, "startBluetoothSco isOpeningSco == true. return");
            return;
        }

        try {
            // Unregistering first keeps the receiver from being registered twice; the exception
            // thrown when it was not registered is ignored.
            context.unregisterReceiver(scoReceiver);
        } catch (Exception ignored) {
        }
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        isOpeningSco = true;
        // Each new open starts a fresh retry budget.
        scoRetryCount = 0;

        audioManager.stopBluetoothSco();
        audioManager.startBluetoothSco();
    }

    public void stopBluetoothSco() {
        boolean isBluetoothScoOn = audioManager.isBluetoothScoOn();
        Logger.logInfo(LOG, "stopBluetoothSco() current audioManager.bluetoothSco is " + isBluetoothScoOn);
        // Clearing the flag and the pending retry makes scoReceiver ignore the broadcasts this
        // stop produces; the receiver stays registered.
        isOpeningSco = false;
        handler.removeCallbacks(restartScoRunnable);
        if (isBluetoothScoOn) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public void vibrate(long milliseconds) {
        // Vibrates in normal and vibrate ringer modes; only silent mode suppresses it.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        vibrator.vibrate(milliseconds);
    }

    public void adjustVolume(boolean isIncrease) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mediaStream;
        // The stream follows the audio mode: MODE_IN_CALL or MODE_IN_COMMUNICATION with no music
        // playing adjusts the voice call stream, MODE_RINGTONE with no music adjusts the ring
        // stream, and anything else adjusts music.
        boolean isNeedToPlayInEarPiece =
                ((audioManager.getMode() == AudioManager.MODE_IN_CALL
                        || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                        && !audioManager.isMusicActive());
        if (isNeedToPlayInEarPiece) {
            mediaStream = AudioManager.STREAM_VOICE_CALL;
        } else if (audioManager.getMode() == AudioManager.MODE_RINGTONE && !audioManager.isMusicActive()) {
            mediaStream = AudioManager.STREAM_RING;
        } else {
            mediaStream = AudioManager.STREAM_MUSIC;
        }
        audioManager.adjustStreamVolume(mediaStream, isIncrease ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    protected void initialize() {
        // Players are prepared first, which needs context; the handler must exist before any SCO
        // code posts to it, and the queue before any play call.
        initPlayers();
        initFocusRequest();
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        soundQueue = new ConcurrentLinkedQueue<>();
        resetScoOnStart();
    }

    public void onCellularStart() {
        Logger.logInfo(LOG, "changeAudioSourceOnCellularStart");
        // disable speakerphone for the cellular call
        audioManager.setSpeakerphoneOn(false);
        // Passing true also records the chosen source through TimeFrameService.
        selectAudioSource(true);
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public boolean isWiredHeadsetOn() {
        return audioManager.isWiredHeadsetOn();
    }

    public boolean isCellularCallActive() {
        if (audioManager == null) {
            return false;
        }
        // Only MODE_IN_CALL counts; communication mode used by this class does not.
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }
}
