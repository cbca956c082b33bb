/*
 * Wraps a DataSync.SessionEndRequest.Builder so Kotlin code can set sessionId and locationId as
 * properties. Writes go straight to the builder, and _build turns it into the message once the
 * caller's block finishes.
 */
package alrenix

object SessionEndRequestKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: alrenix.DataSync.SessionEndRequest.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.SessionEndRequest.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.SessionEndRequest = _builder.build()

    var sessionId: kotlin.String
      @JvmName("getSessionId")
      get() = _builder.getSessionId()
      @JvmName("setSessionId")
      set(value) {
        _builder.setSessionId(value)
      }
    fun clearSessionId() {
      _builder.clearSessionId()
    }

    /**
     * locationId has presence: hasLocationId is true after any assignment, even of an empty
     * string, and false again after clearLocationId. sessionId only reports its value.
     */
    var locationId: kotlin.String
      @JvmName("getLocationId")
      get() = _builder.getLocationId()
      @JvmName("setLocationId")
      set(value) {
        _builder.setLocationId(value)
      }
    fun clearLocationId() {
      _builder.clearLocationId()
    }
    /**
     * @return Whether the locationId field is set.
     */
    fun hasLocationId(): kotlin.Boolean {
      return _builder.hasLocationId()
    }
  }
}
