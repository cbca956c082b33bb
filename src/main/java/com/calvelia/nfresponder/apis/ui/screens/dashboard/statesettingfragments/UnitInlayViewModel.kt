/*
 * Backs a screen that shows a unit's member slots and lets the current user join it, remove
 * members or set a leader. Each action runs in JMCoroutines and sets busy around the repository
 * call. Any unit description that comes back passes through updateByUnitDesc, which refreshes the
 * stored requirements, the member count, the read-only flag and the slot list. Errors are posted
 * to failures as FailureDesc values, and a failed fetch carries a retry lambda. canJoin reads
 * whatever state the latest fetch or change left behind.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import sets.isDisjoint
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitEntryExp
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitInlaySlot
import com.calvelia.nfresponder.apis.model.mobile_user_state.UnitMember
import com.calvelia.nfresponder.apis.model.mobile_user_state.getSkillMax
import com.calvelia.nfresponder.apis.model.units.UnitsRepository
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines

/**
 * Built with a context and a unit id. The factory below shows how a ViewModelProvider supplies
 * them.
 */
class UnitInlayViewModel(context: Context, val unitId: Long) : ViewModel() {
    /**
     * For each object type, holds the skill ids the unit asks for and the member cap reported for
     * that type.
     */
    private data class UnitRequirements(
        val skillSets: Map<UnitMember.ObjectType, Set<Int>>,
        val maximum: Map<UnitMember.ObjectType, Int>
    )

    val unitInlay = MutableLiveData<List<UnitInlaySlot>>()

    val model = UnitsRepository(context)

    /**
     * Computed once, when the view model is created, from the user's titles, departments and
     * equipment with inactive entries dropped. Later configuration changes are not picked up.
     */
    private val ownSkillSet = run {
        val userDetails = ConfigurationStore.getInstance().userDetails
        skillSetMapOf(
            roles = userDetails.titles.filter { !it.inactive }.map { it.id },
            groups = userDetails.departments.filter { !it.inactive }.map { it.id },
            equipment = userDetails.equipments.filter { !it.inactive }.map { it.id },
        )
    }

    /**
     * Holds empty skill sets and zero caps until the first unit description arrives.
     */
    private var unitRequirements = UnitRequirements(
        skillSets = UnitMember.ObjectType.values().associateWith { emptySet() },
        maximum = UnitMember.ObjectType.values().associateWith { 0 }
    )

    /**
     * Member count from the last unit description, compared against the caps in canJoin.
     */
    private var activeUsersCount: Int = 0

    /**
     * Starts as true, so remove, leader and join actions are ignored until an update finds a
     * shared skill.
     */
    val readOnly = MutableLiveData<Boolean>().apply { value = true }

    val busy = MutableLiveData<Boolean>().apply { value = false }

    sealed class FailureDesc {
        class RecoverableFault(val recovery: () -> Unit) : FailureDesc()
        object SendFault : FailureDesc()
        class IllegalJoin(val reason: UnitsRepository.JoinUnitResponse.JoinErrorType) :
            FailureDesc()
    }

    val failures = MutableLiveData<FailureDesc>()

    val iconUri = MutableLiveData<String>()

    /**
     * Null lists become empty sets, so every object type always has an entry.
     */
    private fun skillSetMapOf(
        roles: List<Int>?,
        groups: List<Int>?,
        equipment: List<Int>?
    ): Map<UnitMember.ObjectType, Set<Int>> = mapOf(
        UnitMember.ObjectType.ROLE to (roles?.toSet() ?: emptySet()),
        UnitMember.ObjectType.GROUP to (groups?.toSet() ?: emptySet()),
        UnitMember.ObjectType.EQUIPMENT to (equipment?.toSet() ?: emptySet())
    )

    /**
     * Runs inside the launched coroutines, which is why it uses postValue and not setValue.
     */
    private fun updateByUnitDesc(unitDesc: UnitEntryExp) {
        val unitSkills = model.mapSkillIdsByType(unitDesc)
        unitRequirements = UnitRequirements(
            unitSkills,
            UnitMember.ObjectType.values().associateWith { unitDesc.getSkillMax(it) })

        activeUsersCount = unitDesc.activeUsersCount

        val inlayDescriptor = model.buildInlaySlots(unitDesc.activeUsers, unitSkills)
        // Read-only unless one of the user's own skills is required by the unit
        readOnly.postValue(
            !ownSkillSet.any { with(unitRequirements) { !skillSets[it.key].isDisjoint(it.value) } })
        unitInlay.postValue(inlayDescriptor)
    }

    /**
     * If the fetch returns null, posts a RecoverableFault whose recovery calls this method again.
     * busy is cleared in both cases.
     */
    fun getUnitInlay() {
        JMCoroutines.launch {
            busy.postValue(true)
            model.fetchUnit(unitId)
                ?.let {
                    updateByUnitDesc(it)
                } ?: run {
                failures.postValue(FailureDesc.RecoverableFault {
                    getUnitInlay()
                })
            }
            busy.postValue(false)
        }
    }

    /**
     * Entries with -1 carry no explanation string resource.
     */
    enum class CanJoinResolution(@StringRes val explanation: Int) {
        READ_ONLY(R.string.unitCannotBeJoinedBecauseReadOnly),
        NO_DATA(-1),
        ALREADY_IN_UNIT(-1),
        UNIT_IS_FULL(R.string.unitCannotBeJoinedBecauseItIsFull),
        DOES_NOT_MATCH_SKILL(R.string.unitCannotBeJoinedBecauseGre),
        CAN_JOIN(-1)
    }

    /**
     * Checks run in order and the first match wins: no data, user already in a slot, unit full,
     * then skill match. Fullness compares activeUsersCount with the largest per-type cap. For
     * example, caps of ROLE 3, GROUP 5 and EQUIPMENT 0 with 5 active users give UNIT_IS_FULL. A
     * skill match still yields READ_ONLY while the flag is set.
     */
    fun canJoin(data: List<UnitInlaySlot>?): CanJoinResolution {
        return if (data == null) {
            CanJoinResolution.NO_DATA
        } else if (data.any { it.userId == ConfigurationStore.getInstance().userId }) {
            CanJoinResolution.ALREADY_IN_UNIT
        } else if (activeUsersCount >= unitRequirements.maximum.values.max()) {
            CanJoinResolution.UNIT_IS_FULL
        } else if (ownSkillSet.any { with(unitRequirements) { !skillSets[it.key].isDisjoint(it.value) } }) {
            if (isReadOnly()) CanJoinResolution.READ_ONLY else CanJoinResolution.CAN_JOIN
        } else {
            CanJoinResolution.DOES_NOT_MATCH_SKILL
        }
    }

    /**
     * Uses the repository's current unit, not unitId. If that unit or its icon URL is missing,
     * iconUri is left unchanged.
     */
    fun getUnitIconUri() {
        JMCoroutines.launch {
            model.fetchCurrentUnit()?.iconUrl?.let { iconUri.postValue(it) }
        }
    }

    /**
     * Sends no request while read-only.
     */
    fun joinUnit() {
        if (isReadOnly()) return

        JMCoroutines.launch {
            busy.postValue(true)

            // A null result and a success without unit data both become SendFault. Any other
            // result maps its errorCode through fromCode into IllegalJoin.
            val joinResult = model.joinFunction(unitId)
            if (joinResult == null) {
                failures.postValue(FailureDesc.SendFault)
            } else if (joinResult.isSuccess()) {
                joinResult.unitData
                    ?.let { updateByUnitDesc(it) }
                    ?: run { failures.postValue(FailureDesc.SendFault) }
            } else {
                failures.postValue(
                    FailureDesc.IllegalJoin(
                        UnitsRepository.JoinUnitResponse.JoinErrorType.fromCode(
                            joinResult.errorCode
                        )
                    )
                )
            }

            busy.postValue(false)
        }
    }

    /**
     * Reads the last value delivered on the main thread, so a value posted but not yet dispatched
     * is not seen here.
     */
    private fun isReadOnly() = readOnly.value == true

    /**
     * Unassigns the slot's user from this unit and redraws from the returned description. A null
     * result becomes SendFault.
     */
    fun removeUser(slot: UnitInlaySlot) {
        if (isReadOnly()) return

        JMCoroutines.launch {
            busy.postValue(true)

            model.unassignUser(slot.userId, unitId)?.let {
                updateByUnitDesc(it)
            } ?: run {
                failures.postValue(FailureDesc.SendFault)
            }

            busy.postValue(false)
        }
    }

    /**
     * Passes only the user id to the repository, not unitId.
     */
    fun setTeamLeader(slot: UnitInlaySlot) {
        if (isReadOnly()) return

        JMCoroutines.launch {
            busy.postValue(true)

            model.assignUserAsLeader(slot.userId)?.let {
                updateByUnitDesc(it)
            } ?: run {
                failures.postValue(FailureDesc.SendFault)
            }

            busy.postValue(false)
        }
    }

    companion object {
        /**
         * Reflection looks up a (Context, long) constructor on the requested class.
         * Long::class.java is the primitive long type, which matches this class's non-null Long
         * parameter.
         */
        fun factory(context: Context, unitId: Long): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    modelClass.getConstructor(Context::class.java, Long::class.java)
                        .newInstance(context, unitId)
            }
    }
}
