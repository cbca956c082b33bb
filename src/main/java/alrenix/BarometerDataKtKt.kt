/*
 * barometerData starts from an empty builder, while copy starts from this message's toBuilder, so
 * fields the block leaves alone keep their old values.
 */
package alrenix

@kotlin.jvm.JvmName("-initializebarometerData")
public inline fun barometerData(block: alrenix.BarometerDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BarometerData =
  alrenix.BarometerDataKt.Dsl._create(alrenix.DataSync.BarometerData.newBuilder()).apply { block() }._build()
public inline fun alrenix.DataSync.BarometerData.copy(block: alrenix.BarometerDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.BarometerData =
  alrenix.BarometerDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
