package extensions

/** The initials shown as a sender's picture when they have none: "Ann Lee" gives "AL". */
object AvatarUtil {
    @JvmStatic
    fun getAvatar(name: String?): String =
        name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().uppercase() }
}
