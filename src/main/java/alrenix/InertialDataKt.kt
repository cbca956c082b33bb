/*
 * Builder DSL for DataSync.InertialData, which holds a Long timestamp plus three Float components
 * x, y and z. Each Dsl holds one private builder, and every accessor and clear call writes through
 * to it. _create and _build bracket the builder's use from the inline inertialData and copy
 * functions.
 */
package alrenix

public object InertialDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.InertialData.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.InertialData.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.InertialData = _builder.build()

    public var timestamp: kotlin.Long
      @JvmName("getTimestamp")
      get() = _builder.timestamp
      @JvmName("setTimestamp")
      set(value) {
        _builder.timestamp = value
      }
    public fun clearTimestamp() {
      _builder.clearTimestamp()
    }

    /**
     * x, y and z are set separately, so a block that sets only x leaves y and z as the builder
     * already holds them, which under copy means the source message's values.
     */
    public var x: kotlin.Float
      @JvmName("getX")
      get() = _builder.x
      @JvmName("setX")
      set(value) {
        _builder.x = value
      }
    public fun clearX() {
      _builder.clearX()
    }

    public var y: kotlin.Float
      @JvmName("getY")
      get() = _builder.y
      @JvmName("setY")
      set(value) {
        _builder.y = value
      }
    public fun clearY() {
      _builder.clearY()
    }

    public var z: kotlin.Float
      @JvmName("getZ")
      get() = _builder.z
      @JvmName("setZ")
      set(value) {
        _builder.z = value
      }
    public fun clearZ() {
      _builder.clearZ()
    }

  }
}
