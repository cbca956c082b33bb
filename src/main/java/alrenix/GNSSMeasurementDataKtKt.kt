/*
 * Runs a Dsl block against a protobuf builder and returns the built GNSSMeasurementData.
 */
package alrenix

/**
 * Seeds the builder with this message's fields, so any field the block leaves alone keeps its
 * value.
 */
inline fun alrenix.DataSync.GNSSMeasurementData.copy(block: alrenix.GNSSMeasurementDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSMeasurementData =
  alrenix.GNSSMeasurementDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()

@kotlin.jvm.JvmName("_initializegNSSMeasurementData")
inline fun gNSSMeasurementData(block: alrenix.GNSSMeasurementDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSMeasurementData =
  alrenix.GNSSMeasurementDataKt.Dsl._create(alrenix.DataSync.GNSSMeasurementData.newBuilder()).apply { block() }._build()
