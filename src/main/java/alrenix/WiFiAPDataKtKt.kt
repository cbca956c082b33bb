/*
 * wiFiAPData builds a WiFiAPData from an empty builder. copy seeds the builder from an existing
 * message, so only the fields the block assigns differ.
 */
@file:JvmName("WiFiAPDataKtKt")
package alrenix

@kotlin.jvm.JvmName("-initializewiFiAPData")
inline fun wiFiAPData(block: alrenix.WiFiAPDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.WiFiAPData =
  alrenix.WiFiAPDataKt.Dsl._create(alrenix.DataSync.WiFiAPData.newBuilder()).apply { block() }._build()

inline fun DataSync.WiFiAPData.copy(block: alrenix.WiFiAPDataKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.WiFiAPData =
  alrenix.WiFiAPDataKt.Dsl._create(this.toBuilder()).apply { block() }._build()
