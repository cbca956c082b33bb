/*
 * Builder DSL for DataSync.LocationData. A Dsl wraps one private LocationData.Builder, and every
 * property and clear function delegates to it, so the Dsl itself keeps no state. It is created
 * through _create and closed with _build by inline entry points, and _build snapshots the builder
 * into an immutable message.
 */
package alrenix

public object LocationDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.LocationData.Builder
  ) {
    /**
     * _create is internal with PublishedApi, so inline callers in other modules can reach it after
     * inlining, while the private constructor keeps users from building a Dsl directly.
     */
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.LocationData.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.LocationData = _builder.build()

    public var accuracy: kotlin.Float
      @JvmName("getAccuracy")
      get() = _builder.accuracy
      @JvmName("setAccuracy")
      set(value) {
        _builder.accuracy = value
      }
    public fun clearAccuracy() {
      _builder.clearAccuracy()
    }

    public var altitude: kotlin.Double
      @JvmName("getAltitude")
      get() = _builder.altitude
      @JvmName("setAltitude")
      set(value) {
        _builder.altitude = value
      }
    public fun clearAltitude() {
      _builder.clearAltitude()
    }

    /**
     * bearing is a Float like accuracy and speed, while altitude, latitude and longitude are
     * Double. Assign Float literals with the f suffix, for example bearing = 90f.
     */
    public var bearing: kotlin.Float
      @JvmName("getBearing")
      get() = _builder.bearing
      @JvmName("setBearing")
      set(value) {
        _builder.bearing = value
      }
    public fun clearBearing() {
      _builder.clearBearing()
    }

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

    public var latitude: kotlin.Double
      @JvmName("getLatitude")
      get() = _builder.latitude
      @JvmName("setLatitude")
      set(value) {
        _builder.latitude = value
      }
    public fun clearLatitude() {
      _builder.clearLatitude()
    }

    public var longitude: kotlin.Double
      @JvmName("getLongitude")
      get() = _builder.longitude
      @JvmName("setLongitude")
      set(value) {
        _builder.longitude = value
      }
    public fun clearLongitude() {
      _builder.clearLongitude()
    }

    /**
     * provider is a non-null String, so Kotlin code cannot assign null here. To reset the field,
     * call clearProvider instead.
     */
    public var provider: kotlin.String
      @JvmName("getProvider")
      get() = _builder.provider
      @JvmName("setProvider")
      set(value) {
        _builder.provider = value
      }
    public fun clearProvider() {
      _builder.clearProvider()
    }

    public var speed: kotlin.Float
      @JvmName("getSpeed")
      get() = _builder.speed
      @JvmName("setSpeed")
      set(value) {
        _builder.speed = value
      }
    /**
     * Resets speed on the builder to its default. Inside a copy block, the built message then
     * differs from the source only in this field.
     */
    public fun clearSpeed() {
      _builder.clearSpeed()
    }

  }
}
