/*
 * sessionConfig builds a SessionConfig from an empty builder. copy starts from toBuilder() of an
 * existing message, so fields its block leaves alone keep their values.
 */
@file:JvmName("SessionConfigKtKt")
package alrenix

@kotlin.jvm.JvmName("-initializesessionConfig")
inline fun sessionConfig(block: alrenix.SessionConfigKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.SessionConfig =
  alrenix.SessionConfigKt.Dsl._create(alrenix.DataSync.SessionConfig.newBuilder()).apply { block() }._build()

inline fun DataSync.SessionConfig.copy(block: alrenix.SessionConfigKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.SessionConfig =
  alrenix.SessionConfigKt.Dsl._create(this.toBuilder()).apply { block() }._build()
