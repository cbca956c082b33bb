/*
 * Wraps a DataSync.DataPacketResponse builder so callers can set its end reason either as a
 * SessionEndReason constant or as its raw number.
 */
package alrenix

public object DataPacketResponseKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.DataPacketResponse.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.DataPacketResponse.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.DataPacketResponse = _builder.build()

     /**
      * The enum property and endReasonValue share one builder field, so writing either one changes
      * what the other reads.
      */
     public var endReason: alrenix.DataSync.SessionEndReason
      @JvmName("getEndReason")
      get() = _builder.getEndReason()
      @JvmName("setEndReason")
      set(value) {
        _builder.setEndReason(value)
      }
    public fun clearEndReason() {
      _builder.clearEndReason()
    }
    /**
     * @return Whether the endReason field is set.
     */
    public fun hasEndReason(): kotlin.Boolean {
      return _builder.hasEndReason()
    }

    /**
     * Accepts numbers with no SessionEndReason constant, which the enum getter then reports as
     * UNRECOGNIZED.
     */
    public var endReasonValue: kotlin.Int
      @JvmName("getEndReasonValue")
      get() = _builder.getEndReasonValue()
      @JvmName("setEndReasonValue")
      set(value) {
        _builder.setEndReasonValue(value)
      }
  }
}
