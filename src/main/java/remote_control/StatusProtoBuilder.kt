package remote_control

/**
 * Sets the fields of a RemoteControl.Status on the protobuf builder it wraps; build gives the
 * message. It has no properties of its own, so inside apply { } the names started and sessionId
 * still reach the caller's values.
 */
class StatusProtoBuilder private constructor(private val builder: RemoteControl.Status.Builder) {
    fun setStarted(value: Boolean) {
        builder.setStarted(value)
    }

    fun setSessionId(value: Int) {
        builder.setSessionId(value)
    }

    fun build(): RemoteControl.Status = builder.build()

    companion object {
        fun wrap(builder: RemoteControl.Status.Builder): StatusProtoBuilder = StatusProtoBuilder(builder)
    }
}
