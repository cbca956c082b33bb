/*
 * Simple XML maps an active-speaker-report element onto these public fields, skipping unknown
 * children because strict is false.
 */
package com.pelberen.sdk.models;

import com.pelberen.sdk.models.sip.MediaType;

import app.helpers.MediaTypeConverter;
import app.helpers.StringConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "active-speaker-report", strict = false)
public class ActiveSpeakerNotification {

    @Element
    @Convert(StringConverter.class)
    public String activeSpeaker;

    @Element
    @Convert(StringConverter.class)
    public String displayName;

    /**
     * Optional: when the element is absent, mediaType stays null.
     */
    @Element(required = false)
    @Convert(MediaTypeConverter.class)
    public MediaType mediaType;

}
