/*
 * Builds server URLs as the base URI, then an api segment, then the locale tag, then path
 * segments. A "#org" or "#uid" segment is replaced with an id read from ConfigurationStore when
 * the builder is constructed. The base and ids are fixed per instance, so a new instance is needed
 * to see changed configuration.
 */
package app.net

import android.net.Uri
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.ServerDetails
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import urls.FrontDoorWebserver

class ServerUrlBuilder(serverDetails: ServerDetails? = null) {

    private val baseUri : Uri
    private val orgId : Long?
    private val userId : Long?

    companion object DefaultUrls {
        fun upsertUserUrl(): String =
            ServerUrlBuilder().upsertUserBuilder().build().toString()
    }

    /**
     * With valid stored details, an explicit serverDetails URI wins, then the stored URI, then the
     * front-door URL. With invalid details, the ids stay null, so any "#org" or "#uid" segment
     * throws.
     */
    init {
        val store = ConfigurationStore.getInstance()
        if (store.getServerDetails().isValid) {
            baseUri = serverDetails?.uri ?: (store.getServerDetails().uri ?: Uri.parse(FrontDoorWebserver.getFullURL()))
            orgId = store.orgId
            userId = store.userId
        } else {
            baseUri = serverDetails?.uri ?: Uri.parse(FrontDoorWebserver.getFullURL())
            orgId = null
            userId = null
        }
    }

    fun buildApiPath(path: String, api: String? = "api"): Uri.Builder {
        val builder: Uri.Builder = createBuilder(api)

        // drop trailing empty segments, as Java's String.split does
        builder.apply {
            // "User/x//" splits to ["User","x","",""] and is trimmed to ["User","x"]; interior
            // empty segments are kept, and an all-empty path appends nothing.
            path.split("/").let { a ->
                val tailIndex = if(a.isEmpty()) { listOf<String>() } else {
                    a.listIterator(a.size).run {
                        do {
                            if(previous().isNotEmpty()) {
                                // After previous() returns the element at index i, nextIndex() is
                                // i, so i+1 keeps everything up to it.
                                return@run (nextIndex() + 1)
                            }
                        } while(hasPrevious())
                        (0) // never matched
                    }.let { a.take(it) }
                }
                tailIndex.forEach {
                    when(it) {
                        "#org" -> {
                            appendPath((orgId ?: throw RuntimeException("No OID")).toString())
                        }
                        "#uid" -> {
                            appendPath((userId ?: throw RuntimeException("No UID")).toString())
                        }
                        else -> appendPath(it)
                    }
                }
            }
        }
        return builder
    }

    /**
     * Segments are appended as already encoded; "#org"/"#uid" segments become the ids, as in
     * buildApiPath.
     */
    fun buildEncodedPath(vararg extraSegments: String): Uri.Builder {
        // Each argument is split on "/", its "#org" and "#uid" parts are replaced, and it is
        // rejoined and appended without further encoding.
        var b = createBuilder()
        extraSegments.forEach { path ->
            b = b.appendEncodedPath(path.split("/").joinToString("/") {
                when (it) {
                    "#org" -> (orgId ?: throw RuntimeException("No OID")).toString()
                    "#uid" -> (userId ?: throw RuntimeException("No UID")).toString()
                    else -> it
                }
            })
        }
        return b
    }

    fun createBuilder(api: String? = "api"): Uri.Builder {
        // The api value and the current locale tag become the first two segments after the base.
        return baseUri.buildUpon()?.appendPath(api)?.appendPath(Localisation.getLocaleTag())
            ?: Uri.Builder()
    }

    /**
     * Both id segments take the org id.
     */
    fun upsertUserBuilder(): Uri.Builder = buildApiPath("User/UpsertUser/json/#org/#org")


    /**
     * The joined string is split again by buildApiPath, so trailing empty segments are dropped.
     */
    fun buildPathString(vararg extraSegments: String, api: String? = "api"): String =
        buildApiPath(extraSegments.joinToString("/"), api).toString()

    /**
     * No segments, so this is base/api/locale followed by "/".
     */
    val baseUrl get() = buildPathString(*Array(0) { "" }) + "/"
}
