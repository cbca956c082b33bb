package com.pelberen.sdk.services.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;

/**
 * hint uses to identify, that this message should not be stored on server
 */
public class NoPermanentStoreHint implements ExtensionElement {
  @Override
  public String getElementName() {
    return "no-permanent-store";
  }

  @Override
  public String getNamespace() {
    // The namespace of XMPP message processing hints.
    return "urn:xmpp:hints";
  }

  @Override
  public CharSequence toXML(XmlEnvironment xmlEnvironment) {
    // Self-closing with no attributes or children, e.g. <no-permanent-store
    // xmlns='urn:xmpp:hints'/>.
    return "<" + getElementName() + " xmlns='" + getNamespace() + "'/>";
  }
}
