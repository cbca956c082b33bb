/*
 * Builds a DataSync.BTData from a DSL block on an empty builder, or copies an existing one by
 * applying the block to its toBuilder result.
 */
package alrenix

@kotlin.jvm.JvmName("-initializebTData")
public inline fun bTData(block: alrenix.BTDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BTData =
  alrenix.BTDataKt.Dsl._create(alrenix.DataSync.BTData.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.BTData.copy(block: alrenix.BTDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BTData =
  alrenix.BTDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
