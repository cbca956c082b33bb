/*
 * Builds a GNSSStatusPacket by running a block on a fresh Dsl, or copies an existing packet and
 * applies the block to the copy's builder.
 */
package alrenix

@kotlin.jvm.JvmName("-initializegNSSStatusPacket")
public inline fun gNSSStatusPacket(block: alrenix.GNSSStatusPacketKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSStatusPacket =
  alrenix.GNSSStatusPacketKt.Dsl._create(alrenix.DataSync.GNSSStatusPacket.newBuilder()).apply { block() }._build()
public inline fun DataSync.GNSSStatusPacket.copy(block: alrenix.GNSSStatusPacketKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSStatusPacket =
  alrenix.GNSSStatusPacketKt.Dsl._create(this.toBuilder()).apply { block() }._build()
