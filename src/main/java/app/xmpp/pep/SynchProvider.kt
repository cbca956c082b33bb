/*
 * Base parser that reads an element's text as JSON, maps it to modelClass with a shared Gson
 * instance, and wraps the resulting model through toElement.
 */
package app.xmpp.pep

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pelberen.sdk.models.presence.BaseSynchModel
import com.pelberen.sdk.services.xmpp.pep.synch.BaseXmppSynch
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.xml.XmlPullParser

abstract class SynchProvider<T : BaseSynchModel, E : BaseXmppSynch<T>> : ExtensionElementProvider<E>() {
    override fun parse(
        parser: XmlPullParser,
        initialDepth: Int,
        xmlEnvironment: XmlEnvironment?
    ): E {
        // Consumes the element's text content up to its end tag.
        val json = parser.nextText()
        // Unparsable JSON falls back to the default model
        val model: T? = try {
            gson.fromJson(json, modelClass)
        } catch (e: Exception) {
            createDefault()
        }
        return toElement(model!!)
    }

    protected abstract fun createDefault(): T

    protected abstract fun toElement(model: T): E

    protected abstract val modelClass: Class<T>

    companion object {
        // One Gson instance, with default settings and no custom adapters, shared by all
        // subclasses.
        private val gson: Gson = GsonBuilder()
            .create()
    }
}
