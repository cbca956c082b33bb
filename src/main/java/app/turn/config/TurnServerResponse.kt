package app.turn.config

import org.json.JSONObject

/**
 * The defaults give an empty server list and an empty proxy URL.
 */
data class TurnServerResponse(
    val turnServerConfigs: List<IceServerEntry> = emptyList(),
    val proxyUrl: String = ""
) {
    companion object {
        /**
         * Parse a raw JSON string into a TurnServerResponse with turnServerConfigs
         * and proxyUrl populated, or null if the string is null or blank or
         * parsing fails.
         */
        fun parse(jsonStr: String?): TurnServerResponse? {
            // A null or blank string returns null without attempting to parse.
            if (jsonStr.isNullOrBlank()) return null
            return try {
                val json = JSONObject(jsonStr)
                val servers = mutableListOf<IceServerEntry>()

                // Each entry of the turn array carries ip, user and pass
                val turnArray = json.optJSONArray("turn")
                // A missing "turn" array yields an empty server list, not null.
                if (turnArray != null) {
                    for (i in 0 until turnArray.length()) {
                        // A non-object element throws here, so the whole parse returns null.
                        val obj = turnArray.getJSONObject(i)
                        // Missing fields become empty strings rather than failing the entry.
                        val ip = obj.optString("ip", "")
                        val user = obj.optString("user", "")
                        val pass = obj.optString("pass", "")
                        servers += IceServerEntry(ip, user, pass)
                    }
                }

                // Proxy URL, empty if absent
                val proxyUrl = json.optString("proxy_url", "")
                TurnServerResponse(servers, proxyUrl)
            } catch (_: Exception) {
                // Malformed JSON from the JSONObject constructor also ends here.
                null
            }
        }
    }
}
