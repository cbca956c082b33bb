/*
 * Maps each push-to-talk tone to the relative path of its sound file through a companion function,
 * so the lookup needs no instance or context.
 */
package com.calvelia.nfresponder.apis.features.channels.notifications

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class PttBeepSounds(private val context: Context) {

  /**
   * soundPathFor uses an exhaustive when over these constants, so a new constant will not compile
   * until it is given a path.
   */
  enum class ToneType {
    SPEAK_NOW,
    INCOMING,
    CHANNEL_BUSY,
    CANNOT_TALK,
    FINISHED_TALKING,
  }

  private val queue = ConcurrentLinkedQueue<Any>()
  private val playing = AtomicBoolean(false)

  companion object {
    /** Path of the sound file played for [tone], under `sounds/ptt_ringtones/`. */
    fun soundPathFor(tone: ToneType): String = when (tone) {
      ToneType.SPEAK_NOW -> "sounds/ptt_ringtones/ptt-03-call-by_YIO.mp3"
      ToneType.INCOMING -> "sounds/ptt_ringtones/ptt-04-call-end-by_YIO.mp3"
      ToneType.CHANNEL_BUSY -> "sounds/ptt_ringtones/ptt-07-alert-busy-by_YIO.mp3"
      ToneType.CANNOT_TALK -> "sounds/ptt_ringtones/ptt-05-busy-by_YIO.mp3"
      ToneType.FINISHED_TALKING -> "sounds/ptt_ringtones/ptt-02-replay-by_YIO.mp3"
    }
  }
}
