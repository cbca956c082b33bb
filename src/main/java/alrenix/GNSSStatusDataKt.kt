package alrenix

/**
 * Protobuf type `DataSync.GNSSStatusData`
 */
object GNSSStatusDataKt {
  /**
   * Wraps one GNSSStatusData builder. Unlike in GNSSMeasurementData, cn0DbHz and basebandCn0DbHz
   * are Float here, so a Double copied over from a measurement narrows to about 7 significant
   * digits.
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: alrenix.DataSync.GNSSStatusData.Builder
  ) {
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.GNSSStatusData.Builder): Dsl = Dsl(builder)
    }

    /**
     * Fields that were never set build as defaults: booleans false, numbers 0 and
     * constellationType its zero-numbered constant.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.GNSSStatusData = _builder.build()

    /**
     * <pre>
     **
     * Defines the elevation of the satellite.
     * </pre>
     */
    var elevationDegrees: kotlin.Float
      @JvmName("getElevationDegrees")
      get() = _builder.getElevationDegrees()
      @JvmName("setElevationDegrees")
      set(value) {
        // No range check is done, so any float is stored, including negative values and NaN.
        _builder.setElevationDegrees(value)
      }
    /**
     * <pre>
     **
     * Defines the elevation of the satellite.
     * </pre>
     */
    fun clearElevationDegrees() {
      _builder.clearElevationDegrees()
    }

    /**
     * <pre>
     **
     * The azimuth of the satellite.
     * </pre>
     */
    var azimuthDegrees: kotlin.Float
      @JvmName("getAzimuthDegrees")
      get() = _builder.getAzimuthDegrees()
      @JvmName("setAzimuthDegrees")
      set(value) {
        // No wrap-around or range check is done, so a value such as 370 or -10 is stored as given.
        _builder.setAzimuthDegrees(value)
      }
    /**
     * <pre>
     **
     * The azimuth of the satellite.
     * </pre>
     */
    fun clearAzimuthDegrees() {
      _builder.clearAzimuthDegrees()
    }

    /**
     * <pre>
     **
     * The Carrier-to-noise density of the signal, given in db/hz.
     * </pre>
     */
    var cn0DbHz: kotlin.Float
      @JvmName("getCn0DbHz")
      get() = _builder.getCn0DbHz()
      @JvmName("setCn0DbHz")
      set(value) {
        _builder.setCn0DbHz(value)
      }
    /**
     * <pre>
     **
     * The Carrier-to-noise density of the signal, given in db/hz.
     * </pre>
     */
    fun clearCn0DbHz() {
      _builder.clearCn0DbHz()
    }

    /**
     * <pre>
     **
     * This is used to identify the GNSS constellation type.
     * </pre>
     */
    var constellationType: alrenix.DataSync.ConstellationType
      @JvmName("getConstellationType")
      get() = _builder.getConstellationType()
      @JvmName("setConstellationType")
      set(value) {
        // Accepts only ConstellationType constants. Numbers outside the enum go through
        // setConstellationTypeValue.
        _builder.setConstellationType(value)
      }
    /**
     * <pre>
     **
     * This is used to identify the GNSS constellation type.
     * </pre>
     */
    @JvmName("setConstellationTypeValue")
    fun setConstellationTypeValue(value: kotlin.Int) {
      // Stored without checking. A number that matches no constant reads back as UNRECOGNIZED
      // through constellationType.
      _builder.setConstellationTypeValue(value)
    }
    @JvmName("getConstellationTypeValue")
    fun getConstellationTypeValue(): kotlin.Int {
      return _builder.getConstellationTypeValue()
    }
    /**
     * <pre>
     **
     * This is used to identify the GNSS constellation type.
     * </pre>
     */
    fun clearConstellationType() {
      _builder.clearConstellationType()
    }

    /**
     * <pre>
     **
     * The carrier frequency in Hz.
     * </pre>
     */
    var carrierFrequencyHz: kotlin.Float
      @JvmName("getCarrierFrequencyHz")
      get() = _builder.getCarrierFrequencyHz()
      @JvmName("setCarrierFrequencyHz")
      set(value) {
        // Stored as a 32-bit float, so values near 1.5e9 Hz are kept in steps of 128 Hz.
        _builder.setCarrierFrequencyHz(value)
      }
    /**
     * <pre>
     **
     * The carrier frequency in Hz.
     * </pre>
     */
    fun clearCarrierFrequencyHz() {
      _builder.clearCarrierFrequencyHz()
    }

    /**
     * <pre>
     **
     * The baseband Carrier-to-noise density in dB-Hz.
     * </pre>
     */
    var basebandCn0DbHz: kotlin.Float
      @JvmName("getBasebandCn0DbHz")
      get() = _builder.getBasebandCn0DbHz()
      @JvmName("setBasebandCn0DbHz")
      set(value) {
        _builder.setBasebandCn0DbHz(value)
      }
    /**
     * <pre>
     **
     * The baseband Carrier-to-noise density in dB-Hz.
     * </pre>
     */
    fun clearBasebandCn0DbHz() {
      _builder.clearBasebandCn0DbHz()
    }

    /**
     * <pre>
     **
     * The index of the satellite.
     * </pre>
     */
    var satelliteIndex: kotlin.Int
      @JvmName("getSatelliteIndex")
      get() = _builder.getSatelliteIndex()
      @JvmName("setSatelliteIndex")
      set(value) {
        // Kept separately from svid. Nothing here ties the index to the satellite number.
        _builder.setSatelliteIndex(value)
      }
    /**
     * <pre>
     **
     * The index of the satellite.
     * </pre>
     */
    fun clearSatelliteIndex() {
      _builder.clearSatelliteIndex()
    }

    /**
     * <pre>
     **
     * A value indicating if the satellite was used in the position fix.
     * </pre>
     */
    var usedInFix: kotlin.Boolean
      @JvmName("getUsedInFix")
      get() = _builder.getUsedInFix()
      @JvmName("setUsedInFix")
      set(value) {
        // Booleans here have no has-check, so false and never set read the same. The same holds
        // for hasAlmanacData and hasEphemerisData.
        _builder.setUsedInFix(value)
      }
    /**
     * <pre>
     **
     * A value indicating if the satellite was used in the position fix.
     * </pre>
     */
    fun clearUsedInFix() {
      _builder.clearUsedInFix()
    }

    /**
     * <pre>
     **
     * A value indicating if almanac data is present for this satellite.
     * </pre>
     */
    var hasAlmanacData: kotlin.Boolean
      @JvmName("getHasAlmanacData")
      get() = _builder.getHasAlmanacData()
      @JvmName("setHasAlmanacData")
      set(value) {
        _builder.setHasAlmanacData(value)
      }
    /**
     * <pre>
     **
     * A value indicating if almanac data is present for this satellite.
     * </pre>
     */
    fun clearHasAlmanacData() {
      _builder.clearHasAlmanacData()
    }

    /**
     * <pre>
     **
     * A value indicating if the ephemeris data is present for this satellite.
     * </pre>
     */
    var hasEphemerisData: kotlin.Boolean
      @JvmName("getHasEphemerisData")
      get() = _builder.getHasEphemerisData()
      @JvmName("setHasEphemerisData")
      set(value) {
        _builder.setHasEphemerisData(value)
      }
    /**
     * <pre>
     **
     * A value indicating if the ephemeris data is present for this satellite.
     * </pre>
     */
    fun clearHasEphemerisData() {
      _builder.clearHasEphemerisData()
    }

    /**
     * <pre>
     **
     * The identification number of the GNSS satellite.
     * </pre>
     */
    var svid: kotlin.Int
      @JvmName("getSvid")
      get() = _builder.getSvid()
      @JvmName("setSvid")
      set(value) {
        _builder.setSvid(value)
      }
    /**
     * <pre>
     **
     * The identification number of the GNSS satellite.
     * </pre>
     */
    fun clearSvid() {
      _builder.clearSvid()
    }
  }
}
