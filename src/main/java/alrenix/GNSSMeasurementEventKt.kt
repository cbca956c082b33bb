/*
 * Gives Kotlin DSL access to a GNSSMeasurementEvent builder: every getter, setter and clear call
 * forwards to the wrapped builder, which holds all state. The inline functions in
 * GNSSMeasurementEventKtKt create a Dsl through _create, run the block, then call _build. Edits to
 * the measurements list are extension functions declared inside Dsl, so they resolve only within a
 * DSL block.
 */
package alrenix

/**
 * Protobuf type `DataSync.GNSSMeasurementEvent`
 */
object GNSSMeasurementEventKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  class Dsl private constructor(
    private val _builder: alrenix.DataSync.GNSSMeasurementEvent.Builder
  ) {
    /**
     * PublishedApi lets the public inline copy and builder functions call these internal members
     * after inlining.
     */
    companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.GNSSMeasurementEvent.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.GNSSMeasurementEvent = _builder.build()

    /**
     * <pre>
     * The timestamp field.
     * </pre>
     */
    var timestamp: kotlin.Long
      @JvmName("getTimestamp")
      get() = _builder.getTimestamp()
      @JvmName("setTimestamp")
      set(value) {
        _builder.setTimestamp(value)
      }
    /**
     * <pre>
     * The timestamp field.
     * </pre>
     */
    fun clearTimestamp() {
      _builder.clearTimestamp()
    }

    /**
     * <pre>
     **
     * The GNSS clock values.
     * </pre>
     */
    var clock: alrenix.DataSync.GNSSClock
      /**
       * Returns the protobuf default GNSSClock when unset, so use hasClock to tell an unset clock
       * from an empty one.
       */
      @JvmName("getClock")
      get() = _builder.getClock()
      @JvmName("setClock")
      set(value) {
        _builder.setClock(value)
      }
    /**
     * <pre>
     **
     * The GNSS clock values.
     * </pre>
     */
    fun clearClock() {
      // Clearing removes the field's presence, so hasClock returns false afterward.
      _builder.clearClock()
    }
    /**
     * Returns whether the `clock` field is set.
     */
    fun hasClock(): kotlin.Boolean {
      return _builder.hasClock()
    }

    /**
     * Represents the `measurements` field of `DataSync.GNSSMeasurementEvent`.
     */
    val measurements: com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementData, MeasurementsProxy>
      /**
       * Wraps the builder's current measurement list; changes go through the extension functions
       * below, which write to the builder.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(_builder.getMeasurementsList())
    /**
     * <pre>
     **
     * The list of measurement data.
     * </pre>
     *
     * @param value The measurements to add.
     */
    @kotlin.jvm.JvmSynthetic
    @JvmName("addMeasurements")
    fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementData, MeasurementsProxy>.add(value: alrenix.DataSync.GNSSMeasurementData) {
      // Declared on the DslList, but the element is appended to the builder, not to the wrapping
      // list.
      _builder.addMeasurements(value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignMeasurements")
    inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementData, MeasurementsProxy>.plusAssign(value: alrenix.DataSync.GNSSMeasurementData) {
      // Single-element += delegates to add, giving the same append.
      add(value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllMeasurements")
    inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementData, MeasurementsProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSMeasurementData>) {
      // += with an Iterable appends every element in iteration order via addAll.
      addAll(values)
    }
    /**
     * <pre>
     **
     * The list of measurement data.
     * </pre>
     *
     * @param values The measurements to add.
     */
    @kotlin.jvm.JvmSynthetic
    @JvmName("addAllMeasurements")
    fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementData, MeasurementsProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSMeasurementData>) {
      _builder.addAllMeasurements(values)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setMeasurements")
    operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementData, MeasurementsProxy>.set(index: kotlin.Int, value: alrenix.DataSync.GNSSMeasurementData) {
      // Replaces the element at index in the builder's list; the list length stays the same.
      _builder.setMeasurements(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @JvmName("clearMeasurements")
    fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementData, MeasurementsProxy>.clear() {
      // Empties the whole repeated field, not just the wrapping DslList.
      _builder.clearMeasurements()
    }
    /**
     * <pre>
     **
     * The list of measurement data.
     * </pre>
     */
    @com.google.protobuf.kotlin.ProtoDslMarker
    class MeasurementsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
  }
}
