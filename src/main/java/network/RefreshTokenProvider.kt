package network

import com.pelberen.sdk.models.RefreshAccessTokenStatus

interface RefreshTokenProvider {
    /**
     * Read once per 401 by the client's retry interceptor, on the thread running that request.
     */
    val refreshStatus: RefreshAccessTokenStatus
}
