/*
 * Animates an image result into its target. The factory gives a crossfade only to successful
 * results that did not come from the memory cache, and hands every other result to
 * DEFAULT_FACTORY. The transition wraps the target's current drawable and the result's drawable in
 * a CrossfadeDrawable and passes it to onSuccess or onError by result type.
 */
package imageloader

import coil.drawable.CrossfadeDrawable
import coil.decode.DataSource
import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult

class CrossfadeTransition @JvmOverloads constructor(
    private val target: ImageTarget,
    private val result: ImageResult,
    val durationMillis: Int = 100,
    val preferExactIntrinsicSize: Boolean = false
) : Transition2 {

    init {
        // A zero or negative duration throws IllegalArgumentException when the transition is
        // constructed.
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun transition() {
        // Fades from the target's current drawable to the result's. The fifth argument is false
        // only for a success whose placeholder was cached.
        val crossfadeDrawable = CrossfadeDrawable(
            target.drawable,
            result.drawable,
            result.request.scale,
            durationMillis,
            result !is SuccessResult || !result.isPlaceholderCached,
            preferExactIntrinsicSize
        )
        // Set the result onto the target.
        when (result) {
            is SuccessResult -> target.onSuccess(crossfadeDrawable)
            is ErrorResult -> target.onError(crossfadeDrawable)
        }
    }

    class CrossfadeFactory @JvmOverloads constructor(
        private val durationMillis: Int = 100,
        private val preferExactIntrinsicSize: Boolean = false
    ) : Transition2.TransitionFactory {

        init {
            // Checked here too, so a bad duration fails when the factory is built rather than on
            // the first loaded image.
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        override fun create(target: ImageTarget, result: ImageResult): Transition2 {
            // Skip if it's not a successful result.
            if (result !is SuccessResult) {
                return Transition2.TransitionFactory.DEFAULT_FACTORY
                    .create(target, result)
            }

            // Skip if the result is from the memory cache.
            if (result.dataSource == DataSource.MEMORY_CACHE) {
                return Transition2.TransitionFactory.DEFAULT_FACTORY
                    .create(target, result)
            }

            return CrossfadeTransition(target, result, durationMillis, preferExactIntrinsicSize)
        }

        /**
         * Value equality on both settings, so separately built factories with the same settings
         * compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is CrossfadeFactory &&
                    durationMillis == other.durationMillis &&
                    preferExactIntrinsicSize == other.preferExactIntrinsicSize
        }

        override fun hashCode(): Int {
            // Example: 100 ms and false give 31 × 100 + 1237 (the hash of false) = 4337.
            var result = durationMillis
            result = 31 * result + preferExactIntrinsicSize.hashCode()
            return result
        }
    }
}
