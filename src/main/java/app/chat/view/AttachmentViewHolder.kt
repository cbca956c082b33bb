package app.chat.view

/** The countdown of an upload's waiting time, reporting like [MenuViewHolder]. */
class AttachmentViewHolder(millisInFuture: Long, countDownInterval: Long) : MenuViewHolder(millisInFuture, countDownInterval)
