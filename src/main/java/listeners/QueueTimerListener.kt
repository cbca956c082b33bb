package listeners

/** The wait of a queued chat: its estimate is being worked out, or so much time is left. */
interface QueueTimerListener {
    fun startQueueCountdown()
    fun showQueueTimeRemaining(time: Long)
}
