/*
 * Base for XMPP extension elements that carry a model as a JSON body. The model is serialized
 * once, with pretty printing, when the object is built. toXML wraps that text in an element whose
 * name and namespace come from the subclass.
 */
package com.pelberen.sdk.services.xmpp.pep.synch

import com.google.gson.GsonBuilder
import com.pelberen.sdk.models.presence.BaseSynchModel
import java.io.Serializable
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.util.XmlStringBuilder

abstract class BaseXmppSynch<T: BaseSynchModel>(private val model: T):
    ExtensionElement, Serializable {

    /**
     * Captured at construction, so later changes to the model's fields never show up in the XML.
     */
    private val json = gson.toJson(model)

    fun getModel(): T {
        return model
    }

    companion object {
        private val gson = GsonBuilder()
            .setPrettyPrinting()
            .create()
    }

    override fun toXML(xmlEnvironment: XmlEnvironment?): CharSequence {
        // Opens the element using the subclass's element name and namespace.
        val xml = XmlStringBuilder(this)
        xml.rightAngleBracket().append(json)
        xml.closeElement(this)
        return xml
    }
}
