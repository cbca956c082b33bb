package alrenix

/**
 * Protobuf type `DataSync.GNSSMeasurementData`
 */
object GNSSMeasurementDataKt {
  /**
   * Wraps one GNSSMeasurementData builder, and every property reads or writes that builder
   * directly, so a value set earlier in a block is what a later read in the same block sees. The
   * constructor is private, so instances come only from _create.
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: alrenix.DataSync.GNSSMeasurementData.Builder
  ) {
    companion object {
      /**
       * Internal but published, so the public inline copy and gNSSMeasurementData functions can
       * still call it after being inlined into callers' code. JvmSynthetic keeps it out of Java's
       * view.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.GNSSMeasurementData.Builder): Dsl = Dsl(builder)
    }

    /**
     * Builds from the builder's current state. Scalar fields that were never set come out as their
     * defaults: 0, 0.0, false or the empty string.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.GNSSMeasurementData = _builder.build()

    /**
     * <pre>
     **
     * Carrier phase in cycles.
     * </pre>
     */
    var carrierPhase: kotlin.Double
      @JvmName("getCarrierPhase")
      get() = _builder.getCarrierPhase()
      @JvmName("setCarrierPhase")
      set(value) {
        _builder.setCarrierPhase(value)
      }
    /**
     * <pre>
     **
     * Carrier phase in cycles.
     * </pre>
     */
    fun clearCarrierPhase() {
      // This field has no has-check, so once cleared it reads 0.0, which cannot be told apart from
      // a phase explicitly set to 0.0.
      _builder.clearCarrierPhase()
    }

    /**
     * <pre>
     **
     * Carrier phase 1-sigma uncertainty in cycles.
     * </pre>
     */
    var carrierPhaseUncertainty: kotlin.Double
      @JvmName("getCarrierPhaseUncertainty")
      get() = _builder.getCarrierPhaseUncertainty()
      @JvmName("setCarrierPhaseUncertainty")
      set(value) {
        // Nothing here rejects a negative or NaN uncertainty. Whatever double is passed is stored
        // as given.
        _builder.setCarrierPhaseUncertainty(value)
      }
    /**
     * <pre>
     **
     * Carrier phase 1-sigma uncertainty in cycles.
     * </pre>
     */
    fun clearCarrierPhaseUncertainty() {
      _builder.clearCarrierPhaseUncertainty()
    }

    /**
     * <pre>
     **
     * A value that indicates whether multipath was detected for the measurement.
     * </pre>
     */
    var multipathIndicator: kotlin.Int
      @JvmName("getMultipathIndicator")
      get() = _builder.getMultipathIndicator()
      @JvmName("setMultipathIndicator")
      set(value) {
        // A plain Int with no range check, so any number is stored, including ones the indicator
        // does not define.
        _builder.setMultipathIndicator(value)
      }
    /**
     * <pre>
     **
     * A value that indicates whether multipath was detected for the measurement.
     * </pre>
     */
    fun clearMultipathIndicator() {
      _builder.clearMultipathIndicator()
    }

    /**
     * <pre>
     **
     * Signal-to-noise ratio in dB.
     * </pre>
     */
    var snrInDb: kotlin.Double
      @JvmName("getSnrInDb")
      get() = _builder.getSnrInDb()
      @JvmName("setSnrInDb")
      set(value) {
        _builder.setSnrInDb(value)
      }
    /**
     * <pre>
     **
     * Signal-to-noise ratio in dB.
     * </pre>
     */
    fun clearSnrInDb() {
      _builder.clearSnrInDb()
    }

    /**
     * <pre>
     **
     * Gain level of the automatic gain control in dB.
     * </pre>
     */
    var automaticGainControlLevelDb: kotlin.Double
      @JvmName("getAutomaticGainControlLevelDb")
      get() = _builder.getAutomaticGainControlLevelDb()
      @JvmName("setAutomaticGainControlLevelDb")
      set(value) {
        _builder.setAutomaticGainControlLevelDb(value)
      }
    /**
     * <pre>
     **
     * Gain level of the automatic gain control in dB.
     * </pre>
     */
    fun clearAutomaticGainControlLevelDb() {
      _builder.clearAutomaticGainControlLevelDb()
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
        // Accepts only ConstellationType constants. To store a number outside the enum, use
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
      // Stores the raw number without checking it. If the number matches no constant,
      // constellationType reads UNRECOGNIZED, while getConstellationTypeValue still returns the
      // number.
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
      // Resets the field to the enum constant numbered zero, which also reads as 0 through
      // getConstellationTypeValue.
      _builder.clearConstellationType()
    }

    /**
     * <pre>
     **
     * The code type of the GNSS signal.
     * </pre>
     */
    var codeType: kotlin.String
      @JvmName("getCodeType")
      get() = _builder.getCodeType()
      @JvmName("setCodeType")
      set(value) {
        // The non-null Kotlin type keeps null out. The empty string is the default, so an empty
        // code type reads the same as one never set.
        _builder.setCodeType(value)
      }
    /**
     * <pre>
     **
     * The code type of the GNSS signal.
     * </pre>
     */
    fun clearCodeType() {
      _builder.clearCodeType()
    }

    /**
     * <pre>
     **
     * The baseband Carrier-to-noise density in dB-Hz.
     * </pre>
     */
    var basebandCn0DbHz: kotlin.Double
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
     * Accumulated Delta Range in meters.
     * </pre>
     */
    var accumulatedDeltaRangeMeters: kotlin.Double
      @JvmName("getAccumulatedDeltaRangeMeters")
      get() = _builder.getAccumulatedDeltaRangeMeters()
      @JvmName("setAccumulatedDeltaRangeMeters")
      set(value) {
        _builder.setAccumulatedDeltaRangeMeters(value)
      }
    /**
     * <pre>
     **
     * Accumulated Delta Range in meters.
     * </pre>
     */
    fun clearAccumulatedDeltaRangeMeters() {
      _builder.clearAccumulatedDeltaRangeMeters()
    }

    /**
     * <pre>
     **
     * Accumulated Delta Range's uncertainty (1-sigma) in meters.
     * </pre>
     */
    var accumulatedDeltaRangeUncertaintyMeters: kotlin.Double
      @JvmName("getAccumulatedDeltaRangeUncertaintyMeters")
      get() = _builder.getAccumulatedDeltaRangeUncertaintyMeters()
      @JvmName("setAccumulatedDeltaRangeUncertaintyMeters")
      set(value) {
        // Like the other uncertainty fields, this accepts negative or NaN values unchecked.
        _builder.setAccumulatedDeltaRangeUncertaintyMeters(value)
      }
    /**
     * <pre>
     **
     * Accumulated Delta Range's uncertainty (1-sigma) in meters.
     * </pre>
     */
    fun clearAccumulatedDeltaRangeUncertaintyMeters() {
      _builder.clearAccumulatedDeltaRangeUncertaintyMeters()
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
        // Stored as a 32-bit float with a 24-bit significand. Values between 2^30 and 2^31 (about
        // 1.07e9 to 2.15e9 Hz) are kept in steps of 128 Hz, so the value read back may be rounded.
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
     * Carrier-to-noise density in dB-Hz.
     * </pre>
     */
    var cn0DbHz: kotlin.Double
      @JvmName("getCn0DbHz")
      get() = _builder.getCn0DbHz()
      @JvmName("setCn0DbHz")
      set(value) {
        _builder.setCn0DbHz(value)
      }
    /**
     * <pre>
     **
     * Carrier-to-noise density in dB-Hz.
     * </pre>
     */
    fun clearCn0DbHz() {
      _builder.clearCn0DbHz()
    }

    /**
     * <pre>
     **
     * A measurement of the time offset at which the measurement was taken in nanoseconds.
     * </pre>
     */
    var timeOffsetNanos: kotlin.Double
      @JvmName("getTimeOffsetNanos")
      get() = _builder.getTimeOffsetNanos()
      @JvmName("setTimeOffsetNanos")
      set(value) {
        // A double holds whole nanoseconds exactly only up to 2^53, about 9.0e15 ns or roughly 104
        // days. Larger offsets lose whole-nanosecond precision.
        _builder.setTimeOffsetNanos(value)
      }
    /**
     * <pre>
     **
     * A measurement of the time offset at which the measurement was taken in nanoseconds.
     * </pre>
     */
    fun clearTimeOffsetNanos() {
      _builder.clearTimeOffsetNanos()
    }

    /**
     * <pre>
     **
     * Carrier cycles.
     * </pre>
     */
    var carrierCycles: kotlin.Long
      @JvmName("getCarrierCycles")
      get() = _builder.getCarrierCycles()
      @JvmName("setCarrierCycles")
      set(value) {
        // Kept separately from carrierPhase. Nothing in this class keeps the two consistent with
        // each other.
        _builder.setCarrierCycles(value)
      }
    /**
     * <pre>
     **
     * Carrier cycles.
     * </pre>
     */
    fun clearCarrierCycles() {
      _builder.clearCarrierCycles()
    }

    /**
     * <pre>
     **
     * Full inter-signal bias in nanoseconds.
     * </pre>
     */
    var fullInterSignalBiasNanos: kotlin.Double
      @JvmName("getFullInterSignalBiasNanos")
      get() = _builder.getFullInterSignalBiasNanos()
      @JvmName("setFullInterSignalBiasNanos")
      set(value) {
        _builder.setFullInterSignalBiasNanos(value)
      }
    /**
     * <pre>
     **
     * Full inter-signal bias in nanoseconds.
     * </pre>
     */
    fun clearFullInterSignalBiasNanos() {
      _builder.clearFullInterSignalBiasNanos()
    }

    /**
     * <pre>
     **
     * Full inter-signal bias uncertainty in nanoseconds.
     * </pre>
     */
    var fullInterSignalBiasUncertaintyNanos: kotlin.Double
      @JvmName("getFullInterSignalBiasUncertaintyNanos")
      get() = _builder.getFullInterSignalBiasUncertaintyNanos()
      @JvmName("setFullInterSignalBiasUncertaintyNanos")
      set(value) {
        _builder.setFullInterSignalBiasUncertaintyNanos(value)
      }
    /**
     * <pre>
     **
     * Full inter-signal bias uncertainty in nanoseconds.
     * </pre>
     */
    fun clearFullInterSignalBiasUncertaintyNanos() {
      _builder.clearFullInterSignalBiasUncertaintyNanos()
    }

    /**
     * <pre>
     **
     * Pseudo-range rate at the receiver in meters per second.
     * </pre>
     */
    var pseudoRangeRateMetersPerSecond: kotlin.Double
      @JvmName("getPseudoRangeRateMetersPerSecond")
      get() = _builder.getPseudoRangeRateMetersPerSecond()
      @JvmName("setPseudoRangeRateMetersPerSecond")
      set(value) {
        _builder.setPseudoRangeRateMetersPerSecond(value)
      }
    /**
     * <pre>
     **
     * Pseudo-range rate at the receiver in meters per second.
     * </pre>
     */
    fun clearPseudoRangeRateMetersPerSecond() {
      _builder.clearPseudoRangeRateMetersPerSecond()
    }

    /**
     * <pre>
     **
     * Pseudo-range rate uncertainty (1-sigma) in meters per second.
     * </pre>
     */
    var pseudoRangeRateUncertaintyMetersPerSecond: kotlin.Double
      @JvmName("getPseudoRangeRateUncertaintyMetersPerSecond")
      get() = _builder.getPseudoRangeRateUncertaintyMetersPerSecond()
      @JvmName("setPseudoRangeRateUncertaintyMetersPerSecond")
      set(value) {
        _builder.setPseudoRangeRateUncertaintyMetersPerSecond(value)
      }
    /**
     * <pre>
     **
     * Pseudo-range rate uncertainty (1-sigma) in meters per second.
     * </pre>
     */
    fun clearPseudoRangeRateUncertaintyMetersPerSecond() {
      _builder.clearPseudoRangeRateUncertaintyMetersPerSecond()
    }

    /**
     * <pre>
     **
     * A value indicating the 'state' of the measurement.
     * </pre>
     */
    var state: kotlin.Int
      @JvmName("getState")
      get() = _builder.getState()
      @JvmName("setState")
      set(value) {
        // A raw Int written as given. No bits are validated or masked here.
        _builder.setState(value)
      }
    /**
     * <pre>
     **
     * A value indicating the 'state' of the measurement.
     * </pre>
     */
    fun clearState() {
      _builder.clearState()
    }

    /**
     * <pre>
     **
     * The received satellite time at the measurement time in nanoseconds.
     * </pre>
     */
    var receivedSvTimeNanos: kotlin.Long
      @JvmName("getReceivedSvTimeNanos")
      get() = _builder.getReceivedSvTimeNanos()
      @JvmName("setReceivedSvTimeNanos")
      set(value) {
        // Whole nanoseconds in a Long, which reaches about 9.2e18 ns, roughly 292 years, before
        // overflow.
        _builder.setReceivedSvTimeNanos(value)
      }
    /**
     * <pre>
     **
     * The received satellite time at the measurement time in nanoseconds.
     * </pre>
     */
    fun clearReceivedSvTimeNanos() {
      _builder.clearReceivedSvTimeNanos()
    }

    /**
     * <pre>
     **
     * The error estimate (1-sigma) for the received satellite time in nanoseconds.
     * </pre>
     */
    var receivedSvTimeUncertaintyNanos: kotlin.Long
      @JvmName("getReceivedSvTimeUncertaintyNanos")
      get() = _builder.getReceivedSvTimeUncertaintyNanos()
      @JvmName("setReceivedSvTimeUncertaintyNanos")
      set(value) {
        // Whole nanoseconds only, so a sub-nanosecond estimate has to be rounded before it is set.
        _builder.setReceivedSvTimeUncertaintyNanos(value)
      }
    /**
     * <pre>
     **
     * The error estimate (1-sigma) for the received satellite time in nanoseconds.
     * </pre>
     */
    fun clearReceivedSvTimeUncertaintyNanos() {
      _builder.clearReceivedSvTimeUncertaintyNanos()
    }

    /**
     * <pre>
     **
     * Enumeration indicating if the 'Accumulated Delta Range' has been reset during this reporting interval.
     * </pre>
     */
    var accumulatedDeltaRangeState: kotlin.Int
      @JvmName("getAccumulatedDeltaRangeState")
      get() = _builder.getAccumulatedDeltaRangeState()
      @JvmName("setAccumulatedDeltaRangeState")
      set(value) {
        // Typed as a plain Int rather than an enum, so any number is stored without checking.
        _builder.setAccumulatedDeltaRangeState(value)
      }
    /**
     * <pre>
     **
     * Enumeration indicating if the 'Accumulated Delta Range' has been reset during this reporting interval.
     * </pre>
     */
    fun clearAccumulatedDeltaRangeState() {
      _builder.clearAccumulatedDeltaRangeState()
    }
  }
}
