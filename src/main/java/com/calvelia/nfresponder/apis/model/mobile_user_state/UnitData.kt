package com.calvelia.nfresponder.apis.model.mobile_user_state

/**
 * Gets all Skill-Ids for the given Skill-Type. If none of the given type is found, an empty set is returned
 */
fun UnitEntryExp.getSkillIds(skillType: UnitMember.ObjectType): Set<Int> = this
        .type.members
        .filter { it.objectTypeForServer == skillType.id }
        .map { it.objectId }
        .toSet()

/**
 * Sums up the maximum of all members of the given Skill-Type
 */
fun UnitEntryExp.getSkillMax(skillType: UnitMember.ObjectType): Int = this
        .type.members
        .filter { it.objectTypeForServer == skillType.id }
        .fold(0) { max, unitMember -> max + unitMember.maximum }
