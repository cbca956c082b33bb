/*
 * Plays a remote audio recording inside a chat message, with a play/pause button, a seek bar and
 * labels showing seconds. The caller runs prepare(path), which builds a session-based URL, adds
 * auth headers and prepares asynchronously; the prepared callback fills the duration label. Taps
 * toggle a three-state playing flag and start a 10 ms polling loop on the main-thread handler,
 * which copies the position into the seek bar and label, while user drags seek the player.
 * release() frees the player and stops the loop, after which every mediaPlayer?. call does
 * nothing.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelsRepoImpl

import app.core.SdkManagerImpl

import util2.resolveString

class CustomPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {


    companion object {}

    private val playPauseButton: ImageView
    private val seekBar: SeekBar
    private val positionText: TextView
    private val durationText: TextView
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Null means never started, true means playing and false means paused or finished. The click
     * listener relies on all three states.
     */
    private var playing: Boolean? = null
    /**
     * This handler is bound to the main looper, so progressUpdater touches the views on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {

        LayoutInflater.from(context).inflate(R.layout.channels_custom_player_view, this, true)


        playPauseButton = findViewById(R.id.channelPlayChatMessageImageView)
        seekBar = findViewById(R.id.channelPlayChatMessageSeekBar)
        positionText = findViewById(R.id.channelPlayChatMessageTimeTextView)
        durationText = findViewById(R.id.channelPlayMessageDurationTimeTextView)


        mediaPlayer = MediaPlayer()


        playPauseButton.setOnClickListener {
            when (playing) {
                true -> {
                    mediaPlayer?.pause()
                    handler.removeCallbacks(progressUpdater)
                    playPauseButton.setImageResource(R.drawable.ic_channel_play_message)
                }

                false -> {
                    mediaPlayer?.start()
                    playPauseButton.setImageResource(R.drawable.ic_channel_pause_message)
                    updateProgress()
                }
                else -> {
                    // First start: flipped to true below
                    playing = false
                    mediaPlayer?.start()
                    playPauseButton.setImageResource(R.drawable.ic_channel_pause_message)
                    updateProgress()
                }
            }
            playing = !playing!!
        }


        // Completion resets the UI and sets the flag to false, so the next tap takes the false
        // branch and starts playback again.
        mediaPlayer?.setOnCompletionListener {
            playPauseButton.setImageResource(R.drawable.ic_channel_play_message)
            seekBar.progress = 0
            positionText.text = "0 ".plus(context.resolveString(R.string.secs))
            playing = false
        }


        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek the player. Progress and max are both in
                // milliseconds, so progress maps straight to a position.
                if (fromUser) {
                    mediaPlayer?.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }




    /**
     * Must run before the first tap, because the start calls need a prepared player.
     */
    fun prepare(path: String) {
        mediaPlayer?.apply {
            val authToken =
                SdkManagerImpl.getInstance(context).retrofitManager.accessToken.toString()
            val sessionId = ChannelsRepoImpl.sessionId
            val baseUrl = "https://" + sessionId + "-rec.recordings.example"
            val fullUrl = baseUrl + "/play/" + path

            val headers = HashMap<String, String>()
            headers["Authorization"] = authToken
            headers["Origin"] = "https://$sessionId-rec.recordings.example"

            // reset() returns the player to its idle state so that setDataSource works when
            // prepare is called again.
            reset()
            setDataSource(context, Uri.parse(fullUrl), headers)
            prepareAsync()

            // The duration is only known once preparation finishes, so the label is filled here
            // and not right after prepareAsync.
            setOnPreparedListener {
                showDuration(it)
            }

        }
    }



    private fun showDuration(player: MediaPlayer) {
        // Integer division truncates. For example, 5400 ms shows as 5.
        val durationInSeconds = player.duration / 1000
        durationText.text =
            "$durationInSeconds ".plus(context.resolveString(R.string.secs))

    }


    private fun updateProgress() {


        mediaPlayer?.let { player ->
            val currentPosition = player.currentPosition
            seekBar.progress = currentPosition
            val currentSeconds = currentPosition / 1000
            positionText.text = "$currentSeconds ".plus(context.resolveString(R.string.secs))
            // The max is set to the duration in milliseconds on each tick, so it matches the
            // millisecond progress values.
            seekBar.max = player.duration

            val formattedCurrent = (player.currentPosition / 1000)
            val formattedDuration = (player.duration / 1000)

            // Both values are truncated to whole seconds. With a duration of 5400 ms, any position
            // from 5000 ms onward gives 5 == 5, which stops the loop and resets the display.
            if (formattedCurrent == formattedDuration) {
                handler.removeCallbacks(progressUpdater)
                playPauseButton.setImageResource(R.drawable.ic_channel_play_message)
                seekBar.progress = 0
                positionText.text = "0 ".plus(context.resolveString(R.string.secs))
            } else {
                // The loop reschedules itself about every 10 ms until it is stopped here, by a
                // pause, or by release().
                handler.postDelayed(progressUpdater, 10)
            }
        }
    }

    /**
     * One shared Runnable instance lets removeCallbacks cancel exactly the posts made by
     * updateProgress.
     */
    private val progressUpdater = Runnable {
        updateProgress()
    }


    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        // Removing pending posts stops a queued tick from running after release.
        handler.removeCallbacks(progressUpdater)
    }

}
