package network

import android.net.Uri
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

/** Adds the logged-in user's id as the query parameter [name]. */
fun Uri.Builder.appendUserId(name: String): Uri.Builder =
    appendQueryParameter(name, ConfigurationStore.getInstance().getUserId().toString())

@JvmName("appendUserIdValue")
fun appendUserId(builder: Uri.Builder, name: String): Uri.Builder = builder.appendUserId(name)
