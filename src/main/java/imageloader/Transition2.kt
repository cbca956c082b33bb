package imageloader

import coil.request.ImageResult

/**
 * A transition that applies an image result to its target.
 */
fun interface Transition2 {

    /** Applies the result to the target. */
    fun transition()

    /** A factory that constructs a [Transition2] for a given [ImageTarget]. */
    fun interface TransitionFactory {

        /** Create a new [Transition2]. */
        fun create(target: ImageTarget, result: ImageResult): Transition2

        companion object {
            /**
             * Shared default that applies results directly with no animation. Crossfade falls back
             * to it for errors and memory-cache hits.
             */
            @JvmField
            val DEFAULT_FACTORY: TransitionFactory = DrawableTransition.DrawableTransitionFactory()
        }
    }
}
