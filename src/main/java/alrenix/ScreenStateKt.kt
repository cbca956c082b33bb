package alrenix

/**
 * Kotlin DSL for DataSync.ScreenState (whether the display is on), in the form protoc --kotlin_out
 * gives it. Every property reads and writes the wrapped builder directly.
 */
public object ScreenStateKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.ScreenState.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.ScreenState.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.ScreenState = _builder.build()

    public var displayOn: kotlin.Boolean
      @JvmName("getDisplayOn")
      get() = _builder.getDisplayOn()
      @JvmName("setDisplayOn")
      set(value) {
        _builder.setDisplayOn(value)
      }
    public fun clearDisplayOn() {
      _builder.clearDisplayOn()
    }
  }
}
