/*
 * Builder DSL for the single-Boolean IdleMode message. Dsl wraps one IdleMode.Builder, and value
 * and clearValue read or write it directly.
 */
package alrenix

public object IdleModeKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.IdleMode.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.IdleMode.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.IdleMode = _builder.build()

    /**
     * Inside the setter, value is the parameter and shadows this property, so the assignment
     * stores the new Boolean in the builder's field.
     */
    public var value: kotlin.Boolean
      @JvmName("getValue")
      get() = _builder.value
      @JvmName("setValue")
      set(value) {
        _builder.value = value
      }
    public fun clearValue() {
      _builder.clearValue()
    }

  }
}
