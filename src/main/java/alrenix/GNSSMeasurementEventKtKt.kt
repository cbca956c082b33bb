/*
 * Inline entry points that build or copy a GNSSMeasurementEvent through its Dsl, plus a nullable
 * accessor for clock.
 */
package alrenix

inline fun alrenix.DataSync.GNSSMeasurementEvent.copy(block: alrenix.GNSSMeasurementEventKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSMeasurementEvent =
  alrenix.GNSSMeasurementEventKt.Dsl._create(this.toBuilder()).apply { block() }._build()

@kotlin.jvm.JvmName("_initializegNSSMeasurementEvent")
inline fun gNSSMeasurementEvent(block: alrenix.GNSSMeasurementEventKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.GNSSMeasurementEvent =
  alrenix.GNSSMeasurementEventKt.Dsl._create(alrenix.DataSync.GNSSMeasurementEvent.newBuilder()).apply { block() }._build()
/**
 * Maps an unset clock to null instead of the default instance that getClock returns.
 */
val alrenix.DataSync.GNSSMeasurementEventOrBuilder.clockOrNull: alrenix.DataSync.GNSSClock?
  get() = if (hasClock()) getClock() else null
