package app.location3

/**
 * What can be done when location is unavailable: nothing ([NoRemedy]) or a user action that may
 * resolve it ([SolutionRemedy]).
 */
sealed interface LocationRemedy
