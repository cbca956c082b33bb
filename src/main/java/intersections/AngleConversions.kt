/*
 * Converts any number from degrees to radians, e.g. 180 becomes Math.PI.
 */
package intersections

fun Number.degToRad(): Double = toDouble() * Math.PI / 180.0
