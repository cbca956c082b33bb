/*
 * Lists the change states that BaseDiff subclasses such as CircleDataDelta carry.
 */
package com.calvelia.nfresponder.apis.features.map.model

enum class Diff {
    UNDEFINED, NEW, UPDATED, REMOVE, SUSTAIN
}
