package app.chat.card;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the chat's voice messages, one at a time. Each message is known by its file's URL: the position reached in
 * it is kept (in milliseconds), and the row showing it registers a listener that hears the position while it plays
 * and whether it is stopped.
 */
public final class AudioPlayback {

    /** Hears a voice message's position, and whether it is paused (true) or playing (false). */
    public interface ProgressListener {
        void onProgress(int progress, boolean paused);
    }

    private static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<>();
    private static final Map<String, ProgressListener> LISTENERS = new ConcurrentHashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static MediaPlayer player;
    private static String currentUrl;
    private static String currentMessageId;

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            MediaPlayer playing = player;
            String url = currentUrl;
            if (playing != null && url != null && playing.isPlaying()) {
                int position = playing.getCurrentPosition();
                PROGRESS.put(url, position);
                notifyListener(url, position, false);
                HANDLER.postDelayed(this, 200);
            }
        }
    };

    private AudioPlayback() {
    }

    /** The URL of the voice message that plays or last played; null when none did. */
    public static String getCurrentUrl() {
        return currentUrl;
    }

    /** The id of the message that plays or last played. */
    public static String getCurrentMessageId() {
        return currentMessageId;
    }

    public static boolean isPlaying(String url) {
        return url != null && url.equals(currentUrl) && player != null && player.isPlaying();
    }

    public static ProgressListener getListener(String url) {
        return url == null ? null : LISTENERS.get(url);
    }

    public static void setListener(String url, ProgressListener listener) {
        if (url == null) {
            return;
        }
        if (listener == null) {
            LISTENERS.remove(url);
        } else {
            LISTENERS.put(url, listener);
        }
    }

    /** The position reached in [url], 0 when it never played. */
    public static int getProgress(String url) {
        Integer progress = url == null ? null : PROGRESS.get(url);
        return progress == null ? 0 : progress;
    }

    public static void saveProgress(String url, int progress) {
        if (url != null) {
            PROGRESS.put(url, progress);
        }
    }

    /**
     * Plays or pauses the voice message [messageId] at [url], whose file is [file]. While it plays, a [position] of -1
     * pauses it, any other moves it there. Otherwise it plays from [position] (from where it stopped when -1), and any
     * other voice message stops.
     */
    public static synchronized void toggle(String messageId, String url, Uri file, int position) {
        if (isPlaying(url)) {
            if (position == -1) {
                pause();
            } else {
                player.seekTo(position);
                PROGRESS.put(url, position);
            }
            return;
        }
        stop();
        Context context = MobilistenInitProvider.getAppContext();
        if (context == null || file == null) {
            return;
        }
        int start = position >= 0 ? position : getProgress(url);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mediaPlayer.setDataSource(context, file);
            mediaPlayer.prepare();
            if (start > 0 && start < mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(start);
            }
            mediaPlayer.setOnCompletionListener(done -> {
                PROGRESS.put(url, 0);
                release();
                notifyListener(url, 0, true);
            });
            player = mediaPlayer;
            currentUrl = url;
            currentMessageId = messageId;
            mediaPlayer.start();
            HANDLER.post(TICK);
        } catch (Exception e) {
            LiveChatUtil.log(e);
            if (player != mediaPlayer) {
                mediaPlayer.release();
            }
            release();
        }
    }

    /** Pauses the voice message that plays, keeping its position. */
    public static synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            int position = player.getCurrentPosition();
            PROGRESS.put(currentUrl, position);
            HANDLER.removeCallbacks(TICK);
            notifyListener(currentUrl, position, true);
        }
    }

    /** Stops the voice message that plays, keeping its position. */
    public static synchronized void stop() {
        if (player != null) {
            String url = currentUrl;
            int position = player.isPlaying() ? player.getCurrentPosition() : getProgress(url);
            saveProgress(url, position);
            release();
            if (url != null) {
                notifyListener(url, position, true);
            }
        }
    }

    private static void release() {
        HANDLER.removeCallbacks(TICK);
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }
        player = null;
    }

    private static void notifyListener(String url, int progress, boolean paused) {
        ProgressListener listener = getListener(url);
        if (listener != null) {
            HANDLER.post(() -> listener.onProgress(progress, paused));
        }
    }
}
