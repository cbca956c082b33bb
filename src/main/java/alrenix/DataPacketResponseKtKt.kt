/*
 * dataPacketResponse and copy run the block on a DSL over a builder, either new or seeded from
 * this response, and return what it builds.
 */
package alrenix

@kotlin.jvm.JvmName("-initializedataPacketResponse")
public inline fun dataPacketResponse(block: alrenix.DataPacketResponseKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.DataPacketResponse =
  alrenix.DataPacketResponseKt.Dsl._create(alrenix.DataSync.DataPacketResponse.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.DataPacketResponse.copy(block: alrenix.DataPacketResponseKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.DataPacketResponse =
  alrenix.DataPacketResponseKt.Dsl._create(this.toBuilder()).apply { block() }._build()
