/*
 * Offers a builder-style Kotlin scope for composing DataSync.ARCoreData messages. Dsl wraps an
 * ARCoreData.Builder that only the companion's _create can supply, and every property getter and
 * setter forwards straight to that builder. _build turns the accumulated state into an immutable
 * message. Callers reach it through the aRCoreData and copy functions, which create the Dsl, run
 * the caller's block on it and then call _build, so all writes must happen inside that block.
 */
package alrenix

public object ARCoreDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.ARCoreData.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.ARCoreData.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.ARCoreData = _builder.build()

    public var timestamp: kotlin.Long
      @JvmName("getTimestamp")
      get() = _builder.getTimestamp()
      @JvmName("setTimestamp")
      set(value) {
        _builder.setTimestamp(value)
      }
    /**
     * Returns the field to the protobuf default, 0 for this Long, which is the same as never
     * setting it; each clearX below does the same for its float field, resetting it to 0.0f.
     */
    public fun clearTimestamp() {
      _builder.clearTimestamp()
    }

    public var tx: kotlin.Float
      @JvmName("getTx")
      get() = _builder.getTx()
      @JvmName("setTx")
      set(value) {
        _builder.setTx(value)
      }
    public fun clearTx() {
      _builder.clearTx()
    }

    public var ty: kotlin.Float
      @JvmName("getTy")
      get() = _builder.getTy()
      @JvmName("setTy")
      set(value) {
        _builder.setTy(value)
      }
    public fun clearTy() {
      _builder.clearTy()
    }

    public var tz: kotlin.Float
      @JvmName("getTz")
      get() = _builder.getTz()
      @JvmName("setTz")
      set(value) {
        _builder.setTz(value)
      }
    public fun clearTz() {
      _builder.clearTz()
    }

    public var qx: kotlin.Float
      @JvmName("getQx")
      get() = _builder.getQx()
      @JvmName("setQx")
      set(value) {
        _builder.setQx(value)
      }
    public fun clearQx() {
      _builder.clearQx()
    }

    public var qy: kotlin.Float
      @JvmName("getQy")
      get() = _builder.getQy()
      @JvmName("setQy")
      set(value) {
        _builder.setQy(value)
      }
    public fun clearQy() {
      _builder.clearQy()
    }

    public var qz: kotlin.Float
      @JvmName("getQz")
      get() = _builder.getQz()
      @JvmName("setQz")
      set(value) {
        _builder.setQz(value)
      }
    public fun clearQz() {
      _builder.clearQz()
    }

    public var qw: kotlin.Float
      @JvmName("getQw")
      get() = _builder.getQw()
      @JvmName("setQw")
      set(value) {
        _builder.setQw(value)
      }
    public fun clearQw() {
      _builder.clearQw()
    }
  }
}
