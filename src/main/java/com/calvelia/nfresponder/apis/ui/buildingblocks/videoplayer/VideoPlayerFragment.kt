/*
 * Plays a video whose path comes from the "VideoPath" fragment argument, keeping the view dimmed
 * and a spinner showing until the player is prepared. Once prepared, seek and buffering listeners
 * are attached: buffering from 0 to 90 percent shows determinate progress, and each completed seek
 * resets the error count. Playback errors go to VideoErrorHandler, which either restarts the
 * player or ends playback with a toast and a back-stack pop. PlayerViews holds the views and the
 * handler for one view lifetime, and onDestroyView stops playback and clears it.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.videoplayer

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import kotlinx.coroutines.delay

class VideoPlayerFragment : CustomArgsFragment() {

    private var playerViews: PlayerViews? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(
            R.layout.video_player_fragment_layout,
            container,
            false
        ) ?: return null

        // A missing or empty "VideoPath" argument returns null, so the inflated layout is dropped
        // and no player is set up.
        val path = this.arguments
            ?.getString("VideoPath", "")
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        playerViews = PlayerViews(layout).also { views ->
            views.errorHandler.videoPath = path

            val uri = Uri.parse(path)
            views.videoView.apply {
                setVideoURI(uri)
                views.mediaController.setAnchorView(this)
                setMediaController(views.mediaController)
                // Nearly transparent until setupPreparedPlayer restores full opacity.
                alpha = 0.1f
                setOnPreparedListener { player -> setupPreparedPlayer(views, player) }
                setOnErrorListener { player, what, extra -> handleError(views, player, what, extra) }
            }
            views.progressBar.isIndeterminate = true
            views.progressBar.visibility = View.VISIBLE

            // VideoView starts playback once preparation finishes, so calling start() before then
            // is allowed.
            views.videoView.start()
        }

        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // Stops and suspends the player; any exception here is swallowed, and playerViews is
            // then left unchanged.
            playerViews?.videoView?.apply {
                stopPlayback()
                clearAnimation()
                `suspend`()
            }

            playerViews = null
        } catch (ex: Exception) {
            // errors while releasing the player are ignored
        }
    }

    private fun setupPreparedPlayer(views: PlayerViews, mediaPlayer: MediaPlayer) {
        views.mediaController.show()
        views.videoView.alpha = 1f

        views.progressBar.apply {
            isIndeterminate = false
            visibility = View.GONE
        }

        mediaPlayer.setOnSeekCompleteListener { onSeekComplete(views, it) }
        mediaPlayer.setOnBufferingUpdateListener { player, percent ->
            onBufferingUpdate(views, player, percent)
        }
    }

    private fun onSeekComplete(
        views: PlayerViews,
        player: MediaPlayer
    ) {
        views.errorHandler.resetErrorCount()
    }

    private fun onBufferingUpdate(
        views: PlayerViews,
        player: MediaPlayer,
        percent: Int
    ) {
        // For example, 40 shows the bar at 40, while 91, 100 or a negative value hides it.
        if (percent in 0..90) {
            views.progressBar.apply {
                visibility = View.VISIBLE
                progress = percent
            }
        } else {
            views.progressBar.visibility = View.GONE
        }
    }

    /**
     * Both branches return true, which tells VideoView the error was handled, so its completion
     * listener is not called.
     */
    private fun handleError(
        views: PlayerViews,
        mediaPlayer: MediaPlayer?,
        what: Int,
        extra: Int
    ): Boolean =
        when (views.errorHandler.resolveError(what, extra)) {
            VideoErrorHandler.Resolution.TERMINATE -> terminatePlayback()
            VideoErrorHandler.Resolution.RETRY -> retryPlayback(mediaPlayer)
        }

    private fun retryPlayback(mediaPlayer: MediaPlayer?): Boolean {
        // Restarts the same player; a null player is skipped but the error still counts as
        // handled.
        mediaPlayer?.start()
        return true
    }

    private fun terminatePlayback(): Boolean {
        // Shows a long toast, then pops the back stack 100 ms later so the message appears before
        // the fragment leaves.
        launchOnMain {
            val errorMsg = Toast.makeText(
                activity,
                R.string.cannotPlayThisVideo,
                Toast.LENGTH_LONG
            )
            errorMsg.show()
            delay(100)
            fragmentManager?.popBackStack()
        }
        return true
    }

    /**
     * Looks the views up once at construction; each instance gets its own error handler, so the
     * count starts at 0 for every new view.
     */
    private class PlayerViews(rootView: View) {
        val videoView: VideoView =
            rootView.findViewById(R.id.videoPlayerFragmentVideo)
        val progressBar: ProgressBar =
            rootView.findViewById(R.id.videoPlayerProgress)
        val errorHandler: VideoErrorHandler = VideoErrorHandler()
        val mediaController: MediaController = MediaController(rootView.context)
    }

    private class VideoErrorHandler {
        var videoPath: String = ""
        /**
         * Counts consecutive I/O and timeout errors since creation or since the last completed
         * seek.
         */
        private var errorCount: Int = 0

        // A dead server is always retried; I/O and timeout errors only a few times.
        fun resolveError(what: Int, extra: Int): Resolution =
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) Resolution.RETRY
            else when (extra) {
                // Post-increment compares the old count: counts 0, 1 and 2 retry, and the fourth
                // such error, seen at count 3, terminates; other extra codes terminate at once and
                // leave the count unchanged.
                MediaPlayer.MEDIA_ERROR_TIMED_OUT, MediaPlayer.MEDIA_ERROR_IO ->
                    if (errorCount++ < 3) Resolution.RETRY else Resolution.TERMINATE

                else -> Resolution.TERMINATE
            }

        /**
         * Called after a seek completes, so after a successful seek the handler again allows up to
         * three I/O or timeout retries.
         */
        fun resetErrorCount() {
            errorCount = 0
        }

        enum class Resolution {
            TERMINATE,
            RETRY
        }
    }

    companion object
}
