/*
 * Wraps a DataSync.BarometerData builder in a Kotlin DSL whose timestamp, pressure and altitude
 * properties read and write straight through to that builder. The companion's _create supplies the
 * builder first, and _build turns it into the message afterwards.
 */
package alrenix

public object BarometerDataKt {
  /**
   * The DSL marker stops a nested block from silently reaching members of an outer receiver.
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.BarometerData.Builder
  ) {
    public companion object {
      /**
       * Published and synthetic, so the public inline factories can call it while Java callers
       * cannot see it.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.BarometerData.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.BarometerData = _builder.build()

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

    public var pressure: kotlin.Float
      @JvmName("getPressure")
      get() = _builder.getPressure()
      @JvmName("setPressure")
      set(value) {
        _builder.setPressure(value)
      }
    public fun clearPressure() {
      _builder.clearPressure()
    }

    public var altitude: kotlin.Float
      @JvmName("getAltitude")
      get() = _builder.getAltitude()
      @JvmName("setAltitude")
      set(value) {
        _builder.setAltitude(value)
      }
    public fun clearAltitude() {
      _builder.clearAltitude()
    }
  }
}
