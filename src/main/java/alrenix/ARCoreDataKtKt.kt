/*
 * Entry points for the ARCoreData DSL: aRCoreData fills a fresh builder, while copy starts from an
 * existing message's fields and returns a changed copy, leaving the original untouched.
 */
package alrenix

@kotlin.jvm.JvmName("_initializeaRCoreData")
@kotlin.jvm.JvmSynthetic
public inline fun aRCoreData(block: alrenix.ARCoreDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ARCoreData =
  alrenix.ARCoreDataKt.Dsl._create(alrenix.DataSync.ARCoreData.newBuilder()).apply { block() }._build()
@kotlin.jvm.JvmSynthetic
public inline fun alrenix.DataSync.ARCoreData.copy(block: alrenix.ARCoreDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ARCoreData =
  alrenix.ARCoreDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
