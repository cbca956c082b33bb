package com.calvelia.nfresponder.apis.model.pushnotifications

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton holding the behaviour rules per incident for incoming payload push handling,
 * e.g. whether a push for an incident should generate a notification.
 */
internal class PushIncidentBehaviourRules private constructor() {
  enum class Rules { NO_NOTIFICATION }

  private val incidentRules = ConcurrentHashMap<Long, EnumSet<Rules>>()

  companion object {
    private val lazyInstance = lazy { PushIncidentBehaviourRules() }
    fun instance(): PushIncidentBehaviourRules =
      lazyInstance.value

    fun clear() = instance().incidentRules.clear()
  }

  fun hasRule(incidentId: Long, rule: Rules): Boolean {
    // An incident with no stored set reports every rule as absent.
    return incidentRules[incidentId]?.contains(rule) ?: false
  }

  fun setRule(incidentId: Long, rule: Rules, set: Boolean): PushIncidentBehaviourRules {
    // putIfAbsent returns null when it inserted the new empty set, so the map is read again;
    // either way the set stored for the incident is the one changed.
    val ruleSet =
      incidentRules.putIfAbsent(incidentId, EnumSet.noneOf(Rules::class.java)) ?: incidentRules[incidentId]
    if (set) {
      ruleSet?.add(rule)
    } else {
      ruleSet?.remove(rule)
    }
    return this
  }
}
