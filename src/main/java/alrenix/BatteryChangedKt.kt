/*
 * Gives DataSync.BatteryChanged a DSL over its builder, with plug and charging properties that
 * each have a clear function.
 */
package alrenix

public object BatteryChangedKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.BatteryChanged.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.BatteryChanged.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.BatteryChanged = _builder.build()

    /**
     * Every get and set goes straight to the shared builder, so a later read in the same block
     * returns what an earlier line set.
     */
    public var plug: kotlin.String
      @JvmName("getPlug")
      get() = _builder.getPlug()
      @JvmName("setPlug")
      set(value) {
        _builder.setPlug(value)
      }
    /**
     * Clearing puts the field back to its protobuf default, such as false for charging.
     */
    public fun clearPlug() {
      _builder.clearPlug()
    }

    public var charging: kotlin.Boolean
      @JvmName("getCharging")
      get() = _builder.getCharging()
      @JvmName("setCharging")
      set(value) {
        _builder.setCharging(value)
      }
    public fun clearCharging() {
      _builder.clearCharging()
    }
  }
}
