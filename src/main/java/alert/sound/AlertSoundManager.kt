/*
 * Plays alert sounds and vibration for incoming alerts, and keeps the per-type alert sound
 * settings in step with the server. Alerts arrive through PlaybackListener, which init registers
 * with AlertModel. playAlert picks a downloaded sound file or a system fallback, and enqueuePlay
 * adds requests to playQueue, which is drained by tasks posted to the LooperThread. Players are
 * kept per stream type, each with an AtomicBoolean busy flag; requests that find the player busy
 * go to pendingQueue and are retried a second later. alertConfig is read and written by the
 * looper, by background jobs and by callers under the static configLock, and nothing plays until
 * init has set started and stored a context.
 */
package alert.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Pair
import app.alertsound.AlertSoundCatalog
import app.alertsound.AlertSoundCatalog.AlertSound
import app.alertsound.AlertSoundPlayer
import app.cache.AssetFileCache
import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import app.net.ApiClient
import app.net.FileDownloader
import app.net.ServerUrlBuilder
import app.net.download.FileDownloader as LocalFileDownloader
import app.secure.storage.PreferenceStore
import app.text.RegexExtractor
import app.time2.TimeUtil
import urls.ApiUrls
import app.util.StringUtils
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.alert_model.AlertModel
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundSettings
import com.calvelia.nfresponder.apis.model.alert_model.AlertSoundType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import com.calvelia.nfresponder.apis.utils.threading.LooperThread
import com.calvelia.nfresponder.apis.utils.threading.Stopwatch
import morse.ScoreEncoder
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import util2.StringResolver

/**
 * The constructor is private, so instances come from getOrCreateInstance in the companion.
 */
class AlertSoundManager private constructor() {

    /**
     * Both patterns are passed to VibrationEffect.createWaveform in playAlert. The short one is
     * used for ding sound types and the long one for all others.
     */
    private val vibrationPatternLong: LongArray = ScoreEncoder().encode(" * * * o ")
    private val vibrationPatternShort: LongArray = ScoreEncoder().encode(" * - ")
    private val playbackListener: AlertSoundPlayer = PlaybackListener()
    /**
     * init flips this with compareAndSet, so its setup runs at most once per instance; isReady
     * also requires it.
     */
    private val started: AtomicBoolean = AtomicBoolean(false)
    var catalogue: AlertSoundCatalog = AlertSoundCatalog()
        private set
    /**
     * Holds the application context weakly. Once it is collected, the context getter returns null
     * and most methods skip their work.
     */
    private var contextRef: WeakReference<Context>? = null

    private var audioManager: AudioManager? = null
    var alertConfig: AlertSoundSettings? = null
        private set
    private var looperThread: LooperThread? = null
    /**
     * Keyed by legacy stream type. Each descriptor wraps one MediaPlayer that is reused for every
     * request on that stream.
     */
    private var players: ConcurrentHashMap<Int, PlayerDescriptor> = ConcurrentHashMap()
    /**
     * playQueue holds requests waiting for processQueue. pendingQueue holds requests that found
     * their player busy; playPendingTask moves them back one at a time.
     */
    private val playQueue: ConcurrentLinkedQueue<PlayDescriptor> by lazy { createPlayQueue() }
    private val pendingQueue: ConcurrentLinkedQueue<PlayDescriptor> by lazy { createPendingQueue() }

    private val context: Context?
        get() = this.contextRef?.get()

    /**
     * Falls back to RINGER_MODE_NORMAL when the context has been collected.
     */
    private fun getRingerMode(): Int {
        val context = this.context
        return context?.let {
            (it.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
        } ?: AudioManager.RINGER_MODE_NORMAL
    }

    private fun checkRingerMode() {
        this.getRingerMode()
    }

    private fun isReady(): Boolean {
        return this.started.get() && this.context != null
    }

    /**
     * Builds defaults from the bundled siren and the default notification URI, then overlays the
     * JSON saved under "AlertConfiguration". If the result lacks any sound (hasAllSounds false),
     * the stored values are dropped and fresh defaults are returned. init calls this while holding
     * the write lock.
     */
    private fun loadAlertConfig(context: Context): AlertSoundSettings {
        val prefs = AlertSoundSettings(
            getSirenUri(context),
            getDefaultRingtoneUri()
        )
            .fromJson(
                JsonParser2(
                    PreferenceStore.getString(
                        context,
                        "AlertConfiguration",
                        ""
                    )
                )
            )
        return if (!prefs.hasAllSounds()) {
            AlertSoundSettings(getSirenUri(context), getDefaultRingtoneUri())
        } else {
            prefs
        }
    }

    /**
     * Ringer mode decides the output: 2 (normal) plays a sound and vibrates, 1 (vibrate) only
     * vibrates, and any other mode does neither. For example, ringerMode 1 gives playSound false
     * and vibrate true. Nothing happens for a null type or before init.
     */
    private fun playAlert(soundType: AlertSoundType?): AlertSoundManager {
        val context = this.context
        this.checkRingerMode()
        if (soundType != null && this.isReady() && context != null) {
            // audioManager stays null until init; the default of 2 treats an unknown mode as
            // normal.
            val ringerMode = this.audioManager?.ringerMode ?: 2
            val playSound = ringerMode == 2
            val vibrate = ringerMode == 2 || ringerMode == 1
            if (playSound) {
                // The read lock covers only the settings lookup and the file check, so a
                // concurrent download or upsert holding the write lock cannot change the entry
                // mid-read.
                configLock.readLock().lock()
                val settings = this.alertConfig
                var sound: AlertSoundSettings.SoundEntry? = null
                if (settings != null) {
                    sound = settings.getSound(soundType)
                }
                var useConfiguredSound = sound != null
                val uri: Uri
                if (sound != null) {
                    // A configured sound counts only if its file resolves inside the Sounds
                    // directory, exists and is non-empty. A path such as "../x.mp3" fails the
                    // first test.
                    val soundFile = soundFileOf(context, false, sound)
                    useConfiguredSound = isInSoundsDir(context, soundFile) &&
                        soundFile.exists() && soundFile.length() > 0L
                    uri = Uri.fromFile(soundFile)
                } else {
                    // With no configured entry, non-ding types use the user's default ringtone and
                    // ding types the default notification sound.
                    uri = RingtoneManager.getActualDefaultRingtoneUri(
                        context,
                        if (!soundType.ding) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION,
                    )
                }
                configLock.readLock().unlock()
                // When the configured file is unusable, the fallback is enqueued instead: the
                // bundled siren for non-ding types, the default notification sound for ding types.
                if (!useConfiguredSound || !this.enqueuePlay(uri, AudioManager.STREAM_NOTIFICATION)) {
                    this.enqueuePlay(
                        if (soundType.ding) getDefaultRingtoneUri() else getSirenUri(
                            context
                        ),
                        AudioManager.STREAM_NOTIFICATION
                    )
                }
            }
            if (vibrate) {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                val pattern = if (soundType.ding) this.vibrationPatternShort else this.vibrationPatternLong
                // A repeat index of -1 plays the waveform once.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        }
        return this
    }

    /**
     * Each call posts its own drain task, but a single drain empties the whole queue, so later
     * tasks may find it empty. When looperThread is null (before init or after release), the
     * request just waits in the queue.
     */
    private fun enqueuePlay(soundUri: Uri, streamType: Int): Boolean {
        this.playQueue.add(PlayDescriptor(streamType, soundUri))
        val thread = this.looperThread
        thread?.post({
            drainQueueTask(this)
        })
        return true
    }

    /**
     * Polls until playQueue is empty. Uri.EMPTY means stop, and any other URI is played on the
     * request's stream.
     */
    private fun processQueue() {
        do {
            val request = this.playQueue.poll() ?: break
            val streamType = request.streamType
            val uri = request.uri
            if (uri == Uri.EMPTY) {
                // An empty URI asks for the player of that stream to be stopped.
                val descriptor = this.players[streamType]
                // A stop request for a stream that has never had a player is ignored.
                if (descriptor != null) {
                    // Clearing the queue first means requests queued before the stop are not
                    // started after it.
                    this.playQueue.clear()
                    val thread = this.looperThread
                    thread?.cleanup()
                    val player = descriptor.player
                    player.stop()
                    player.reset()
                    descriptor.release()
                }
            } else {
                val context = this.context
                val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                val mode = audioManager?.mode
                // Call and communication modes are switched back to MODE_NORMAL before playing.
                if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
                    audioManager?.mode = AudioManager.MODE_NORMAL
                }
                // The player is created on the first request for a stream and then stored for
                // reuse.
                val descriptor = this.players[streamType] ?: PlayerDescriptor(MediaPlayer())
                this.players[streamType] = descriptor
                // tryAcquire fails while an earlier sound still holds the flag. The completion and
                // error listeners, and the idle sweep below, clear it.
                var acquired = descriptor.tryAcquire()
                if (acquired) {
                    val error = this.startPlayback(descriptor, uri, streamType)
                    if (error is IllegalStateException) {
                        descriptor.player.reset()
                        descriptor.release()
                    }
                    // An IllegalStateException resets and frees the player and sends the request
                    // to the retry path; other exceptions are not retried.
                    acquired = error == null || error !is IllegalStateException
                }
                if (!acquired) {
                    // Player busy or failed: retry the request a second later.
                    TimeUtil.systemNowMillis()
                    // Each failed request gets its own delayed task 1000 ms later, so pending
                    // requests and retry tasks stay one to one.
                    this.pendingQueue.add(PlayDescriptor(streamType, uri))
                    this.looperThread?.post(
                        {
                            playPendingTask(this)
                        },
                        1000L,
                    )
                }
            }
        } while (true)
        // Once both queues are empty, the flags of players that are not playing are cleared, so a
        // later request can acquire them.
        if (this.pendingQueue.isEmpty() && this.playQueue.isEmpty()) {
            val iterator = this.players.values
            iterator.filter { !it.player.isPlaying }.forEach { it.release() }
        }
    }

    /**
     * Queries the user's sounds, merges them into alertConfig under the write lock, then downloads
     * missing files and saves the settings. It returns true only if at least one file was
     * downloaded, and false when alertConfig is null or the request fails.
     */
    private fun downloadSounds(context: Context): Boolean {
        val changes = ArrayList<Pair<AlertSoundType, AlertSoundSettings.SoundEntry>>()
        val orgId = ConfigurationStore.getInstance().orgId.toString()
        val pathSegments = arrayOf(
            "User",
            "QueryUserSounds2",
            "json",
            orgId,
            orgId,
        )
        val userId = ConfigurationStore.getInstance().userId.toString()
        val getUrl = ServerUrlBuilder()
            .buildEncodedPath(*pathSegments)
            .appendQueryParameter(
                "OrganizationId",
                orgId,
            )
            .appendQueryParameter(
                "MobileUserId",
                userId,
            )
            .appendQueryParameter("Category", "UserSounds")
            .appendQueryParameter("SortMethod", "SoundNameNoneFirst")
            .toString()
        val response = ApiClient().get(getUrl, null, null)
        val settings = this.alertConfig
        if (settings == null) {
            return false
        } else if (!response.isSuccess) {
            return false
        } else {
            val parsed = JsonParser2(response.data)
            configLock.writeLock().lock()
            try {
                settings.fromJson(parsed)
            } finally {
                configLock.writeLock().unlock()
            }
            for (alertSoundType in AlertSoundType.values()) {
                val entry = settings.getSound(alertSoundType)
                if (entry != null) {
                    val soundFile = soundFileOf(context, true, entry)
                    // Skips entries whose file would land outside the Sounds directory, and files
                    // that already exist; an existing file is not downloaded again.
                    if (!isInSoundsDir(context, soundFile) || soundFile.exists()) {
                        continue
                    }

                    val rawUrl = entry.url.toString()
                    // Every ".wav" becomes ".mp3", matched case-sensitively. Encoding keeps
                    // ":/&?%=" so the URL structure and existing escapes survive; "a b.wav"
                    // becomes "a%20b.mp3".
                    val encodedUrl = Uri.encode(rawUrl.replace(".wav", ".mp3", false), ":/&?%=")
                    // Local URIs go to the local downloader, and all others go to the network
                    // downloader.
                    val downloaded = if (LocalFileDownloader.isLocalUri(encodedUrl)) {
                        LocalFileDownloader.download(encodedUrl, soundFile)
                    } else {
                        FileDownloader().download(encodedUrl, soundFile)
                    }
                    if (downloaded) {
                        changes.add(Pair(alertSoundType, entry))
                    }
                }
            }
            if (changes.isNotEmpty()) {
                // The downloaded entries are put back under the write lock before the settings are
                // saved.
                configLock.writeLock().lock()
                val iterator = changes.iterator()
                for (change in iterator) {
                    settings.putSound(change.first, change.second)
                }

                configLock.writeLock().unlock()
                this.saveAlertConfig()
            }

            return changes.isNotEmpty()
        }
    }

    /**
     * Builds one entry per sound type, all pointing at the same catalogue sound, for the
     * UserSounds list posted in upsertSoundsTask.
     */
    private fun toSoundEntries(
        types: Iterable<AlertSoundType>,
        catalogueEntry: AlertSound,
    ): Iterable<JsonSerializable> {
        return types
            .map { type: AlertSoundType ->
                SoundNotificationEntry(type, catalogueEntry)
            }
    }

    /**
     * Writes under the same "AlertConfiguration" key that loadAlertConfig reads, and does nothing
     * once the context is gone.
     */
    private fun saveAlertConfig() {
        val context = this.context ?: return
        configLock.writeLock().lock()
        val settings = this.alertConfig
        if (settings != null) {
            val json = settings.toJson().toString()
            PreferenceStore.putString(context, "AlertConfiguration", json)
        }
        configLock.writeLock().unlock()
    }

    /**
     * Returns the exception instead of throwing it, so processQueue decides what to do. Listeners
     * are set again on every play so that callbacks free the right descriptor. prepare is
     * synchronous, so start runs only after the data is ready.
     */
    private fun startPlayback(
        descriptor: PlayerDescriptor,
        uri: Uri,
        streamType: Int,
    ): Exception? {
        return try {
            val player = descriptor.player
            Stopwatch()
            player.setOnPreparedListener { }
            player.setOnCompletionListener {
                onPlaybackComplete(descriptor, it)
            }
            player.setOnErrorListener(
                MediaPlayer.OnErrorListener { mediaPlayer, what, extra ->
                    return@OnErrorListener onPlaybackError(
                        descriptor,
                        this,
                        streamType,
                        mediaPlayer,
                        what,
                        extra,
                    )
                },
            )
            // setLegacyStreamType maps the legacy stream constant to matching audio attributes.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setLegacyStreamType(streamType)
                    .build(),
            )
            val context = this.context
            if (context != null) {
                player.setDataSource(context, uri)
                player.prepare()
                player.start()
            }

            null
        } catch (error: Exception) {
            error
        }
    }

    /**
     * Queues the URI on the notification stream, just like alert sounds.
     */
    fun playUri(uri: Uri) {
        this.enqueuePlay(uri, AudioManager.STREAM_NOTIFICATION)
    }

    /**
     * Runs upsertSoundsTask as a background job and hands onDone the main looper. The task's
     * failures are thrown as CaughtException inside the job.
     */
    fun updateSounds(
        types: Collection<AlertSoundType>,
        catalogueEntry: AlertSound,
        onDone: JobManager.OnDone,
    ) {
        JobManager.submit(
            Runnable {
                upsertSoundsTask(this, catalogueEntry, types)
            },
            "UpdateSoundTask",
            onDone,
            Looper.getMainLooper(),
        )
    }

    /**
     * Stores the application context, not the given one, so a short-lived context is not retained.
     * It loads the settings and registers the listener and alarm period under the write lock
     * (period 0 when there are no settings), then starts the catalogue fetch and the sound
     * refresh.
     */
    fun init(context: Context): AlertSoundManager {
        if (this.started.compareAndSet(false, true)) {
            this.looperThread = LooperThread()
            this.players.clear()
            this.contextRef = WeakReference(context.applicationContext)
            this.audioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            configLock.writeLock().lock()
            this.alertConfig = this.loadAlertConfig(context)
            AlertModel.instance.init(context).setAlarmInterface(this.playbackListener)
                .setAlarmPeriodSec(alertConfig?.timerPeriod ?: 0L)

            configLock.writeLock().unlock()
            this.fetchCatalogue()
            this.refreshAlertConfig()
        }

        return this
    }

    /**
     * Overrides timerPeriod with the organization setting when it parses, keeps the current value
     * otherwise, and pushes it to AlertModel. It then starts downloadSounds in the background.
     */
    private fun refreshAlertConfig() {
        val context = this.context ?: return
        configLock.writeLock().lock()
        this.loadAlertConfig(context)
        configLock.writeLock().unlock()
        val timerPeriod = ConfigurationStore.getInstance().orgConfigs[90]
        alertConfig?.let { it.timerPeriod = StringUtils.parseLong(timerPeriod, it.timerPeriod) }
        AlertModel.instance.setAlarmPeriodSec(alertConfig?.timerPeriod ?: 0L)
        JobManager.submit(
            Runnable {
                downloadSoundsTask(this, context)
            },
        )
    }

    /**
     * Stopping is itself a queued request, so it runs on the looper after the plays queued before
     * it.
     */
    fun stopPlayback() {
        this.enqueuePlay(Uri.EMPTY, AudioManager.STREAM_NOTIFICATION)
    }

    /**
     * Clears the singleton first, so the next getOrCreateInstance builds a new manager. Every
     * exception is swallowed so the cleanup runs to the end.
     */
    fun release(): AlertSoundManager {
        instance = null
        try {
            this.playQueue.clear()
            this.looperThread?.shutdown()
            this.looperThread = null
            for ((_, descriptor) in this.players) {
                try {
                    // Marking the flag busy makes any later tryAcquire on this descriptor fail.
                    descriptor.lock.set(true)
                    val player = descriptor.player
                    player.reset()
                    player.release()
                } catch (_: Exception) {
                    // Ignore cleanup failures.
                }
            }

            this.players.clear()
            AlertModel.instance.reset()
        } catch (_: Exception) {
            // Ignore cleanup failures.
        }

        return this
    }

    /**
     * onDone runs whether or not the fetch succeeded.
     */
    fun fetchCatalogue(onDone: Runnable? = null) {
        JobManager.submit(
            Runnable {
                fetchCatalogueTask(this, onDone)
            },
        )
    }

    /**
     * Maps a catalogue sound to a local file, downloading it when absent. It blocks and returns
     * Uri.EMPTY when there is no context or the download fails.
     */
    fun resolveSoundUri(context: Context?, catalogueEntry: AlertSound): Uri {
        return if (context == null) {
            Uri.EMPTY
        } else {
            var soundUrl = catalogueEntry.soundUrl
            // Decodes only when a '%' is present, so "my%20alarm.wav" becomes "my alarm.wav".
            if (soundUrl != null && soundUrl.contains("%")) {
                soundUrl = Uri.decode(soundUrl)
            }

            // Takes the last path segment without its extension, then lowercases it, so ".../Fire
            // Alarm.wav" gives "fire alarm".
            var soundName: String? = RegexExtractor
                .extractGroup(".*/([-\\w\\s.]+)\\.\\w+", soundUrl)
            soundName = soundName?.lowercase(Locale.getDefault())
            if (soundName?.isEmpty() != false) {
                soundName = if (soundUrl != null) {
                    soundUrl.substring(
                        soundUrl.lastIndexOf('/') + 1,
                        soundUrl.lastIndexOf('.'),
                    )
                } else {
                    null
                }
            }

            var soundFile: File? = null
            // Looks in the Sounds directory, creating it if needed, for the name with any
            // extension; the first file listed is used.
            val candidates = if (soundName != null) {
                val name: String = soundName
                getSoundsDir(context, true)
                    .listFiles { dir: File, fileName: String ->
                        matchesSoundFile(name, dir, fileName)
                    } ?: emptyArray<File>()
            } else {
                emptyArray<File>()
            }

            if (candidates.isNotEmpty()) {
                soundFile = candidates[0]
            }

            // With no match, the target is the lowercased "<name>.mp3" in the Sounds directory.
            if (soundFile == null) {
                val fileName = "$soundName.mp3"
                val directory = getSoundsDir(context, false)
                val normalizedName = fileName.lowercase(Locale.getDefault())
                soundFile = File(directory, normalizedName)
            }

            if (!soundFile.exists()) {
                // Keeps "%" and "=" unescaped so sequences already encoded in the URL and query
                // values pass through unchanged.
                if (FileDownloader().download(Uri.encode(soundUrl, ":/?&%="), soundFile)) {
                    Uri.fromFile(soundFile)
                } else {
                    Uri.EMPTY
                }
            } else {
                Uri.fromFile(soundFile)
            }
        }
    }

    private fun createPlayQueue(): ConcurrentLinkedQueue<PlayDescriptor> {
        return ConcurrentLinkedQueue()
    }

    private fun createPendingQueue(): ConcurrentLinkedQueue<PlayDescriptor> {
        return ConcurrentLinkedQueue()
    }

    private fun downloadSoundsTask(manager: AlertSoundManager, context: Context) {
        manager.downloadSounds(context)
    }

    private fun drainQueueTask(manager: AlertSoundManager) {
        manager.processQueue()
    }

    /**
     * Moves one pending request back through enqueuePlay with its original stream type.
     */
    private fun playPendingTask(manager: AlertSoundManager) {
        val request = manager.pendingQueue.poll()
        if (request != null) {
            val (streamType, uri) = request
            manager.enqueuePlay(uri, streamType)
        }
    }

    /**
     * Resolves or downloads the sound before telling the server, so an unusable URI fails with
     * connectionError without posting. It throws a bare CaughtException when the context is gone.
     * The response is merged into alertConfig and saved.
     */
    private fun upsertSoundsTask(
        manager: AlertSoundManager,
        catalogueEntry: AlertSound,
        collection: Collection<AlertSoundType>,
    ) {
        val context = manager.context ?: throw CaughtException()
        val uri = manager.resolveSoundUri(context, catalogueEntry)
        if (!ApiUrls.isUsable(uri)) {
            throw CaughtException(StringResolver.getString(context, R.string.connectionError))
        }
        val store = ConfigurationStore.getInstance()
        val orgId = store.orgId.toString()
        val pathSegments = arrayOf(
            "User",
            "UpsertUserSounds2",
            "json",
            orgId,
            orgId,
        )
        // Timeouts of 30 and 30 are passed for this post.
        val response = ApiClient().post(
            ServerUrlBuilder().buildPathString(*pathSegments),
            JsonBuilder()
                .putNumber("OrganizationId", store.orgId)
                .putNumber("UserId", store.userId)
                .putList("UserSounds", manager.toSoundEntries(collection, catalogueEntry))
                .toString(),
            null,
            ApiClient.RequestParams().withTimeouts(30, 30),
        )
        if (!response.isSuccess) {
            throw CaughtException(StringResolver.getString(context, R.string.connectionError))
        }
        configLock.writeLock().lock()
        manager.alertConfig?.fromJson(JsonParser2(response.body()))
        configLock.writeLock().unlock()
        manager.saveAlertConfig()
    }

    /**
     * The catalogue is replaced only on success, with ".wav" URLs rewritten to ".mp3" to match the
     * files downloadSounds fetches.
     */
    private fun fetchCatalogueTask(manager: AlertSoundManager, onDone: Runnable?) {
        val url = ServerUrlBuilder().buildApiPath("sounds/query/json/#org/#org")
            .appendQueryParameter("Category", "UserSounds")
            .appendQueryParameter("SortMethod", "SoundNameNoneFirst")
            .toString()
        val response = ApiClient().get(url, null, null)
        if (response.isSuccess) {
            manager.catalogue = AlertSoundCatalog().fromJson(JsonParser2(response.body())).replaceExtension(".wav", ".mp3")
        }
        onDone?.run()
    }

    private fun matchesSoundFile(
        name: String,
        dir: File,
        fileName: String,
    ): Boolean {
        // The whole file name must match and name is used as a regex, so "alarm" matches
        // "alarm.mp3" but not "myalarm.wav".
        return Regex("$name\\.\\w+").matches(fileName)
    }

    /**
     * Resets the player and then frees the flag, so the next request for the stream can reuse it.
     */
    private fun onPlaybackComplete(
        descriptor: PlayerDescriptor,
        player: MediaPlayer,
    ) {
        player.reset()
        descriptor.release()
    }

    /**
     * Returns true so MediaPlayer treats the error as handled and does not also call the
     * completion listener. STREAM_RING and STREAM_ALARM fall back to the siren and other streams
     * to the default notification sound; every request queued here uses STREAM_NOTIFICATION.
     */
    private fun onPlaybackError(
        descriptor: PlayerDescriptor,
        manager: AlertSoundManager,
        streamType: Int,
        player: MediaPlayer,
        what: Int,
        extra: Int,
    ): Boolean {
        player.reset()
        descriptor.release()
        val context = manager.context
        if (context != null) {
            // Fall back to a system ringtone when the player fails.
            RingtoneManager.getRingtone(
                context,
                if (streamType != AudioManager.STREAM_RING) {
                    if (streamType != AudioManager.STREAM_ALARM) getDefaultRingtoneUri() else getSirenUri(context)
                } else {
                    getSirenUri(context)
                },
            ).play()
        }
        return true
    }

    /**
     * Bridge registered with AlertModel in init, turning its play and stop calls into playAlert
     * and stopPlayback.
     */
    private inner class PlaybackListener : AlertSoundPlayer {
        override fun playSound(soundId: AlertSoundType) {
            playAlert(soundId)
        }

        override fun stopSound() {
            stopPlayback()
        }
    }

    /**
     * playPendingTask destructures this as (streamType, uri), so the property order matters.
     */
    data class PlayDescriptor(
        val streamType: Int,
        val uri: Uri,
    )

    /**
     * lock true means busy. Equality includes the player and the lock.
     */
    data class PlayerDescriptor(
        val player: MediaPlayer,
        val lock: AtomicBoolean,
    ) {
        constructor(player: MediaPlayer) : this(player, AtomicBoolean(false))

        fun tryAcquire(): Boolean {
            return this.lock.compareAndSet(false, true)
        }

        fun release() {
            this.lock.set(false)
        }
    }

    /**
     * Only written out for the upsert request; fromJson returns the entry unchanged.
     */
    private class SoundNotificationEntry(
        private val type: AlertSoundType,
        private val entry: AlertSound,
    ) : JsonSerializable {
        override fun fromJson(jsonParser: JsonParser2): JsonSerializable = this

        override fun toJson(): JSONObject {
            return JsonBuilder()
                .putNumber("SoundNotificationType", type.kindIdInServer.toLong())
                .putNumber("SoundId", entry.soundId)
                .putString("SoundUrl", entry.soundUrl)
                .putString("SoundName", entry.soundName)
                .getJson()
        }
    }

    companion object {
        private var instance: AlertSoundManager? = null
        /**
         * Static, so a released manager and its replacement still take turns on settings access.
         */
        private val configLock: ReentrantReadWriteLock = ReentrantReadWriteLock()

        private fun getDefaultRingtoneUri(): Uri {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }

        /**
         * The entry path is lowercased and placed under Sounds; callers check the result with
         * isInSoundsDir because the path may contain "..".
         */
        private fun soundFileOf(context: Context, createParentIfNeeded: Boolean, entry: AlertSoundSettings.SoundEntry): File {
            return File(getSoundsDir(context, createParentIfNeeded), entry.path.lowercase(Locale.getDefault()))
        }

        /**
         * Canonical paths resolve ".." and links before the prefix test. The directory itself is
         * rejected, and any error counts as outside.
         */
        private fun isInSoundsDir(context: Context, file: File): Boolean {
            return try {
                val base = getSoundsDir(context, false).canonicalFile
                val target = file.canonicalFile
                target != base && target.toPath().startsWith(base.toPath())
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Caches the bundled siren asset to a file and returns Uri.EMPTY if caching fails.
         */
        private fun getSirenUri(context: Context): Uri {
            val uri = AssetFileCache.cacheAsset(context, "sounds/policesiren.mp3")
            return uri ?: Uri.EMPTY
        }

        /**
         * Creates a manager only when none is stored, for example on first use or after release.
         */
        fun getOrCreateInstance(): AlertSoundManager {
            var existing = instance
            if (existing == null) {
                existing = AlertSoundManager()
                setInstance(existing)
            }
            return existing
        }

        /**
         * The directory is created only when asked for, and is returned whether it exists or not.
         */
        fun getSoundsDir(context: Context, makeSureItExists: Boolean): File {
            val file = File(context.filesDir, "Sounds")
            if (!makeSureItExists || !file.mkdirs()) {
                file.exists()
            }
            return file
        }

        fun setInstance(value: AlertSoundManager?) {
            instance = value
        }
    }
}
