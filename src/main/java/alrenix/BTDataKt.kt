/*
 * Kotlin builder scope for DataSync.BTData messages: a timestamp, name, address, rssi and an enum
 * type. Each accessor forwards to one wrapped BTData.Builder created by _create, and _build
 * produces the message once the caller's block has run. Only name offers hasName, so it alone can
 * tell an empty value from an unset one.
 */
package alrenix

public object BTDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.BTData.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: alrenix.DataSync.BTData.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): alrenix.DataSync.BTData = _builder.build()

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
     * <pre>
     * Device name
     * </pre>
     */
    public var name: kotlin.String
      @JvmName("getName")
      get() = _builder.getName()
      @JvmName("setName")
      set(value) {
        // Kotlin's non-null String type keeps null from reaching the builder setter.
        _builder.setName(value)
      }
    /**
     * <pre>
     * Device name
     * </pre>
     */
    public fun clearName() {
      _builder.clearName()
    }
    /**
     * <pre>
     * Device name
     * </pre>
     *
     * @return Whether the name field is set.
     */
    public fun hasName(): kotlin.Boolean {
      // True once name was set, even to an empty string, and false again after clearName.
      return _builder.hasName()
    }

    /**
     * <pre>
     * Device address
     * </pre>
     */
    public var address: kotlin.String
      @JvmName("getAddress")
      get() = _builder.getAddress()
      @JvmName("setAddress")
      set(value) {
        // Without a hasAddress check, an empty address cannot be told apart from one never set.
        _builder.setAddress(value)
      }
    /**
     * <pre>
     * Device address
     * </pre>
     */
    public fun clearAddress() {
      _builder.clearAddress()
    }

    /**
     * <pre>
     * Device signal strength
     * </pre>
     */
    public var rssi: kotlin.Int
      @JvmName("getRssi")
      get() = _builder.getRssi()
      @JvmName("setRssi")
      set(value) {
        _builder.setRssi(value)
      }
    /**
     * <pre>
     * Device signal strength
     * </pre>
     */
    public fun clearRssi() {
      _builder.clearRssi()
    }

    public var type: alrenix.DataSync.BTType
      @JvmName("getType")
      get() = _builder.getType()
      @JvmName("setType")
      set(value) {
        _builder.setType(value)
      }
    public var typeValue: kotlin.Int
      @JvmName("getTypeValue")
      get() = _builder.getTypeValue()
      @JvmName("setTypeValue")
      set(value) {
        // Writes the raw enum number, so type and typeValue read the same field; clearType resets
        // both to number 0.
        _builder.setTypeValue(value)
      }
    public fun clearType() {
      _builder.clearType()
    }
  }
}
