package app.net.model

import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.channels.model.Channel

/** استجابة جلب القنوات */
data class ChannelsResponse(
    @SerializedName("groups") val channels: ArrayList<Channel> = ArrayList(),
)
