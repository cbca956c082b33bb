package firebase.userupdates

import r80.a_2
import r80.i_2
import r80.o_2
import r80.s_2

interface UserUpdateApi {

    /**
     * Both {org} placeholders in the path are filled from the single org argument.
     */
    @o_2("User/UpsertUser/json/{org}/{org}")
    suspend fun updateUser(
        @i_2("Authorization") authorization: String,
        @s_2("org") org: Long,
        @a_2 userUpdateRequest: UserUpdateRequest
    ): UserUpdateResponse

}
