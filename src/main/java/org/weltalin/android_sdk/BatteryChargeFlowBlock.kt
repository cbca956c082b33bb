package org.weltalin.android_sdk

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class BatteryChargeFlowBlock(
    private val period: Long,
    private val sdk: WeltalinSdk
) : suspend (FlowCollector<Float>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Float>) {
        while (true) {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver for the sticky battery intent just returns its last
            // value. On null, that tick emits nothing.
            sdk.context.registerReceiver(null, ifilter)?.run {
                val level: Int = getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale: Int = getIntExtra(BatteryManager.EXTRA_SCALE, -1)

                // Percent charge, e.g. level 45 on scale 50 gives 90.0.
                collector.emit((100 * level / scale.toFloat()))
            }
            delay(period)
        }
    }
}
