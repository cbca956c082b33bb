/*
 * Lets Kotlin code fill in a DataSync.SessionConfig using property syntax. Each Dsl property reads
 * or writes the same field on one wrapped SessionConfig.Builder, and the sessionConfig and copy
 * functions create a Dsl, run the caller's block on it and then call _build once. Fields with a
 * has* function track presence, so they can tell an explicit empty value from an unset one. The
 * other fields report their zero default ("", 0, false) when unset, and clear* puts a field back
 * in that state.
 */
package alrenix

object SessionConfigKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: alrenix.DataSync.SessionConfig.Builder
  ) {
    companion object {
      /**
       * PublishedApi lets the public inline factories call this internal function from their
       * inlined bodies, and JvmSynthetic hides it from Java callers.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.SessionConfig.Builder): Dsl = Dsl(builder)
    }

    /**
     * Builds from the same builder the properties wrote to, so it must run after the block.
     * Changes made to this Dsl afterwards do not reach the message it returned.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.SessionConfig = _builder.build()

    var uuid: kotlin.String
      @JvmName("getUuid")
      get() = _builder.getUuid()
      @JvmName("setUuid")
      set(value) {
        _builder.setUuid(value)
      }
    fun clearUuid() {
      _builder.clearUuid()
    }

    var clientVersion: kotlin.String
      @JvmName("getClientVersion")
      get() = _builder.getClientVersion()
      @JvmName("setClientVersion")
      set(value) {
        _builder.setClientVersion(value)
      }
    fun clearClientVersion() {
      _builder.clearClientVersion()
    }
    /**
     * @return Whether the clientVersion field is set.
     */
    fun hasClientVersion(): kotlin.Boolean {
      return _builder.hasClientVersion()
    }

    var startTime: kotlin.Long
      @JvmName("getStartTime")
      get() = _builder.getStartTime()
      @JvmName("setStartTime")
      set(value) {
        _builder.setStartTime(value)
      }
    fun clearStartTime() {
      _builder.clearStartTime()
    }

    var relatedSessionId: kotlin.String
      @JvmName("getRelatedSessionId")
      get() = _builder.getRelatedSessionId()
      @JvmName("setRelatedSessionId")
      set(value) {
        _builder.setRelatedSessionId(value)
      }
    fun clearRelatedSessionId() {
      _builder.clearRelatedSessionId()
    }
    /**
     * @return Whether the relatedSessionId field is set.
     */
    fun hasRelatedSessionId(): kotlin.Boolean {
      return _builder.hasRelatedSessionId()
    }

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

    var sensorCalibrated: kotlin.Boolean
      @JvmName("getSensorCalibrated")
      get() = _builder.getSensorCalibrated()
      @JvmName("setSensorCalibrated")
      set(value) {
        _builder.setSensorCalibrated(value)
      }
    fun clearSensorCalibrated() {
      _builder.clearSensorCalibrated()
    }

    var sensorRate: kotlin.Int
      @JvmName("getSensorRate")
      get() = _builder.getSensorRate()
      @JvmName("setSensorRate")
      set(value) {
        _builder.setSensorRate(value)
      }
    fun clearSensorRate() {
      _builder.clearSensorRate()
    }

    var sensorWakeup: kotlin.Boolean
      @JvmName("getSensorWakeup")
      get() = _builder.getSensorWakeup()
      @JvmName("setSensorWakeup")
      set(value) {
        _builder.setSensorWakeup(value)
      }
    fun clearSensorWakeup() {
      _builder.clearSensorWakeup()
    }

    var wifiThrottlingState: alrenix.DataSync.WiFiScanThrottleState
      @JvmName("getWifiThrottlingState")
      get() = _builder.getWifiThrottlingState()
      @JvmName("setWifiThrottlingState")
      set(value) {
        _builder.setWifiThrottlingState(value)
      }
    fun clearWifiThrottlingState() {
      _builder.clearWifiThrottlingState()
    }
    /**
     * @return Whether the wifiThrottlingState field is set.
     */
    fun hasWifiThrottlingState(): kotlin.Boolean {
      return _builder.hasWifiThrottlingState()
    }
    /**
     * Raw number of the enum field. Unlike wifiThrottlingState, it can hold numbers with no
     * matching WiFiScanThrottleState constant, and for those the enum getter yields UNRECOGNIZED.
     */
    var wifiThrottlingStateValue: kotlin.Int
      @JvmName("getWifiThrottlingStateValue")
      get() = _builder.getWifiThrottlingStateValue()
      @JvmName("setWifiThrottlingStateValue")
      set(value) {
        _builder.setWifiThrottlingStateValue(value)
      }
  }
}
