/*
 * Builds the fields of a DataSync.EndSessionAck through a DSL bound to one builder: consumed, the
 * session end reason in enum and numeric form, and sessionAlreadyEnded. Reads and writes go
 * straight through, so the Dsl keeps no state of its own beyond that builder.
 */
package alrenix

public object EndSessionAckKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.EndSessionAck.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.EndSessionAck.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.EndSessionAck = _builder.build()

    public var consumed: kotlin.Boolean
      @JvmName("getConsumed")
      get() = _builder.getConsumed()
      @JvmName("setConsumed")
      set(value) {
        _builder.setConsumed(value)
      }
    public fun clearConsumed() {
      _builder.clearConsumed()
    }

     /**
      * reason and reasonValue are two views of one field; assigning either updates both, and
      * clearReason resets the pair along with hasReason.
      */
     public var reason: alrenix.DataSync.SessionEndReason
      @JvmName("getReason")
      get() = _builder.getReason()
      @JvmName("setReason")
      set(value) {
        _builder.setReason(value)
      }
    public fun clearReason() {
      _builder.clearReason()
    }
    /**
     * @return Whether the reason field is set.
     */
    public fun hasReason(): kotlin.Boolean {
      return _builder.hasReason()
    }

    /**
     * A number outside SessionEndReason's constants is stored as is, and reading reason afterwards
     * yields UNRECOGNIZED.
     */
    public var reasonValue: kotlin.Int
      @JvmName("getReasonValue")
      get() = _builder.getReasonValue()
      @JvmName("setReasonValue")
      set(value) {
        _builder.setReasonValue(value)
      }

     /**
      * This boolean has a presence bit, so hasSessionAlreadyEnded can tell an explicit false apart
      * from a field that was never set.
      */
     public var sessionAlreadyEnded: kotlin.Boolean
      @JvmName("getSessionAlreadyEnded")
      get() = _builder.getSessionAlreadyEnded()
      @JvmName("setSessionAlreadyEnded")
      set(value) {
        _builder.setSessionAlreadyEnded(value)
      }
    public fun clearSessionAlreadyEnded() {
      _builder.clearSessionAlreadyEnded()
    }
    /**
     * @return Whether the sessionAlreadyEnded field is set.
     */
    public fun hasSessionAlreadyEnded(): kotlin.Boolean {
      return _builder.hasSessionAlreadyEnded()
    }
  }
}
