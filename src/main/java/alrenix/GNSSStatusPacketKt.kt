/*
 * Kotlin builder DSL for DataSync.GNSSStatusPacket. A Dsl wraps one private, mutable
 * GNSSStatusPacket.Builder, and every property, clear call and list operation writes straight
 * through to it, so the Dsl keeps no state of its own. Instances come only from _create, which the
 * inline gNSSStatusPacket and copy functions call before running the caller's block and then
 * _build. The satellites list is read through a DslList view, while additions, replacements and
 * clearing go through extension functions that route back to the builder.
 */
package alrenix

import com.google.protobuf.kotlin.DslProxy

public object GNSSStatusPacketKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.GNSSStatusPacket.Builder
  ) {
    /**
     * _create and _build are internal but PublishedApi, so the public inline entry points can
     * still call them after being inlined at call sites in other modules.
     */
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.GNSSStatusPacket.Builder): Dsl = Dsl(builder)
    }

    /**
     * build() snapshots the builder into an immutable message, and edits made to the builder
     * afterwards do not reach it.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.GNSSStatusPacket = _builder.build()

    /**
     * Reads and writes go straight to _builder, and the JvmName annotations fix the accessor names
     * that Java callers see.
     */
    public var satelliteCount: kotlin.Int
      @JvmName("getSatelliteCount")
      get() = _builder.satelliteCount
      @JvmName("setSatelliteCount")
      set(value) {
        _builder.satelliteCount = value
      }
    /**
     * Resets satelliteCount to the field default, so the getter then returns that default rather
     * than the last value set.
     */
    public fun clearSatelliteCount() {
      _builder.clearSatelliteCount()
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

    /**
     * Marker type for the satellites list.
     */
    public class SatellitesProxy private constructor() : DslProxy()

     /**
      * Each read wraps the builder's current satellites list. Mutating calls must use the
      * extensions below, which write to _builder rather than to the wrapped list.
      */
     public val satellites: com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusData, SatellitesProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.satellitesList
      )
    /**
     * @param value The satellites to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addSatellites")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusData, SatellitesProxy>.add(value: alrenix.DataSync.GNSSStatusData) {
      /**
       * Appends one element to the end of the builder's repeated field.
       */
      _builder.addSatellites(value)
    }
    /**
     * @param value The satellites to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignSatellites")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusData, SatellitesProxy>.plusAssign(value: alrenix.DataSync.GNSSStatusData) {
      // Forwards to add, so satellites += item appends exactly one element.
      add(value)
    }
    /**
     * @param values The satellites to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllSatellites")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusData, SatellitesProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSStatusData>) {
      _builder.addAllSatellites(values)
    }
    /**
     * @param values The satellites to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllSatellites")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusData, SatellitesProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSStatusData>) {
      // Iterable overload of +=, which forwards to addAll and appends the whole collection in
      // iteration order.
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The satellites to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setSatellites")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusData, SatellitesProxy>.set(index: kotlin.Int, value: alrenix.DataSync.GNSSStatusData) {
      // Replaces an existing element, so index must refer to a position already present in
      // satellites.
      _builder.setSatellites(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearSatellites")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusData, SatellitesProxy>.clear() {
      // Empties the whole repeated field on the builder, not just the wrapped view.
      _builder.clearSatellites()
    }

  }
}
