/*
 * Inline entry points that build a GpsData from a block, either on a new builder or on a builder
 * copied from an existing message.
 */
package alrenix

@kotlin.jvm.JvmName("-initializegpsData")
public inline fun gpsData(block: alrenix.GpsDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GpsData =
  alrenix.GpsDataKt.Dsl._create(alrenix.DataSync.GpsData.newBuilder()).apply { block() }._build()
public inline fun DataSync.GpsData.copy(block: alrenix.GpsDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GpsData =
  alrenix.GpsDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
