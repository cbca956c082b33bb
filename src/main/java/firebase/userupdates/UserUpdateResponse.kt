/*
 * Gson-mapped reply from updateUser, carrying the user id plus error and validation fields.
 */
package firebase.userupdates

import com.google.gson.annotations.SerializedName

data class UserUpdateResponse(
    @SerializedName("UserId") val userId: Int,
    @SerializedName("ErrorId") val errorId: Int,
    @SerializedName("MissingLicensesNames") val missingLicensesNames: String,
    @SerializedName("ErrorDesc") val errorDesc: String,
    @SerializedName("PasswordValidationErrorId") val passwordValidationErrorId: Int
)
