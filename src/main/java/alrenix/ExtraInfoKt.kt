/*
 * Wraps a DataSync.ExtraInfo builder in a Kotlin DSL: one Dsl holds one builder, each property
 * reads or writes the matching builder field, and _build turns the accumulated state into an
 * immutable message. A Dsl comes only from _create. The top-level extraInfo and copy functions
 * call it, run the caller's block, then call _build, so creating, editing and building happen in
 * that order.
 */
package alrenix

/**
 * Kotlin DSL for building [alrenix.DataSync.ExtraInfo].
 */
public object ExtraInfoKt  {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.ExtraInfo.Builder
  ) {
    public companion object {
      /**
       * PublishedApi lets the public inline extraInfo and copy functions call this internal
       * factory, because inline bodies are copied into callers that may sit outside this module.
       */
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.ExtraInfo.Builder): Dsl = Dsl(builder)
    }

    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.ExtraInfo = _builder.build()

    /**
     * timestamp has no has method, so a cleared timestamp and one set to 0 read the same.
     */
    public var timestamp: kotlin.Long
      @JvmName("getTimestamp")
      get() = _builder.getTimestamp()
      @JvmName("setTimestamp")
      set(value) {
        _builder.setTimestamp(value)
      }
    public fun clearTimestamp() {
      _builder.clearTimestamp()
    }

    /**
     * When the field is unset, the getter returns a default value rather than null, so use
     * hasScreenState to tell an explicit value from an absent one; the same holds for the other
     * fields that have a has method.
     */
    public var screenState: alrenix.DataSync.ScreenState
      @JvmName("getScreenState")
      get() = _builder.getScreenState()
      @JvmName("setScreenState")
      set(value) {
        _builder.setScreenState(value)
      }
    public fun clearScreenState() {
      _builder.clearScreenState()
    }
    /**
     * @return Whether the screenState field is set.
     */
    public fun hasScreenState(): kotlin.Boolean {
      return _builder.hasScreenState()
    }

    public var idleMode: alrenix.DataSync.IdleMode
      @JvmName("getIdleMode")
      get() = _builder.getIdleMode()
      @JvmName("setIdleMode")
      set(value) {
        _builder.setIdleMode(value)
      }
    public fun clearIdleMode() {
      _builder.clearIdleMode()
    }
    /**
     * @return Whether the idleMode field is set.
     */
    public fun hasIdleMode(): kotlin.Boolean {
      return _builder.hasIdleMode()
    }

    public var previousBatchRTT: alrenix.DataSync.PreviousBatchRTT
      @JvmName("getPreviousBatchRTT")
      get() = _builder.getPreviousBatchRTT()
      @JvmName("setPreviousBatchRTT")
      set(value) {
        _builder.setPreviousBatchRTT(value)
      }
    public fun clearPreviousBatchRTT() {
      _builder.clearPreviousBatchRTT()
    }
    /**
     * @return Whether the previousBatchRTT field is set.
     */
    public fun hasPreviousBatchRTT(): kotlin.Boolean {
      return _builder.hasPreviousBatchRTT()
    }

    public var batteryChanged: alrenix.DataSync.BatteryChanged
      @JvmName("getBatteryChanged")
      get() = _builder.getBatteryChanged()
      @JvmName("setBatteryChanged")
      set(value) {
        _builder.setBatteryChanged(value)
      }
    public fun clearBatteryChanged() {
      _builder.clearBatteryChanged()
    }
    /**
     * @return Whether the batteryChanged field is set.
     */
    public fun hasBatteryChanged(): kotlin.Boolean {
      return _builder.hasBatteryChanged()
    }

    public var batteryLevel: alrenix.DataSync.BatteryLevel
      @JvmName("getBatteryLevel")
      get() = _builder.getBatteryLevel()
      @JvmName("setBatteryLevel")
      set(value) {
        _builder.setBatteryLevel(value)
      }
    public fun clearBatteryLevel() {
      _builder.clearBatteryLevel()
    }
    /**
     * @return Whether the batteryLevel field is set.
     */
    public fun hasBatteryLevel(): kotlin.Boolean {
      return _builder.hasBatteryLevel()
    }

    /**
     * Reports which member of the data oneof is set now. Setting one member replaces any other,
     * and clearData returns this to the not-set case.
     */
    public val dataCase: alrenix.DataSync.ExtraInfo.DataCase
      @JvmName("getDataCase")
      get() = _builder.getDataCase()

    public fun clearData() {
      _builder.clearData()
    }
  }
}
