/*
 * batteryLevel builds a fresh BatteryLevel from the block, while copy edits a builder seeded from
 * the receiver and returns a new message, leaving the original intact.
 */
package alrenix

@kotlin.jvm.JvmName("-initializebatteryLevel")
public inline fun batteryLevel(block: alrenix.BatteryLevelKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BatteryLevel =
  alrenix.BatteryLevelKt.Dsl._create(alrenix.DataSync.BatteryLevel.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.BatteryLevel.copy(block: alrenix.BatteryLevelKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BatteryLevel =
  alrenix.BatteryLevelKt.Dsl._create(this.toBuilder()).apply { block() }._build()
