package listeners

import app.chat.timer.CountdownListener

/** Ticks of a countdown, in seconds left, and its end. */
interface TimerListener : CountdownListener {
    fun onTick(time: Int)
    fun onTimeUpdate(time: Long)
    fun onFinish()

    override fun onCountdownTick(millisUntilFinished: Long) {
        onTimeUpdate(millisUntilFinished)
        onTick((millisUntilFinished / 1000).toInt())
    }

    override fun onCountdownFinish() = onFinish()
}
