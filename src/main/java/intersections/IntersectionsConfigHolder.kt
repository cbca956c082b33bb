/*
 * Holds the process-wide intersections configuration, starting from a default built with
 * tenThousandYearsAgo and -1. Assigning INTERSECTIONS_CONFIG passes the new value to each
 * registered listener, and readConfig, config and isEnabled all read that same property.
 */
package intersections

import com.belrorix.apis.intersections.common.Dt
import intersections.config.IntersectionsConfig
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

object IntersectionsConfigHolder {
  private val defaultConfig = IntersectionsConfig(Dt.tenThousandYearsAgo, -1, Dt.tenThousandYearsAgo, null)

  private val listeners = mutableListOf<(IntersectionsConfig) -> Unit>()

  /**
   * Delegates.observable runs the listeners after every assignment, even when the new value equals
   * the old one.
   */
  private val configDelegate: ReadWriteProperty<IntersectionsConfigHolder, IntersectionsConfig> =
    Delegates.observable(defaultConfig) { _, _, newValue ->
      listeners.forEach { it.invoke(newValue) }
    }

  var INTERSECTIONS_CONFIG by configDelegate

  fun readConfig(): IntersectionsConfig = INTERSECTIONS_CONFIG

  val config: IntersectionsConfig get() = INTERSECTIONS_CONFIG

  /**
   * Enabled only while the current config reports a retention period.
   */
  val isEnabled: Boolean get() = INTERSECTIONS_CONFIG.hasRetentionPeriod()

}
