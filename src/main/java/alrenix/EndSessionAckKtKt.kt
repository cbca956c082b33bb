/*
 * endSessionAck builds a fresh EndSessionAck from the block, while copy applies the block to a
 * builder made by toBuilder, so fields the block leaves unset keep the receiver's values.
 */
package alrenix

@kotlin.jvm.JvmName("-initializeendSessionAck")
public inline fun endSessionAck(block: alrenix.EndSessionAckKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.EndSessionAck =
  alrenix.EndSessionAckKt.Dsl._create(alrenix.DataSync.EndSessionAck.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.EndSessionAck.copy(block: alrenix.EndSessionAckKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.EndSessionAck =
  alrenix.EndSessionAckKt.Dsl._create(this.toBuilder()).apply { block() }._build()
