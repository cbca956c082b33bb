/*
 * Builds an InertialData by applying a block to a new builder, or, for copy, to a builder copied
 * from an existing message.
 */
package alrenix

@kotlin.jvm.JvmName("-initializeinertialData")
public inline fun inertialData(block: alrenix.InertialDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.InertialData =
  alrenix.InertialDataKt.Dsl._create(alrenix.DataSync.InertialData.newBuilder()).apply { block() }._build()
public inline fun DataSync.InertialData.copy(block: alrenix.InertialDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.InertialData =
  alrenix.InertialDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
