/*
 * Typed millisecond delay whose constructor is internal and visible to inline code.
 */
package app.time3

@JvmInline
public value class DelayMillis @PublishedApi internal constructor(
  val delayMillis: Long,
)
