/*
 * Reads an organization profile element from a Smack XML pull parser into an
 * OrganizationProfileElement. parse steps through events, matching each start tag by name to one
 * builder setter and reading that tag's text; for the two logo tags it also reads attributes. It
 * stops at the end tag that closes the element at the starting depth. Each field is read inside
 * its own try, so a bad value is logged or dropped and that field keeps its builder default while
 * parsing continues. A failure in the parser itself ends the loop early, but build still runs on
 * whatever was gathered, so an element is always returned, never null.
 */
package com.pelberen.sdk.services.xmpp.organizationProfile;

import android.location.Location;
import android.text.TextUtils;

import com.pelberen.sdk.models.location.LocationAccuracyLevel;
import com.pelberen.sdk.models.userProfile.DialKnobsBehaviour;

import app.helpers.ListUtils;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationProfileElementProvider extends ExtensionElementProvider<OrganizationProfileElement> {
    private static final Logger LOGGER = LoggerFactory.getLogger("OrganizationProfileExtensionProvider");


    /**
     * Smack calls this with the parser on the element's start tag and alreadyReadDepth set to that
     * tag's depth. The builder is created before the loop so that fields read before any error are
     * kept.
     */
    @Override
    public OrganizationProfileElement parse(XmlPullParser parser, int alreadyReadDepth, XmlEnvironment xmlEnvironment) {
        int depth;
        OrganizationProfileElement.OrganizationProfileElementBuilder builder = new OrganizationProfileElement.OrganizationProfileElementBuilder();
        boolean done = false;
        try {
            while (!done) {
                // Tags not named below are passed over, but their children are still visited one
                // event at a time, so a known tag name nested inside an unknown tag is still read.
                XmlPullParser.Event eventType = parser.next();
                switch (eventType) {
                    case START_ELEMENT:
                        // Names must match exactly and case-sensitively, e.g. OrgId and Color are
                        // capitalised while display_name and sha-1 are not.
                        switch (parser.getName()) {
                            case "OrgId":
                                try {
                                    // nextText returns the tag's text and leaves the parser on
                                    // that tag's end tag, so the following next() moves past it
                                    // and the END_ELEMENT branch never sees it.
                                    builder.setOrgId(parser.nextText());
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse OrgId", e);

                                }
                                break;
                            case "display_name":
                                try {
                                    builder.setOrgName(parser.nextText());

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse OrgName", e);
                                }
                                break;
                            case "Color":
                                try {
                                    builder.setColor(parser.nextText());

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse Color", e);

                                }
                                break;

                            case "logo":
                                try {
                                    // Attributes are read before nextText because once the parser
                                    // moves off the start tag its attributes are no longer
                                    // available. Width and height are set only when non-empty and
                                    // accepted by ListUtils.isNumeric, otherwise they stay 0. An
                                    // exception from any step jumps to the catch and skips the
                                    // setters after it, including setLogo.
                                    builder.setLogoType(parser.getAttributeValue(null, "type"));
                                    String width = parser.getAttributeValue(null, "width");
                                    if(!TextUtils.isEmpty(width) && ListUtils.isNumeric(width)){
                                        builder.setLogoWidth(Integer.parseInt(width));
                                    }
                                    String height = parser.getAttributeValue(null, "height");
                                    if(!TextUtils.isEmpty(height) && ListUtils.isNumeric(height)){
                                        builder.setLogoHeight(Integer.parseInt(height));
                                    }
                                    builder.setLogo(parser.nextText());

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse logo", e);
                                }
                                break;
                            case "dark_logo":
                                try {
                                    // Same steps as the logo case, feeding the dark variants of
                                    // each setter.
                                    builder.setDarkLogoType(parser.getAttributeValue(null, "type"));
                                    String width = parser.getAttributeValue(null, "width");
                                    if(!TextUtils.isEmpty(width) && ListUtils.isNumeric(width)){
                                        builder.setDarkLogoWidth(Integer.parseInt(width));
                                    }
                                    String height = parser.getAttributeValue(null, "height");
                                    if(!TextUtils.isEmpty(height) && ListUtils.isNumeric(height)){
                                        builder.setDarkLogoHeight(Integer.parseInt(height));
                                    }
                                    builder.setDarkLogo(parser.nextText());

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse dark logo", e);
                                }
                                break;
                            case "sha-1":
                                try {
                                    builder.setSha1(parser.nextText());

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse sha-1", e);

                                }
                                break;
                            case "partial_focus":
                                try {
                                    // Boolean.parseBoolean never throws: only "true" in any letter
                                    // case gives true, while "1" or "yes" give false.
                                    builder.setPartialFocus(Boolean.parseBoolean(parser.nextText()));

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse OrgId", e);

                                }
                                break;
                            case "no_movement_detection":
                                try {
                                    // Long.parseLong rejects decimals and surrounding spaces, so "
                                    // 30" or "30.5" throw here and the value stays 0.
                                    builder.setNoMovementDetection(Long.parseLong(parser.nextText()));

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse no_movement_detection", e);

                                }
                                break;
                            case "ptt_time":
                                try {
                                    builder.setPttTime(Long.parseLong(parser.nextText()));

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse pttTime", e);

                                }
                                break;
                            case "allow_share":
                                try {
                                    // Any integer above zero counts as true, e.g. "2" gives true
                                    // while "0" or "-1" give false; text such as "true" throws and
                                    // leaves false.
                                    builder.setAllowShare(Integer.parseInt(parser.nextText()) > 0);

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse allow_share", e);
                                }
                                break;
                            case "tasks":
                                try {
                                    // Same greater-than-zero rule as allow_share.
                                    builder.setTasks(Integer.parseInt(parser.nextText()) > 0);

                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to tasks", e);
                                }
                                break;
                            case "default_location":
                                try {
                                    String defaultLocation = parser.nextText(); //Parse the location
                                    // Expects "latitude,longitude", e.g. "32.1,34.8" gives
                                    // latitude 32.1 and longitude 34.8. split drops trailing empty
                                    // parts, so "32.1," yields one part, and "1,2,3" yields three;
                                    // both leave no location.
                                    String[] location = defaultLocation.split(",");
                                    // This break leaves the inner name switch, ending the case
                                    // just as the break below it would.
                                    if (location.length != 2)
                                        break;
                                    try {
                                        // Double.parseDouble ignores surrounding whitespace, so
                                        // "32.1, 34.8" also works. The Location reaches the
                                        // builder only after both numbers parse, so a bad
                                        // longitude leaves no half-set location. The empty
                                        // provider name matches the one readObject uses.
                                        Location parsedLocation = new Location("");
                                        parsedLocation.setLatitude(Double.parseDouble(location[0]));
                                        parsedLocation.setLongitude(Double.parseDouble(location[1]));
                                        builder.setDefaultLocation(parsedLocation);
                                    } catch (NumberFormatException e) {
                                        // Do nothing if location is invalid
                                    }
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse default_location", e);
                                }
                                break;
                            case "knob":
                                try {
                                    // The text is looked up by name with
                                    // DialKnobsBehaviour.valueOf and the int from get() is stored;
                                    // on any failure knob stays 0.
                                    builder.setKnob(DialKnobsBehaviour.valueOf(parser.nextText()).get());
                                } catch (Exception e) {
                                    // an invalid knob value is silently ignored
                                }
                                break;
                            case "storage_time_hours":
                                try {
                                    // Text that is not an int leaves storage time at 0.
                                    builder.setStorageTimeHours(Integer.parseInt(parser.nextText()));
                                } catch (Exception e) {
                                    // an invalid storage time is silently ignored
                                }
                                break;
                            case "transcript":
                                try {
                                    // Only exactly 1 enables this, unlike allow_share and tasks,
                                    // so "2" gives false here.
                                    boolean displayTranscript = Integer.parseInt(parser.nextText()) == 1;
                                    builder.setTranscript(displayTranscript);
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse transcript", e);
                                }
                                break;
                            case "google_api_key":
                                try {
                                    builder.setGoogleApiKey(parser.nextText());
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse google_api_key", e);
                                }
                                break;
                            case "location_accuracy":
                                try {
                                    // Whatever fromString returns, including null, replaces the
                                    // Medium default; only a thrown exception keeps Medium.
                                    builder.setLocationAccuracy(LocationAccuracyLevel.Companion.fromString(parser.nextText()));
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse location_accuracy", e);
                                }
                                break;
                            case "sos_delay":
                                try {
                                    // Plain int parsing; on failure the delay stays 0.
                                    builder.setSosDelay(Integer.parseInt(parser.nextText()));
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse sos_delay", e);
                                }
                                break;
                            case "playback_seconds":
                                try {
                                    // Plain int parsing; on failure the value stays 0.
                                    builder.setPlaybackSeconds(Integer.parseInt(parser.nextText()));
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse playback_seconds", e);
                                }
                                break;
                            case "recording_indicator":
                                try {
                                    // Same exactly-1 rule as transcript.
                                    boolean recordingIndicator = Integer.parseInt(parser.nextText()) == 1;
                                    builder.setRecordingIndicator(recordingIndicator);
                                } catch (Exception e) {
                                    com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable(LOGGER, "error while trying to parse recorded", e);
                                }
                                break;
                        }
                        break;
                    case END_ELEMENT:
                        // At an end tag the parser reports the same depth as its start tag, so
                        // only this element's own closing tag equals alreadyReadDepth and deeper
                        // end tags pass by.
                        depth = parser.getDepth();
                        if(depth == alreadyReadDepth){
                            done = true;
                        }
                        break;
                }
            }
        }catch (Exception e){
            // Reached only when the parser itself throws, not a single field's parsing, and stops
            // the loop here; the fields read so far are still built below.
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOGGER, "Parse error", e);
        }

        // Fields never seen keep builder defaults: null strings, 0 numbers, false flags and Medium
        // accuracy.
        return builder.build();
    }
}
