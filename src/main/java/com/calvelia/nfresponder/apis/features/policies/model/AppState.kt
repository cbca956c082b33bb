/*
 * Six app states, from InSOS to Default, declared in this ordinal order.
 */
package com.calvelia.nfresponder.apis.features.policies.model

enum class AppState {
    InSOS, EnRoute, OnScene, Routine, Silent, Default
}
