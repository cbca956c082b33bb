/*
 * Gives DataSync.GNSSClock a Kotlin DSL: Dsl wraps one builder, each property forwards its get and
 * set straight to the matching builder field, and each clear method resets that field to its
 * default. No field here has a has method, so a cleared field and one set to its default read the
 * same. A Dsl is made only through _create and finished with _build, and the gNSSClock and copy
 * functions call these two around the caller's block.
 */
package alrenix

/**
 * Kotlin DSL for building [alrenix.DataSync.GNSSClock].
 */
public object GNSSClockKt  {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.GNSSClock.Builder
  ) {
    public companion object {
      /**
       * Marked PublishedApi so the public inline gNSSClock and copy functions can call it from
       * code inlined into other modules.
       */
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.GNSSClock.Builder): Dsl = Dsl(builder)
    }

    /**
     * build() snapshots the builder into an immutable message, so later edits to the same builder
     * do not change a message already returned.
     */
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.GNSSClock = _builder.build()

    /**
     * Int, Long and Double values pass through unchanged, so any range or unit check belongs to
     * the caller; for example, setting leapSecond to -1 stores -1.
     */
    public var leapSecond: kotlin.Int
      @JvmName("getLeapSecond")
      get() = _builder.getLeapSecond()
      @JvmName("setLeapSecond")
      set(value) {
        _builder.setLeapSecond(value)
      }
    public fun clearLeapSecond() {
      _builder.clearLeapSecond()
    }

    /**
     * Doubles are stored as given, including NaN and negative values. clearTimeUncertaintyNanos
     * sets the field back to 0.0, which reads the same as an explicit 0.0.
     */
    public var timeUncertaintyNanos: kotlin.Double
      @JvmName("getTimeUncertaintyNanos")
      get() = _builder.getTimeUncertaintyNanos()
      @JvmName("setTimeUncertaintyNanos")
      set(value) {
        _builder.setTimeUncertaintyNanos(value)
      }
    public fun clearTimeUncertaintyNanos() {
      _builder.clearTimeUncertaintyNanos()
    }

    /**
     * Long fields such as this one keep the full 64-bit range, so a value beyond Int range, such
     * as 10_000_000_000, survives a round trip.
     */
    public var fullBiasNanos: kotlin.Long
      @JvmName("getFullBiasNanos")
      get() = _builder.getFullBiasNanos()
      @JvmName("setFullBiasNanos")
      set(value) {
        _builder.setFullBiasNanos(value)
      }
    public fun clearFullBiasNanos() {
      _builder.clearFullBiasNanos()
    }

    public var biasNanos: kotlin.Double
      @JvmName("getBiasNanos")
      get() = _builder.getBiasNanos()
      @JvmName("setBiasNanos")
      set(value) {
        _builder.setBiasNanos(value)
      }
    public fun clearBiasNanos() {
      _builder.clearBiasNanos()
    }

    public var biasUncertaintyNanos: kotlin.Double
      @JvmName("getBiasUncertaintyNanos")
      get() = _builder.getBiasUncertaintyNanos()
      @JvmName("setBiasUncertaintyNanos")
      set(value) {
        _builder.setBiasUncertaintyNanos(value)
      }
    public fun clearBiasUncertaintyNanos() {
      _builder.clearBiasUncertaintyNanos()
    }

    public var driftNanosPerSecond: kotlin.Double
      @JvmName("getDriftNanosPerSecond")
      get() = _builder.getDriftNanosPerSecond()
      @JvmName("setDriftNanosPerSecond")
      set(value) {
        _builder.setDriftNanosPerSecond(value)
      }
    public fun clearDriftNanosPerSecond() {
      _builder.clearDriftNanosPerSecond()
    }

    public var driftUncertaintyNanosPerSecond: kotlin.Double
      @JvmName("getDriftUncertaintyNanosPerSecond")
      get() = _builder.getDriftUncertaintyNanosPerSecond()
      @JvmName("setDriftUncertaintyNanosPerSecond")
      set(value) {
        _builder.setDriftUncertaintyNanosPerSecond(value)
      }
    public fun clearDriftUncertaintyNanosPerSecond() {
      _builder.clearDriftUncertaintyNanosPerSecond()
    }

    /**
     * Stored as a plain Int, and nothing here increments it, so a caller tracking changes must
     * read, add and write back: read 3, write 4.
     */
    public var hardwareClockDiscontinuityCount: kotlin.Int
      @JvmName("getHardwareClockDiscontinuityCount")
      get() = _builder.getHardwareClockDiscontinuityCount()
      @JvmName("setHardwareClockDiscontinuityCount")
      set(value) {
        _builder.setHardwareClockDiscontinuityCount(value)
      }
    public fun clearHardwareClockDiscontinuityCount() {
      _builder.clearHardwareClockDiscontinuityCount()
    }

    public var timeNanos: kotlin.Long
      @JvmName("getTimeNanos")
      get() = _builder.getTimeNanos()
      @JvmName("setTimeNanos")
      set(value) {
        _builder.setTimeNanos(value)
      }
    public fun clearTimeNanos() {
      _builder.clearTimeNanos()
    }

    public var referenceConstellationTypeForIsb: kotlin.Int
      @JvmName("getReferenceConstellationTypeForIsb")
      get() = _builder.getReferenceConstellationTypeForIsb()
      @JvmName("setReferenceConstellationTypeForIsb")
      set(value) {
        _builder.setReferenceConstellationTypeForIsb(value)
      }
    public fun clearReferenceConstellationTypeForIsb() {
      _builder.clearReferenceConstellationTypeForIsb()
    }

    /**
     * This is the only String field. Kotlin's non-null type keeps null out, and clearing it
     * restores the protobuf default rather than leaving null.
     */
    public var referenceCodeTypeForIsb: kotlin.String
      @JvmName("getReferenceCodeTypeForIsb")
      get() = _builder.getReferenceCodeTypeForIsb()
      @JvmName("setReferenceCodeTypeForIsb")
      set(value) {
        _builder.setReferenceCodeTypeForIsb(value)
      }
    public fun clearReferenceCodeTypeForIsb() {
      _builder.clearReferenceCodeTypeForIsb()
    }

    public var referenceCarrierFrequencyHzForIsb: kotlin.Double
      @JvmName("getReferenceCarrierFrequencyHzForIsb")
      get() = _builder.getReferenceCarrierFrequencyHzForIsb()
      @JvmName("setReferenceCarrierFrequencyHzForIsb")
      set(value) {
        _builder.setReferenceCarrierFrequencyHzForIsb(value)
      }
    public fun clearReferenceCarrierFrequencyHzForIsb() {
      _builder.clearReferenceCarrierFrequencyHzForIsb()
    }

    public var elapsedRealtimeNanos: kotlin.Long
      @JvmName("getElapsedRealtimeNanos")
      get() = _builder.getElapsedRealtimeNanos()
      @JvmName("setElapsedRealtimeNanos")
      set(value) {
        _builder.setElapsedRealtimeNanos(value)
      }
    public fun clearElapsedRealtimeNanos() {
      _builder.clearElapsedRealtimeNanos()
    }

    /**
     * Each uncertainty field is independent of its value field, so clearing elapsedRealtimeNanos
     * leaves this one unchanged, and the reverse is also true.
     */
    public var elapsedRealtimeUncertaintyNanos: kotlin.Double
      @JvmName("getElapsedRealtimeUncertaintyNanos")
      get() = _builder.getElapsedRealtimeUncertaintyNanos()
      @JvmName("setElapsedRealtimeUncertaintyNanos")
      set(value) {
        _builder.setElapsedRealtimeUncertaintyNanos(value)
      }
    public fun clearElapsedRealtimeUncertaintyNanos() {
      _builder.clearElapsedRealtimeUncertaintyNanos()
    }
  }
}
