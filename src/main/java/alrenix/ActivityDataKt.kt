/*
 * Kotlin builder scope for DataSync.ActivityData messages with a timestamp, an enum type and an
 * integer confidence. Every accessor forwards to one wrapped ActivityData.Builder, so the
 * activityData and copy functions see all writes made in the block when they call _build.
 */
package alrenix

public object ActivityDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.ActivityData.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.ActivityData.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.ActivityData = _builder.build()

    public var timestamp: kotlin.Long
      @JvmName("getTimestamp")
      get() = _builder.getTimestamp()
      @JvmName("setTimestamp")
      set(value) {
        _builder.setTimestamp(value)
      }
    public fun clearTimestamp() {
      _builder.clearTimestamp()
    }

    /**
     * <pre>
     * Activity types
     * </pre>
     */
    public var type: alrenix.DataSync.ActivityData.Type
      @JvmName("getType")
      get() = _builder.getType()
      @JvmName("setType")
      set(value) {
        _builder.setType(value)
      }
    /**
     * <pre>
     * Activity types
     * </pre>
     */
    public var typeValue: kotlin.Int
      /**
       * Raw number behind type; type and typeValue share one field, so setting either changes what
       * the other reads, and clearType resets both.
       */
      @JvmName("getTypeValue")
      get() = _builder.getTypeValue()
      @JvmName("setTypeValue")
      set(value) {
        _builder.setTypeValue(value)
      }
    /**
     * <pre>
     * Activity types
     * </pre>
     */
    public fun clearType() {
      // Sets the field back to enum number 0.
      _builder.clearType()
    }

    /**
     * <pre>
     * Activity confidence
     * </pre>
     */
    public var confidence: kotlin.Int
      @JvmName("getConfidence")
      get() = _builder.getConfidence()
      @JvmName("setConfidence")
      set(value) {
        // Any Int is accepted; no range is enforced here or by the builder setter.
        _builder.setConfidence(value)
      }
    /**
     * <pre>
     * Activity confidence
     * </pre>
     */
    public fun clearConfidence() {
      _builder.clearConfidence()
    }
  }
}
