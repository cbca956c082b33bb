/*
 * Creates an IdleMode from a block run on a fresh builder, or copies one through toBuilder so the
 * source message is left untouched.
 */
package alrenix

@kotlin.jvm.JvmName("-initializeidleMode")
public inline fun idleMode(block: alrenix.IdleModeKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.IdleMode =
  alrenix.IdleModeKt.Dsl._create(alrenix.DataSync.IdleMode.newBuilder()).apply { block() }._build()
public inline fun DataSync.IdleMode.copy(block: alrenix.IdleModeKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.IdleMode =
  alrenix.IdleModeKt.Dsl._create(this.toBuilder()).apply { block() }._build()
