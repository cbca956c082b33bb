/*
 * Top-level entry points for the ExtraInfo DSL. extraInfo starts from an empty builder, copy
 * starts from the receiver's values so unchanged fields carry over, and the OrNull properties turn
 * unset fields into null.
 */
package alrenix

@kotlin.jvm.JvmName("_initializeextraInfo")
public inline fun extraInfo(block: alrenix.ExtraInfoKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ExtraInfo =
  alrenix.ExtraInfoKt.Dsl._create(alrenix.DataSync.ExtraInfo.newBuilder()).apply { block() }._build()
/**
 * toBuilder starts from this message's values, so copy { batteryLevel = x } returns a new message
 * that differs only in that field and leaves the receiver unchanged.
 */
public inline fun alrenix.DataSync.ExtraInfo.copy(block: alrenix.ExtraInfoKt.Dsl.() -> kotlin.Unit): alrenix.DataSync.ExtraInfo =
  alrenix.ExtraInfoKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * These read through ExtraInfoOrBuilder, so they work on both built messages and live builders.
 * has is checked first because the plain getter returns a default rather than null.
 */
public val alrenix.DataSync.ExtraInfoOrBuilder.screenStateOrNull: alrenix.DataSync.ScreenState?
  get() = if (hasScreenState()) getScreenState() else null

public val alrenix.DataSync.ExtraInfoOrBuilder.idleModeOrNull: alrenix.DataSync.IdleMode?
  get() = if (hasIdleMode()) getIdleMode() else null

public val alrenix.DataSync.ExtraInfoOrBuilder.previousBatchRTTOrNull: alrenix.DataSync.PreviousBatchRTT?
  get() = if (hasPreviousBatchRTT()) getPreviousBatchRTT() else null

public val alrenix.DataSync.ExtraInfoOrBuilder.batteryChangedOrNull: alrenix.DataSync.BatteryChanged?
  get() = if (hasBatteryChanged()) getBatteryChanged() else null

public val alrenix.DataSync.ExtraInfoOrBuilder.batteryLevelOrNull: alrenix.DataSync.BatteryLevel?
  get() = if (hasBatteryLevel()) getBatteryLevel() else null
