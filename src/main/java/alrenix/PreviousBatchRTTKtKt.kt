package alrenix

/**
 * Builds a DataSync.PreviousBatchRTT from the settings that [block] makes.
 */
@kotlin.jvm.JvmName("-initializepreviousBatchRTT")
public inline fun previousBatchRTT(block: alrenix.PreviousBatchRTTKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.PreviousBatchRTT =
  alrenix.PreviousBatchRTTKt.Dsl._create(alrenix.DataSync.PreviousBatchRTT.newBuilder()).apply { block() }._build()
/**
 * Returns a copy of this message with the changes that [block] makes; this message stays as it is.
 */
public inline fun alrenix.DataSync.PreviousBatchRTT.copy(block: alrenix.PreviousBatchRTTKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.PreviousBatchRTT =
  alrenix.PreviousBatchRTTKt.Dsl._create(this.toBuilder()).apply { block() }._build()
