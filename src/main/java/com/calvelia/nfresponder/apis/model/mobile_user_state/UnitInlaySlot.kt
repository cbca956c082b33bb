package com.calvelia.nfresponder.apis.model.mobile_user_state

/**
 * Этот класс описывает заполненность роли в карточке инлая.
 */

data class UnitInlaySlot(
    val slotId: Int = -1,
    val roleIconUrl: String = "",
    val roleName: String = "",
    val isMandatory: Boolean = false,
    val userAvatar: String = "",
    val userName: String = "",
    val userId: Long = -1L,
    var isTeamLeader: Boolean = false,
)
