package messaging

import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2

/** The response of the given user (by default the logged-in one) to this message; null when there is none. */
fun Message2.findByUserId(userId: Long = ConfigurationStore.getInstance().getUserId()): Message2.Response2? =
    responses.firstOrNull { it.mobileUserId == userId }
