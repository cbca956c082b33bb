package alrenix

import com.google.protobuf.kotlin.ProtoDslMarker

/**
 * Namespace object for the DataSync.DataPacket DSL. It holds no state; all state lives in the
 * builder that each Dsl wraps.
 */
public object DataPacketKt {
  /**
   * This opt-in admits the protobuf Kotlin APIs used below that require
   * OnlyForUseByGeneratedProtoCode, such as DslList and DslProxy. Without it, every use of them in
   * this class is a compile error.
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  public class Dsl private constructor(
    private val _builder: alrenix.DataSync.DataPacket.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @PublishedApi
      internal fun _create(builder: alrenix.DataSync.DataPacket.Builder): alrenix.DataPacketKt.Dsl = Dsl(builder)
    }

    /**
     * Returns a message built from the builder's state at the moment of the call. The builder is
     * not reset, so later edits through this Dsl leave a returned message unchanged but do appear
     * in the next _build.
     */
    @kotlin.jvm.JvmSynthetic
    @PublishedApi
    internal fun _build(): alrenix.DataSync.DataPacket = _builder.build()

    /**
     * The Dsl keeps no copies of field values. Every read and write goes straight to _builder, so
     * two Dsl instances made from one builder see each other's changes.
     */
    public var sessionId: kotlin.String
      @JvmName("getSessionId")
      get() = _builder.getSessionId()
      @JvmName("setSessionId")
      set(value) {
        // The parameter is a non-null String, so Kotlin rejects null at the call boundary before
        // the builder sees it.
        _builder.setSessionId(value)
      }
    /**
     * This DSL offers no presence check for sessionId. After clearSessionId, a reader cannot tell
     * the field apart from one holding its default value, unlike locationId.
     */
    public fun clearSessionId() {
      _builder.clearSessionId()
    }

    /**
     * Unlike sessionId, locationId tracks presence; see hasLocationId.
     */
    public var locationId: kotlin.String
      @JvmName("getLocationId")
      get() = _builder.getLocationId()
      @JvmName("setLocationId")
      set(value) {
        _builder.setLocationId(value)
      }
    /**
     * Resets both the value and the presence flag, so hasLocationId returns false afterwards.
     */
    public fun clearLocationId() {
      _builder.clearLocationId()
    }
    /**
     * @return Whether the locationId field is set.
     */
    public fun hasLocationId(): kotlin.Boolean {
      // Stays true after setLocationId even when the value written equals the field default. Only
      // clearLocationId turns it back to false.
      return _builder.hasLocationId()
    }

     /**
      * Each read wraps the builder's current gps list in a new DslList, which has no mutators of
      * its own. The add, addAll, set, plusAssign and clear extensions below make gps.add(x) and
      * gps += x compile. They apply only to a DslList whose second type argument is GpsProxy.
      */
     public val gps: com.google.protobuf.kotlin.DslList<alrenix.DataSync.GpsData, GpsProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getGpsList()
      )
    /**
     * @param value The gps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addGps")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GpsData, GpsProxy>.add(value: alrenix.DataSync.GpsData) {
      // The receiver list is never read. The value is appended directly to _builder, so add on a
      // DslList fetched earlier still targets the live builder.
      _builder.addGps(value)
    }
    /**
     * @param value The gps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignGps")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GpsData, GpsProxy>.plusAssign(value: alrenix.DataSync.GpsData) {
      // A one-line inline delegate, so gps += x adds no extra call. NOTHING_TO_INLINE silences the
      // warning that inlining a function without lambda parameters gains little.
      add(value)
    }
    /**
     * @param values The gps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllGps")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GpsData, GpsProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.GpsData>) {
      // Appends the elements in iteration order after the existing ones. An empty iterable leaves
      // the list unchanged.
      _builder.addAllGps(values)
    }
    /**
     * @param values The gps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllGps")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GpsData, GpsProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.GpsData>) {
      // This overload takes an Iterable, so gps += listOf(a, b) appends both elements instead of
      // failing to type-check against the single-element form.
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The gps to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setGps")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GpsData, GpsProxy>.set(index: kotlin.Int, value: alrenix.DataSync.GpsData) {
      // Replaces an existing element; it never appends. The index must lie in 0 until gps.size:
      // with three entries, 0, 1 and 2 are valid and 3 is not. Use add to grow the list.
      _builder.setGps(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearGps")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GpsData, GpsProxy>.clear() {
      // Empties only the gps list. sessionId, locationId and every other list keep their contents.
      _builder.clearGps()
    }

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class GpsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
     /**
      * accelerometer, gyroscope, magnetometer and gamevector all hold InertialData, so only the
      * proxy type argument tells their DslList types apart. Without AccelerometerProxy,
      * accelerometer += sample would match four plusAssign extensions with the same element type
      * and fail to resolve.
      */
     public val accelerometer: com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, AccelerometerProxy>
      /**
       * Hidden from Java like the gps getter. Every read rewraps the builder's current
       * accelerometer list.
       */
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getAccelerometerList()
      )
    /**
     * @param value The accelerometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAccelerometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, AccelerometerProxy>.add(value: alrenix.DataSync.InertialData) {
      /**
       * The sample goes to the accelerometer list of _builder. The receiver's proxy type, not its
       * element type, is what picked this overload over the gyroscope, magnetometer and gamevector
       * ones.
       */
      _builder.addAccelerometer(value)
    }
    /**
     * @param value The accelerometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAccelerometer")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, AccelerometerProxy>.plusAssign(value: alrenix.DataSync.InertialData) {
      // accelerometer is a val, so Kotlin resolves accelerometer += x only to plusAssign and never
      // to a reassignment. This keeps the operator unambiguous and lets it mutate the builder in
      // place.
      add(value)
    }
    /**
     * @param values The accelerometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllAccelerometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, AccelerometerProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      // Appends in iteration order. The proxy type keeps this overload from landing in another
      // InertialData list.
      _builder.addAllAccelerometer(values)
    }
    /**
     * @param values The accelerometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllAccelerometer")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, AccelerometerProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The accelerometer to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setAccelerometer")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, AccelerometerProxy>.set(index: kotlin.Int, value: alrenix.DataSync.InertialData) {
      // The index must name an existing accelerometer entry, in 0 until accelerometer.size. The
      // other three InertialData lists are not affected.
      _builder.setAccelerometer(index, value)
    }
    /**
     * Among the four InertialData lists, the receiver types of clear differ only in the proxy
     * argument. That is what stops accelerometer.clear() from emptying another sensor's list or
     * failing as ambiguous.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearAccelerometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, AccelerometerProxy>.clear() {
      _builder.clearAccelerometer()
    }

     /**
      * Shares the InertialData element type with accelerometer, magnetometer and gamevector.
      * GyroscopeProxy routes gyroscope.add to addGyroscope rather than to another sensor's list.
      */
     public val gyroscope: com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GyroscopeProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getGyroscopeList()
      )
    /**
     * @param value The gyroscope to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addGyroscope")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GyroscopeProxy>.add(value: alrenix.DataSync.InertialData) {
      // Appends to the gyroscope list only, whatever DslList instance the call was made on.
      _builder.addGyroscope(value)
    }
    /**
     * @param value The gyroscope to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignGyroscope")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GyroscopeProxy>.plusAssign(value: alrenix.DataSync.InertialData) {
      add(value)
    }
    /**
     * @param values The gyroscope to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllGyroscope")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GyroscopeProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      _builder.addAllGyroscope(values)
    }
    /**
     * @param values The gyroscope to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllGyroscope")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GyroscopeProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The gyroscope to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setGyroscope")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GyroscopeProxy>.set(index: kotlin.Int, value: alrenix.DataSync.InertialData) {
      _builder.setGyroscope(index, value)
    }
    /**
     * Empties the gyroscope list alone. The other InertialData lists keep their entries.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearGyroscope")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GyroscopeProxy>.clear() {
      _builder.clearGyroscope()
    }


     /**
      * The third InertialData list. MagnetometerProxy distinguishes its extensions from those of
      * accelerometer, gyroscope and gamevector.
      */
     public val magnetometer: com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, MagnetometerProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getMagnetometerList()
      )
    /**
     * @param value The magnetometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addMagnetometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, MagnetometerProxy>.add(value: alrenix.DataSync.InertialData) {
      _builder.addMagnetometer(value)
    }
    /**
     * @param value The magnetometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignMagnetometer")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, MagnetometerProxy>.plusAssign(value: alrenix.DataSync.InertialData) {
      add(value)
    }
    /**
     * @param values The magnetometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllMagnetometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, MagnetometerProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      _builder.addAllMagnetometer(values)
    }
    /**
     * @param values The magnetometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllMagnetometer")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, MagnetometerProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The magnetometer to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setMagnetometer")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, MagnetometerProxy>.set(index: kotlin.Int, value: alrenix.DataSync.InertialData) {
      // The index must lie in 0 until magnetometer.size; set replaces and never appends.
      _builder.setMagnetometer(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearMagnetometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, MagnetometerProxy>.clear() {
      _builder.clearMagnetometer()
    }


     /**
      * The fourth InertialData list. GamevectorProxy keeps gamevector += sample from resolving to
      * any other sensor list.
      */
     public val gamevector: com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GamevectorProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getGamevectorList()
      )
    /**
     * @param value The gamevector to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addGamevector")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GamevectorProxy>.add(value: alrenix.DataSync.InertialData) {
      _builder.addGamevector(value)
    }
    /**
     * @param value The gamevector to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignGamevector")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GamevectorProxy>.plusAssign(value: alrenix.DataSync.InertialData) {
      add(value)
    }
    /**
     * @param values The gamevector to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllGamevector")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GamevectorProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      _builder.addAllGamevector(values)
    }
    /**
     * @param values The gamevector to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllGamevector")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GamevectorProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.InertialData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The gamevector to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setGamevector")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GamevectorProxy>.set(index: kotlin.Int, value: alrenix.DataSync.InertialData) {
      _builder.setGamevector(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearGamevector")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.InertialData, GamevectorProxy>.clear() {
      // Empties the gamevector list alone.
      _builder.clearGamevector()
    }


     /**
      * Holds WiFiAPData. Its add, set and clear extensions follow the same rules as gps: writes go
      * straight to the builder, and set needs an index below wifi.size.
      */
     public val wifi: com.google.protobuf.kotlin.DslList<alrenix.DataSync.WiFiAPData, WifiProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getWifiList()
      )
    /**
     * @param value The wifi to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addWifi")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.WiFiAPData, WifiProxy>.add(value: alrenix.DataSync.WiFiAPData) {
      _builder.addWifi(value)
    }
    /**
     * @param value The wifi to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignWifi")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.WiFiAPData, WifiProxy>.plusAssign(value: alrenix.DataSync.WiFiAPData) {
      add(value)
    }
    /**
     * @param values The wifi to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllWifi")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.WiFiAPData, WifiProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.WiFiAPData>) {
      // Appends the access-point entries in iteration order after any already present.
      _builder.addAllWifi(values)
    }
    /**
     * @param values The wifi to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllWifi")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.WiFiAPData, WifiProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.WiFiAPData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The wifi to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setWifi")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.WiFiAPData, WifiProxy>.set(index: kotlin.Int, value: alrenix.DataSync.WiFiAPData) {
      _builder.setWifi(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearWifi")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.WiFiAPData, WifiProxy>.clear() {
      _builder.clearWifi()
    }


     /**
      * Holds BarometerData. Each read rewraps the builder's current barometer list.
      */
     public val barometer: com.google.protobuf.kotlin.DslList<alrenix.DataSync.BarometerData, BarometerProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getBarometerList()
      )
    /**
     * @param value The barometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addBarometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BarometerData, BarometerProxy>.add(value: alrenix.DataSync.BarometerData) {
      _builder.addBarometer(value)
    }
    /**
     * @param value The barometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignBarometer")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BarometerData, BarometerProxy>.plusAssign(value: alrenix.DataSync.BarometerData) {
      add(value)
    }
    /**
     * @param values The barometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllBarometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BarometerData, BarometerProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.BarometerData>) {
      _builder.addAllBarometer(values)
    }
    /**
     * @param values The barometer to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllBarometer")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BarometerData, BarometerProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.BarometerData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The barometer to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setBarometer")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BarometerData, BarometerProxy>.set(index: kotlin.Int, value: alrenix.DataSync.BarometerData) {
      // Replaces the barometer entry at index, which must lie in 0 until barometer.size.
      _builder.setBarometer(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearBarometer")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BarometerData, BarometerProxy>.clear() {
      _builder.clearBarometer()
    }


     /**
      * Holds BTData. Mutate it through the extensions below; the DslList itself is read-only.
      */
     public val bluetooth: com.google.protobuf.kotlin.DslList<alrenix.DataSync.BTData, BluetoothProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getBluetoothList()
      )
    /**
     * @param value The bluetooth to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addBluetooth")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BTData, BluetoothProxy>.add(value: alrenix.DataSync.BTData) {
      _builder.addBluetooth(value)
    }
    /**
     * @param value The bluetooth to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignBluetooth")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BTData, BluetoothProxy>.plusAssign(value: alrenix.DataSync.BTData) {
      add(value)
    }
    /**
     * @param values The bluetooth to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllBluetooth")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BTData, BluetoothProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.BTData>) {
      // Appends in iteration order after the existing bluetooth entries.
      _builder.addAllBluetooth(values)
    }
    /**
     * @param values The bluetooth to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllBluetooth")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BTData, BluetoothProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.BTData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The bluetooth to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setBluetooth")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BTData, BluetoothProxy>.set(index: kotlin.Int, value: alrenix.DataSync.BTData) {
      _builder.setBluetooth(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearBluetooth")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.BTData, BluetoothProxy>.clear() {
      _builder.clearBluetooth()
    }


     /**
      * Holds PoR entries. Appends, replacements and clears act only on this list.
      */
     public val por: com.google.protobuf.kotlin.DslList<alrenix.DataSync.PoR, PorProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getPorList()
      )
    /**
     * @param value The por to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addPor")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.PoR, PorProxy>.add(value: alrenix.DataSync.PoR) {
      _builder.addPor(value)
    }
    /**
     * @param value The por to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignPor")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.PoR, PorProxy>.plusAssign(value: alrenix.DataSync.PoR) {
      add(value)
    }
    /**
     * @param values The por to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllPor")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.PoR, PorProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.PoR>) {
      _builder.addAllPor(values)
    }
    /**
     * @param values The por to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllPor")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.PoR, PorProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.PoR>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The por to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setPor")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.PoR, PorProxy>.set(index: kotlin.Int, value: alrenix.DataSync.PoR) {
      _builder.setPor(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearPor")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.PoR, PorProxy>.clear() {
      _builder.clearPor()
    }


     /**
      * Holds NearbyDevice entries. The same index rule as gps applies to set.
      */
     public val nearby: com.google.protobuf.kotlin.DslList<alrenix.DataSync.NearbyDevice, NearbyProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getNearbyList()
      )
    /**
     * @param value The nearby to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addNearby")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.NearbyDevice, NearbyProxy>.add(value: alrenix.DataSync.NearbyDevice) {
      _builder.addNearby(value)
    }
    /**
     * @param value The nearby to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignNearby")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.NearbyDevice, NearbyProxy>.plusAssign(value: alrenix.DataSync.NearbyDevice) {
      add(value)
    }
    /**
     * @param values The nearby to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllNearby")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.NearbyDevice, NearbyProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.NearbyDevice>) {
      _builder.addAllNearby(values)
    }
    /**
     * @param values The nearby to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllNearby")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.NearbyDevice, NearbyProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.NearbyDevice>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The nearby to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setNearby")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.NearbyDevice, NearbyProxy>.set(index: kotlin.Int, value: alrenix.DataSync.NearbyDevice) {
      _builder.setNearby(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearNearby")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.NearbyDevice, NearbyProxy>.clear() {
      _builder.clearNearby()
    }


     /**
      * Holds ActivityData. Each read rewraps the current activity list of _builder.
      */
     public val activity: com.google.protobuf.kotlin.DslList<alrenix.DataSync.ActivityData, ActivityProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getActivityList()
      )
    /**
     * @param value The activity to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addActivity")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ActivityData, ActivityProxy>.add(value: alrenix.DataSync.ActivityData) {
      _builder.addActivity(value)
    }
    /**
     * @param value The activity to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignActivity")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ActivityData, ActivityProxy>.plusAssign(value: alrenix.DataSync.ActivityData) {
      add(value)
    }
    /**
     * @param values The activity to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllActivity")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ActivityData, ActivityProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.ActivityData>) {
      // Appends the activity entries in iteration order. An empty iterable changes nothing.
      _builder.addAllActivity(values)
    }
    /**
     * @param values The activity to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllActivity")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ActivityData, ActivityProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.ActivityData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The activity to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setActivity")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ActivityData, ActivityProxy>.set(index: kotlin.Int, value: alrenix.DataSync.ActivityData) {
      _builder.setActivity(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearActivity")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ActivityData, ActivityProxy>.clear() {
      _builder.clearActivity()
    }


     /**
      * Holds StepData. StepsProxy is part of the receiver type of every steps extension below.
      */
     public val steps: com.google.protobuf.kotlin.DslList<alrenix.DataSync.StepData, StepsProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getStepsList()
      )
    /**
     * @param value The steps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addSteps")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.StepData, StepsProxy>.add(value: alrenix.DataSync.StepData) {
      _builder.addSteps(value)
    }
    /**
     * @param value The steps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignSteps")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.StepData, StepsProxy>.plusAssign(value: alrenix.DataSync.StepData) {
      add(value)
    }
    /**
     * @param values The steps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllSteps")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.StepData, StepsProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.StepData>) {
      _builder.addAllSteps(values)
    }
    /**
     * @param values The steps to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllSteps")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.StepData, StepsProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.StepData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The steps to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setSteps")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.StepData, StepsProxy>.set(index: kotlin.Int, value: alrenix.DataSync.StepData) {
      // The index must lie in 0 until steps.size; set replaces and never appends.
      _builder.setSteps(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearSteps")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.StepData, StepsProxy>.clear() {
      _builder.clearSteps()
    }


     /**
      * Holds ARCoreData. Writes go straight to _builder, like every other list here.
      */
     public val arcore: com.google.protobuf.kotlin.DslList<alrenix.DataSync.ARCoreData, ArcoreProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getArcoreList()
      )
    /**
     * @param value The arcore to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addArcore")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ARCoreData, ArcoreProxy>.add(value: alrenix.DataSync.ARCoreData) {
      _builder.addArcore(value)
    }
    /**
     * @param value The arcore to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignArcore")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ARCoreData, ArcoreProxy>.plusAssign(value: alrenix.DataSync.ARCoreData) {
      add(value)
    }
    /**
     * @param values The arcore to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllArcore")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ARCoreData, ArcoreProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.ARCoreData>) {
      _builder.addAllArcore(values)
    }
    /**
     * @param values The arcore to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllArcore")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ARCoreData, ArcoreProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.ARCoreData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The arcore to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setArcore")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ARCoreData, ArcoreProxy>.set(index: kotlin.Int, value: alrenix.DataSync.ARCoreData) {
      _builder.setArcore(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearArcore")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ARCoreData, ArcoreProxy>.clear() {
      _builder.clearArcore()
    }


     /**
      * The locationData list is separate from the locationId string field. Clearing one leaves the
      * other unchanged.
      */
     public val locationData: com.google.protobuf.kotlin.DslList<alrenix.DataSync.LocationData, LocationDataProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getLocationDataList()
      )
    /**
     * @param value The locationData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addLocationData")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.LocationData, LocationDataProxy>.add(value: alrenix.DataSync.LocationData) {
      _builder.addLocationData(value)
    }
    /**
     * @param value The locationData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignLocationData")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.LocationData, LocationDataProxy>.plusAssign(value: alrenix.DataSync.LocationData) {
      add(value)
    }
    /**
     * @param values The locationData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllLocationData")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.LocationData, LocationDataProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.LocationData>) {
      _builder.addAllLocationData(values)
    }
    /**
     * @param values The locationData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllLocationData")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.LocationData, LocationDataProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.LocationData>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The locationData to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setLocationData")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.LocationData, LocationDataProxy>.set(index: kotlin.Int, value: alrenix.DataSync.LocationData) {
      _builder.setLocationData(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearLocationData")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.LocationData, LocationDataProxy>.clear() {
      // Empties locationData only. locationId and its presence flag are unaffected.
      _builder.clearLocationData()
    }


     /**
      * Holds ExtraInfo entries. Mutate them through the extensions below, as with the other lists.
      */
     public val extraData: com.google.protobuf.kotlin.DslList<alrenix.DataSync.ExtraInfo, ExtraDataProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getExtraDataList()
      )
    /**
     * @param value The extraData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addExtraData")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ExtraInfo, ExtraDataProxy>.add(value: alrenix.DataSync.ExtraInfo) {
      _builder.addExtraData(value)
    }
    /**
     * @param value The extraData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignExtraData")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ExtraInfo, ExtraDataProxy>.plusAssign(value: alrenix.DataSync.ExtraInfo) {
      add(value)
    }
    /**
     * @param values The extraData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllExtraData")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ExtraInfo, ExtraDataProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.ExtraInfo>) {
      _builder.addAllExtraData(values)
    }
    /**
     * @param values The extraData to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllExtraData")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ExtraInfo, ExtraDataProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.ExtraInfo>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The extraData to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setExtraData")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ExtraInfo, ExtraDataProxy>.set(index: kotlin.Int, value: alrenix.DataSync.ExtraInfo) {
      _builder.setExtraData(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearExtraData")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.ExtraInfo, ExtraDataProxy>.clear() {
      _builder.clearExtraData()
    }


     /**
      * Holds GNSSMeasurementEvent entries. Appends keep iteration order after the existing events.
      */
     public val gnssMeasurement: com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementEvent, GnssMeasurementProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getGnssMeasurementList()
      )
    /**
     * @param value The gnssMeasurement to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addGnssMeasurement")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementEvent, GnssMeasurementProxy>.add(value: alrenix.DataSync.GNSSMeasurementEvent) {
      _builder.addGnssMeasurement(value)
    }
    /**
     * @param value The gnssMeasurement to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignGnssMeasurement")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementEvent, GnssMeasurementProxy>.plusAssign(value: alrenix.DataSync.GNSSMeasurementEvent) {
      add(value)
    }
    /**
     * @param values The gnssMeasurement to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllGnssMeasurement")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementEvent, GnssMeasurementProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSMeasurementEvent>) {
      _builder.addAllGnssMeasurement(values)
    }
    /**
     * @param values The gnssMeasurement to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllGnssMeasurement")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementEvent, GnssMeasurementProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSMeasurementEvent>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The gnssMeasurement to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setGnssMeasurement")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementEvent, GnssMeasurementProxy>.set(index: kotlin.Int, value: alrenix.DataSync.GNSSMeasurementEvent) {
      _builder.setGnssMeasurement(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearGnssMeasurement")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSMeasurementEvent, GnssMeasurementProxy>.clear() {
      // Empties the gnssMeasurement list only. gnssStatus keeps its entries.
      _builder.clearGnssMeasurement()
    }


     /**
      * Holds GNSSStatusPacket entries, separate from gnssMeasurement. Each read rewraps the
      * builder's current gnssStatus list.
      */
     public val gnssStatus: com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusPacket, GnssStatusProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getGnssStatusList()
      )
    /**
     * @param value The gnssStatus to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addGnssStatus")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusPacket, GnssStatusProxy>.add(value: alrenix.DataSync.GNSSStatusPacket) {
      _builder.addGnssStatus(value)
    }
    /**
     * @param value The gnssStatus to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignGnssStatus")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusPacket, GnssStatusProxy>.plusAssign(value: alrenix.DataSync.GNSSStatusPacket) {
      add(value)
    }
    /**
     * @param values The gnssStatus to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllGnssStatus")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusPacket, GnssStatusProxy>.addAll(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSStatusPacket>) {
      _builder.addAllGnssStatus(values)
    }
    /**
     * @param values The gnssStatus to add.
     */
    @kotlin.jvm.JvmSynthetic
    @Suppress("NOTHING_TO_INLINE")
    @kotlin.jvm.JvmName("plusAssignAllGnssStatus")
    public inline operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusPacket, GnssStatusProxy>.plusAssign(values: kotlin.collections.Iterable<alrenix.DataSync.GNSSStatusPacket>) {
      addAll(values)
    }
    /**
     * @param index The index to set the value at.
     * @param value The gnssStatus to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setGnssStatus")
    public operator fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusPacket, GnssStatusProxy>.set(index: kotlin.Int, value: alrenix.DataSync.GNSSStatusPacket) {
      // The index must lie in 0 until gnssStatus.size; set replaces and never appends.
      _builder.setGnssStatus(index, value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearGnssStatus")
    public fun com.google.protobuf.kotlin.DslList<alrenix.DataSync.GNSSStatusPacket, GnssStatusProxy>.clear() {
      _builder.clearGnssStatus()
    }

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class AccelerometerProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class GyroscopeProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class MagnetometerProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class GamevectorProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class WifiProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class BarometerProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class BluetoothProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class PorProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class NearbyProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class ActivityProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class StepsProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class ArcoreProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class LocationDataProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class ExtraDataProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class GnssMeasurementProxy private constructor() : com.google.protobuf.kotlin.DslProxy()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @ProtoDslMarker
    public class GnssStatusProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
  }
}
