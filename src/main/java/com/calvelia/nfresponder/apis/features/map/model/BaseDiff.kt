/*
 * Base type that gives subclasses a mutable Diff state they can override.
 */
package com.calvelia.nfresponder.apis.features.map.model

open class BaseDiff(
    open var diff: Diff
)
