package urls

import android.content.Context
import com.calvelia.nfresponder.apis.R
import org.koin.core.context.GlobalContext

/**
 * The default web server, used while no server has been configured for the user.
 */
object FrontDoorWebserver {

    /**
     * Scheme and host of the default server, with no path: the responder_server_url setting
     * (res/values/server.xml) when it is set, else the code's own address.
     */
    fun getFullURL(): String = GlobalContext.getOrNull()?.getOrNull<Context>()
        ?.getString(R.string.responder_server_url)?.takeIf { it.isNotBlank() } ?: ApiUrls.getHostUrl()
}
