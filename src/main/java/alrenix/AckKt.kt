/*
 * Kotlin builder scope for DataSync.Ack messages, which hold one boolean field. Dsl forwards reads
 * and writes of consumed to the wrapped Ack.Builder, and ack or copy create it, run the block and
 * call _build.
 */
package alrenix

public object AckKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.Ack.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.Ack.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.Ack = _builder.build()

    public var consumed: kotlin.Boolean
      @JvmName("getConsumed")
      get() = _builder.getConsumed()
      @JvmName("setConsumed")
      set(value) {
        _builder.setConsumed(value)
      }
    /**
     * Resets consumed to false, the protobuf default.
     */
    public fun clearConsumed() {
      _builder.clearConsumed()
    }
  }
}
