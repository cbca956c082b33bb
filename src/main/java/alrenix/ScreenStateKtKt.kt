package alrenix

/**
 * Builds a DataSync.ScreenState from the settings that [block] makes.
 */
@kotlin.jvm.JvmName("-initializescreenState")
public inline fun screenState(block: alrenix.ScreenStateKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ScreenState =
  alrenix.ScreenStateKt.Dsl._create(alrenix.DataSync.ScreenState.newBuilder()).apply { block() }._build()
/**
 * Returns a copy of this message with the changes that [block] makes; this message stays as it is.
 */
public inline fun alrenix.DataSync.ScreenState.copy(block: alrenix.ScreenStateKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ScreenState =
  alrenix.ScreenStateKt.Dsl._create(this.toBuilder()).apply { block() }._build()
