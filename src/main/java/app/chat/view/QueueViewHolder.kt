package app.chat.view

/** The countdown of the time a queued chat is expected to wait, reporting like [MenuViewHolder]. */
class QueueViewHolder(millisInFuture: Long, countDownInterval: Long) : MenuViewHolder(millisInFuture, countDownInterval)
