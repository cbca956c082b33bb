/*
 * Creates DataSync.DataPacket values through the DataPacketKt DSL, either from scratch or by
 * copying this packet and applying the block's changes.
 */
package alrenix

@kotlin.jvm.JvmName("-initializedataPacket")
public inline fun dataPacket(block: alrenix.DataPacketKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.DataPacket =
  alrenix.DataPacketKt.Dsl._create(alrenix.DataSync.DataPacket.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.DataPacket.copy(block: alrenix.DataPacketKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.DataPacket =
  alrenix.DataPacketKt.Dsl._create(this.toBuilder()).apply { block() }._build()
