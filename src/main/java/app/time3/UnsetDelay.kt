/*
 * Holds -1 as a marker delay that toDelay itself would reject.
 */
package app.time3

public object UnsetDelay {
  public val value: DelayMillis = DelayMillis(-1)
}
