/*
 * activityData starts from an empty ActivityData builder and copy from this message's builder;
 * both run the block on the Dsl and return the built message.
 */
package alrenix

@kotlin.jvm.JvmName("_initializeactivityData")
@kotlin.jvm.JvmSynthetic
public inline fun activityData(block: alrenix.ActivityDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ActivityData =
  alrenix.ActivityDataKt.Dsl._create(alrenix.DataSync.ActivityData.newBuilder()).apply { block() }._build()
@kotlin.jvm.JvmSynthetic
public inline fun alrenix.DataSync.ActivityData.copy(block: alrenix.ActivityDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ActivityData =
  alrenix.ActivityDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
