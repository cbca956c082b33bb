/*
 * ack builds a new Ack from an empty builder; copy starts from this message's values, so fields
 * the block leaves alone keep them.
 */
package alrenix

@kotlin.jvm.JvmName("_initializeack")
@kotlin.jvm.JvmSynthetic
public inline fun ack(block: alrenix.AckKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.Ack =
  alrenix.AckKt.Dsl._create(alrenix.DataSync.Ack.newBuilder()).apply { block() }._build()
@kotlin.jvm.JvmSynthetic
public inline fun alrenix.DataSync.Ack.copy(block: alrenix.AckKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.Ack =
  alrenix.AckKt.Dsl._create(this.toBuilder()).apply { block() }._build()
