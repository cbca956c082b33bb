/*
 * stepData { timestamp = t } yields a StepData holding t. copy does the same but starts from an
 * existing message's builder instead of an empty one.
 */
@file:JvmName("StepDataKtKt")
package alrenix

@kotlin.jvm.JvmName("-initializestepData")
inline fun stepData(block: alrenix.StepDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.StepData =
  alrenix.StepDataKt.Dsl._create(alrenix.DataSync.StepData.newBuilder()).apply { block() }._build()

inline fun DataSync.StepData.copy(block: alrenix.StepDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.StepData =
  alrenix.StepDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
