/*
 * Holds an optional Asset that is null by default, so readers must handle its absence.
 */
package app.newlog

import com.calvelia.nfresponder.apis.features.asset.domain.Asset

data class NewLogDomainState(
    val asset: Asset? = null,
)
