/*
 * Applies an image result with no animation, passing its drawable straight to the target's
 * onSuccess or onError. The factory has no state, so all its instances are equal and share one
 * hash; DEFAULT_FACTORY is one of them.
 */
package imageloader

import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult

class DrawableTransition(
    private val target: ImageTarget,
    private val result: ImageResult
) : Transition2 {
    override fun transition() {
        when (result) {
            is SuccessResult -> target.onSuccess(result.drawable)
            is ErrorResult -> target.onError(result.drawable)
        }
    }
    class DrawableTransitionFactory : Transition2.TransitionFactory {
        override fun equals(other: Any?) = other is DrawableTransitionFactory
        override fun hashCode() = DrawableTransitionFactory::class.java.hashCode()
        override fun create(target: ImageTarget, result: ImageResult): Transition2 = DrawableTransition(target, result)
    }
}
