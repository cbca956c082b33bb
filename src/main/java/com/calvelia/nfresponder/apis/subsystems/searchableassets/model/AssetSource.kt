/*
 * Links each asset source kind to an integer code from -1 to 4.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

enum class AssetSource(val code: Int) {
    Raw(-1),
    Item(0),
    User(1),
    NearBy(2),
    Policy(3),
    Details(4);

    companion object {
        /**
         * Throws NoSuchElementException for any code without a match, such as 7.
         */
        fun fromCode(code: Int): AssetSource {
            return values().first { code == it.code }
        }
    }
}
