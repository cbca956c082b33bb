/*
 * Top-level entry points that run a caller's block against a GNSSStatusData Dsl and return the
 * built immutable message.
 */
package alrenix

@kotlin.jvm.JvmName("-initializegNSSStatusData")
public inline fun gNSSStatusData(block: alrenix.GNSSStatusDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSStatusData =
  alrenix.GNSSStatusDataKt.Dsl._create(alrenix.DataSync.GNSSStatusData.newBuilder()).apply { block() }._build()
/**
 * Starts from a builder copied from this message, so the original message stays unchanged.
 */
public inline fun DataSync.GNSSStatusData.copy(block: alrenix.GNSSStatusDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSStatusData =
  alrenix.GNSSStatusDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
