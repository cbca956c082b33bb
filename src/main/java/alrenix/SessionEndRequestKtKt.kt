/*
 * sessionEndRequest builds a new SessionEndRequest from an empty builder. copy starts from the
 * receiver's toBuilder(), leaving the receiver unchanged and keeping each field the block does not
 * assign.
 */
@file:JvmName("SessionEndRequestKtKt")
package alrenix

@kotlin.jvm.JvmName("-initializesessionEndRequest")
inline fun sessionEndRequest(block: alrenix.SessionEndRequestKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.SessionEndRequest =
  alrenix.SessionEndRequestKt.Dsl._create(alrenix.DataSync.SessionEndRequest.newBuilder()).apply { block() }._build()

inline fun DataSync.SessionEndRequest.copy(block: alrenix.SessionEndRequestKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.SessionEndRequest =
  alrenix.SessionEndRequestKt.Dsl._create(this.toBuilder()).apply { block() }._build()
