/*
 * A LocationRemedy holding a private remedy string and a Boolean-returning action.
 */
package app.location3

class SolutionRemedy(
    private val remedy: String,
    val solutionLambda: () -> Boolean
) : LocationRemedy
