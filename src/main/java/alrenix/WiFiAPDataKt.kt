/*
 * Lets Kotlin code fill in a DataSync.WiFiAPData message. Each Dsl property forwards to the
 * matching getter or setter of a wrapped WiFiAPData.Builder, and the factories in WiFiAPDataKtKt
 * create the Dsl, run the caller's block and then build. No field here has a has* check, so a
 * field set to its default ("", 0, 0f) cannot be told apart from one left unset.
 */
package alrenix

object WiFiAPDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: alrenix.DataSync.WiFiAPData.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.WiFiAPData.Builder): Dsl = Dsl(builder)
    }

    /**
     * Call only after the block has assigned the fields. It reads whatever the builder holds at
     * that moment, and unassigned fields keep their defaults.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.WiFiAPData = _builder.build()

    /**
     * The Kotlin property is named bssid, but JvmName makes the Java-facing accessors getBSSID and
     * setBSSID, matching the builder's method names.
     */
    var bssid: kotlin.String
      @JvmName("getBSSID")
      get() = _builder.getBSSID()
      @JvmName("setBSSID")
      set(value) {
        _builder.setBSSID(value)
      }
    fun clearBSSID() {
      _builder.clearBSSID()
    }

    /**
     * band is a Float, while centerFreq0, centerFreq1, channel, channelWidth, frequency and level
     * are Int, so assignments here need a Float value such as 5f.
     */
    var band: kotlin.Float
      @JvmName("getBand")
      get() = _builder.getBand()
      @JvmName("setBand")
      set(value) {
        _builder.setBand(value)
      }
    fun clearBand() {
      _builder.clearBand()
    }

    var capabilities: kotlin.String
      @JvmName("getCapabilities")
      get() = _builder.getCapabilities()
      @JvmName("setCapabilities")
      set(value) {
        _builder.setCapabilities(value)
      }
    fun clearCapabilities() {
      _builder.clearCapabilities()
    }

    var centerFreq0: kotlin.Int
      @JvmName("getCenterFreq0")
      get() = _builder.getCenterFreq0()
      @JvmName("setCenterFreq0")
      set(value) {
        _builder.setCenterFreq0(value)
      }
    fun clearCenterFreq0() {
      _builder.clearCenterFreq0()
    }

    var centerFreq1: kotlin.Int
      @JvmName("getCenterFreq1")
      get() = _builder.getCenterFreq1()
      @JvmName("setCenterFreq1")
      set(value) {
        _builder.setCenterFreq1(value)
      }
    fun clearCenterFreq1() {
      _builder.clearCenterFreq1()
    }

    var channel: kotlin.Int
      @JvmName("getChannel")
      get() = _builder.getChannel()
      @JvmName("setChannel")
      set(value) {
        _builder.setChannel(value)
      }
    fun clearChannel() {
      _builder.clearChannel()
    }

    var channelWidth: kotlin.Int
      @JvmName("getChannelWidth")
      get() = _builder.getChannelWidth()
      @JvmName("setChannelWidth")
      set(value) {
        _builder.setChannelWidth(value)
      }
    fun clearChannelWidth() {
      _builder.clearChannelWidth()
    }

    var frequency: kotlin.Int
      @JvmName("getFrequency")
      get() = _builder.getFrequency()
      @JvmName("setFrequency")
      set(value) {
        _builder.setFrequency(value)
      }
    fun clearFrequency() {
      _builder.clearFrequency()
    }

    var level: kotlin.Int
      @JvmName("getLevel")
      get() = _builder.getLevel()
      @JvmName("setLevel")
      set(value) {
        _builder.setLevel(value)
      }
    fun clearLevel() {
      _builder.clearLevel()
    }

    var ssid: kotlin.String
      @JvmName("getSSID")
      get() = _builder.getSSID()
      @JvmName("setSSID")
      set(value) {
        _builder.setSSID(value)
      }
    fun clearSSID() {
      _builder.clearSSID()
    }

    var scanid: kotlin.String
      @JvmName("getScanid")
      get() = _builder.getScanid()
      @JvmName("setScanid")
      set(value) {
        _builder.setScanid(value)
      }
    fun clearScanid() {
      _builder.clearScanid()
    }

    /**
     * systime and timestamp are separate Long fields. Setting one leaves the other at its previous
     * value, or at 0 if it was never set.
     */
    var systime: kotlin.Long
      @JvmName("getSystime")
      get() = _builder.getSystime()
      @JvmName("setSystime")
      set(value) {
        _builder.setSystime(value)
      }
    fun clearSystime() {
      _builder.clearSystime()
    }

    var timestamp: kotlin.Long
      @JvmName("getTimestamp")
      get() = _builder.getTimestamp()
      @JvmName("setTimestamp")
      set(value) {
        _builder.setTimestamp(value)
      }
    fun clearTimestamp() {
      _builder.clearTimestamp()
    }
  }
}
