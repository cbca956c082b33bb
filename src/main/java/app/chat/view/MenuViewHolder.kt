package app.chat.view

import android.os.CountDownTimer
import listeners.TimerListener

/**
 * The countdown of the chat's waiting time, which reports the whole seconds left, and its end, to its listener.
 */
open class MenuViewHolder(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    private var listener: TimerListener? = null

    fun setListener(listener: TimerListener?) {
        this.listener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        listener?.onTick((millisUntilFinished / 1000).toInt())
    }

    override fun onFinish() {
        listener?.onFinish()
    }
}
