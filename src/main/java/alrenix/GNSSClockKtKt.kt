/*
 * gNSSClock builds a new GNSSClock from an empty builder, while copy starts from the receiver's
 * values; in both, the caller's block runs before _build.
 */
package alrenix

@kotlin.jvm.JvmName("_initializegNSSClock")
public inline fun gNSSClock(block: alrenix.GNSSClockKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSClock =
  alrenix.GNSSClockKt.Dsl._create(alrenix.DataSync.GNSSClock.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.GNSSClock.copy(block: alrenix.GNSSClockKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSClock =
  alrenix.GNSSClockKt.Dsl._create(this.toBuilder()).apply { block() }._build()
