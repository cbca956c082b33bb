/*
 * Kotlin builder DSL for DataSync.GpsData. Each Dsl wraps one private GpsData.Builder, and every
 * getter, setter and clear function reads or writes that builder directly, with no local state.
 * The Dsl is created only through _create and finished with _build, both called by the inline
 * gpsData and copy functions. Field types are mixed, so callers must match them exactly: the
 * accuracy, bearing and speed fields are Float, position and altitude are Double, and timestamp
 * and elapsedRealtimeNs are Long.
 */
package alrenix

public object GpsDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.GpsData.Builder
  ) {
    /**
     * PublishedApi lets the public inline gpsData and copy call these internal members after they
     * are inlined at call sites.
     */
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.GpsData.Builder): Dsl = Dsl(builder)
    }

    /**
     * build() copies the builder's state into an immutable message, and later edits to the builder
     * do not reach it.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.GpsData = _builder.build()

    /**
     * This is a Float property, and Kotlin does not convert numbers on assignment, so accuracy =
     * 4.5f compiles while accuracy = 4.5 does not.
     */
    public var accuracy: kotlin.Float
      @JvmName("getAccuracy")
      get() = _builder.accuracy
      @JvmName("setAccuracy")
      set(value) {
        _builder.accuracy = value
      }
    /**
     * Resets accuracy to the field default, so reading it afterwards returns that default rather
     * than the last value set.
     */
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

    public var altitudeAccuracy: kotlin.Float
      @JvmName("getAltitudeAccuracy")
      get() = _builder.altitudeAccuracy
      @JvmName("setAltitudeAccuracy")
      set(value) {
        _builder.altitudeAccuracy = value
      }
    public fun clearAltitudeAccuracy() {
      _builder.clearAltitudeAccuracy()
    }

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

    public var bearingAccuracy: kotlin.Float
      @JvmName("getBearingAccuracy")
      get() = _builder.bearingAccuracy
      @JvmName("setBearingAccuracy")
      set(value) {
        _builder.bearingAccuracy = value
      }
    public fun clearBearingAccuracy() {
      _builder.clearBearingAccuracy()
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

    public var speed: kotlin.Float
      @JvmName("getSpeed")
      get() = _builder.speed
      @JvmName("setSpeed")
      set(value) {
        _builder.speed = value
      }
    public fun clearSpeed() {
      _builder.clearSpeed()
    }

    public var speedAccuracy: kotlin.Float
      @JvmName("getSpeedAccuracy")
      get() = _builder.speedAccuracy
      @JvmName("setSpeedAccuracy")
      set(value) {
        _builder.speedAccuracy = value
      }
    public fun clearSpeedAccuracy() {
      _builder.clearSpeedAccuracy()
    }

    /**
     * This is a Long, so a value such as 5_000_000_000L fits where an Int would overflow. Int
     * values must be converted with toLong().
     */
    public var elapsedRealtimeNs: kotlin.Long
      @JvmName("getElapsedRealtimeNs")
      get() = _builder.elapsedRealtimeNs
      @JvmName("setElapsedRealtimeNs")
      set(value) {
        _builder.elapsedRealtimeNs = value
      }
    public fun clearElapsedRealtimeNs() {
      _builder.clearElapsedRealtimeNs()
    }

    public var elapsedRealtimeUncertaintyNs: kotlin.Double
      @JvmName("getElapsedRealtimeUncertaintyNs")
      get() = _builder.elapsedRealtimeUncertaintyNs
      @JvmName("setElapsedRealtimeUncertaintyNs")
      set(value) {
        _builder.elapsedRealtimeUncertaintyNs = value
      }
    public fun clearElapsedRealtimeUncertaintyNs() {
      _builder.clearElapsedRealtimeUncertaintyNs()
    }

  }
}
