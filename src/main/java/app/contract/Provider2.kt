/*
 * Contract for any component that can supply a Model when asked.
 */
package app.contract

import model.Model

interface Provider2 {
    fun getModel(): Model
}
