/*
 * batteryChanged runs the block on a new empty builder, and copy runs it on a builder preloaded
 * from the receiver; the receiver message itself is left unchanged.
 */
package alrenix

@kotlin.jvm.JvmName("-initializebatteryChanged")
public inline fun batteryChanged(block: alrenix.BatteryChangedKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BatteryChanged =
  alrenix.BatteryChangedKt.Dsl._create(alrenix.DataSync.BatteryChanged.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.BatteryChanged.copy(block: alrenix.BatteryChangedKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BatteryChanged =
  alrenix.BatteryChangedKt.Dsl._create(this.toBuilder()).apply { block() }._build()
