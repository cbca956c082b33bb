/*
 * Mutable result holder for one call: success flag, typed body, status code, error text; defaults
 * mean failed, empty, code 0.
 */
package network

class ApiResponse<T>(var succeeded: Boolean? = false, var body: T? = null, var code: Int? = 0, var messageError :String? = null)
