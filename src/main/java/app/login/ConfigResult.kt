/*
 * Models a configuration request outcome as a success carrying a string, one of several error
 * kinds, or no result.
 */
package app.login

sealed interface ConfigResult {
    data class Success(val data: String) : ConfigResult
    /**
     * Failures share one sealed parent, so a caller can handle every error kind in a single
     * branch.
     */
    sealed interface Error : ConfigResult {

        data object ConfigError : Error {
            /**
             * Each override returns a short label in place of the default data object name.
             */
            override fun toString(): String {
                return "Config"
            }
        }

        data object GeneralError : Error {
            override fun toString(): String {
                return "General"
            }
        }

        data object InternalError : Error {
            override fun toString(): String {
                return "Internal"
            }
        }

        data object UninitializedError : Error {
            override fun toString(): String {
                return "Uninitialized"
            }
        }

        data object Canceled : Error {
            override fun toString(): String {
                return "Canceled"
            }
        }
    }

    data object None : ConfigResult {
        override fun toString(): String {
            return "None"
        }
    }
}
