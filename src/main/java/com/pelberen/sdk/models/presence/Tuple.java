/*
 * Maps a tuple XML element for the Simple XML framework: an id attribute plus basic, note,
 * location and isEmergency children of its status element, with the optional text fields read and
 * written through StringConverter. Both value constructors fill isEmergency with "true" or
 * "false", defaulting to "false".
 */
package com.pelberen.sdk.models.presence;

import app.helpers.StringConverter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * note, location and isEmergency sit inside the <status> child next to <basic>; the last two use
 * the pelberen extensions namespace.
 */
@Root(name = "tuple")
public class Tuple {

	@Attribute
	private String id;

	@Path("status")
	@Element(name = "basic")
	private BasicStatus basicStatus;

	@Path("status")
	@Element(required = false)
	@Convert(StringConverter.class)
	private String note;

	@Path("status")
	@Namespace(reference = "urn:elbit:pelberen:extensions")
	@Element(required = false)
	@Convert(StringConverter.class)
	private String location;

	@Path("status")
	@Namespace(reference = "urn:elbit:pelberen:extensions")
	@Element(required = false)
	@Convert(StringConverter.class)
	private String isEmergency;

	/**
	 * Leaves every field null, isEmergency included, unlike the other two constructors.
	 */
	public Tuple() {
	}

	public Tuple(String id, BasicStatus basicStatus, String note, String location) {
		this.id = id;
		this.basicStatus = basicStatus;
		this.note = note;
		this.location = location;
		this.isEmergency = "false";
	}

	/**
	 * Delegates to the four-argument constructor, then overwrites its "false" with the boolean as
	 * text.
	 */
	public Tuple(String id, BasicStatus basicStatus, String note, String location, boolean isEmergency) {
		this(id, basicStatus, note, location);
		this.isEmergency = String.valueOf(isEmergency);
	}

	public BasicStatus getBasicStatus() {
		return basicStatus;
	}

	/**
	 * Returned as text rather than a boolean, so callers must compare or parse the string
	 * themselves.
	 */
	public String getIsEmergency() {
		return isEmergency;
	}

	public String getLocation() {
		return location;
	}

	public String getNote() {
		return note;
	}
}
