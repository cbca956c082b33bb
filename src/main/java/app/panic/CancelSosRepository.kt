/*
 * Implements CancelSosService by building a CancelSosRequest from the stored user details and
 * sending it through CancelSosApi. The org configuration chooses which endpoint is used.
 */
package app.panic

import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.panic.model.CancelSosRequest
import retrofit2.Response

class CancelSosRepository(
    private val cancelSosApi: CancelSosApi
) : CancelSosService {

    override suspend fun cancel(
        password: String?,
        reason: String?
    ): Response<Unit> {
        // A null password is sent as an empty string, while reason passes through as given and may
        // be null.
        val cancelSosRequest = CancelSosRequest(
            userId = ConfigurationStore.instance.userDetails.userId,
            username = ConfigurationStore.instance.userDetails.userName,
            password = password ?: "",
            reason = reason
        )

        // org config 302 selects the newer cancel endpoint
        return if (ConfigurationStore.instance.orgConfigs[302] != null) {
            // The header and org come from the API's default values.
            cancelSosApi.cancelSos(cancelSosRequest = cancelSosRequest)
        } else {
            cancelSosApi.cancelSosLegacy(cancelSosRequest = cancelSosRequest)
        }
    }
}
