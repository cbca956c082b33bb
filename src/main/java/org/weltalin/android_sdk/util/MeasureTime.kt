/*
 * Times named blocks in wall-clock milliseconds and reports "label: name = elapsed" through the
 * logger callback. Several names can run at once. The no-argument stop ends only the most recently
 * started name, and only while that name is still open.
 */
package org.weltalin.android_sdk.util

class MeasureTime(
    val label: String = "MeasureTime",
    val logger: (String) -> Unit = { println(it) }) {

    private val map = mutableMapOf<String,Long>()
    private var lastStart: String? = null
    operator fun invoke(name: String, block: () -> Unit){
        start(name)
        block()
        stop(name)
    }
    fun start(name: String) {
        // Starting a name that is already running replaces its start time.
        map.put(name, System.currentTimeMillis())
        lastStart = name
    }
    fun stop(name: String) {
        logger("$label: $name = ${System.currentTimeMillis() - (map.get(name)
            ?: throw IllegalArgumentException("Time measurement of name \"$name\" not started"))}")
        map.remove(name)
        if (lastStart == name){
            lastStart = null
        }
    }
    // Once stop(name) clears lastStart, an earlier timer that is still open is not remembered, so
    // this call throws.
    fun stop() {
        stop(lastStart ?: throw IllegalArgumentException("Time measurement not started"))
    }
}
