/*
 * sessionStart builds a SessionStart from a fresh builder. copy runs the block on a builder seeded
 * from an existing message, so an empty block yields an equal message.
 */
@file:JvmName("SessionStartKtKt")
package alrenix

@kotlin.jvm.JvmName("-initializesessionStart")
inline fun sessionStart(block: alrenix.SessionStartKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.SessionStart =
  alrenix.SessionStartKt.Dsl._create(alrenix.DataSync.SessionStart.newBuilder()).apply { block() }._build()

inline fun DataSync.SessionStart.copy(block: alrenix.SessionStartKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.SessionStart =
  alrenix.SessionStartKt.Dsl._create(this.toBuilder()).apply { block() }._build()
