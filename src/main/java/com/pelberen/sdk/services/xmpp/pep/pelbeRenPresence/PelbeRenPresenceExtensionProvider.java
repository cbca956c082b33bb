/*
 * Parses a custom XMPP presence extension into an XmppPelbeRenPresence through its Builder, where
 * most child elements carry an "old" and a "new" attribute that feed a current setter and a
 * matching previous setter. parse walks the pull parser event by event and switches on each start
 * element's name. It hands the nested tags block to parseTags, which uses parseTagList and
 * parseTag to collect TagItem lists, while geoLocation and tasks children are stepped through
 * inline and geoloc payloads go to the provider registered in Smack's ProviderManager. All helpers
 * share one parser cursor, so each must leave it where the caller's next() call expects it.
 */
package com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence;

import android.text.TextUtils;

import com.pelberen.sdk.models.BluetoothStatus;
import com.pelberen.sdk.models.GpsStatus;
import com.pelberen.sdk.models.NetworkType;
import com.pelberen.sdk.models.WifiStatus;
import com.pelberen.sdk.models.presence.TagItem;
import com.pelberen.sdk.models.presence.TaskItem;
import com.pelberen.sdk.models.userProfile.CellularStatus;
import com.pelberen.sdk.services.xmpp.Show;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.NumberValidator;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.Provider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;
import org.jivesoftware.smackx.geoloc.packet.GeoLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelberen.sdk.common.logging.Logger.logDebug;
import static com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable;
import static com.pelberen.sdk.common.logging.Logger.logWarnWithThrowable;

/**
 * Holds no state besides the logger and two final element names, so one instance can parse any
 * number of payloads; each parse call creates its own Builder.
 */
public class PelbeRenPresenceExtensionProvider extends ExtensionElementProvider<XmppPelbeRenPresence> {

    /**
     * Named by the simple class name and passed to the SDK's static logging helpers rather than
     * used directly.
     */
    private static final Logger logger = LoggerFactory.getLogger(PelbeRenPresenceExtensionProvider.class.getSimpleName());
    /**
     * Element name of the tag list whose items end up in setPreviousTags.
     */
    final String newTag;
    /**
     * Element name of the tag list whose items end up in setTags.
     */
    final String oldTag;

    public PelbeRenPresenceExtensionProvider() {
        newTag = "new";
        oldTag = "old";
    }

    /**
     * Expects the parser on the START_ELEMENT of a tag. When id is absent it returns null without
     * moving the parser, and parseTagList then steps past that start tag itself.
     */
    private TagItem parseTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        String id = parser.getAttributeValue(null, "id");
        if (id == null) {
            return null;
        }
        // Missing numeric attributes default to 0 and a missing ref_id to an empty string. A
        // present but non-numeric value throws NumberFormatException, which passes through
        // parseTagList and parseTags up to the tags case in parse, so one bad tag drops the whole
        // tags block.
        String timestamp = parser.getAttributeValue(null, "timestamp");
        String active = parser.getAttributeValue(null, "active");
        String timer = parser.getAttributeValue(null, "timer");
        String ref_id = parser.getAttributeValue(null, "ref_id");
        // nextText consumes the text content and leaves the parser on the tag's END_ELEMENT, which
        // is why parseTagList can call next() straight after. Example: <tag id="a"
        // timer="30">x</tag> yields id "a", timestamp 0, active 0, timer 30, ref_id "" and text
        // "x".
        String text = parser.nextText();
        return new TagItem(id, timestamp == null ? 0 : Long.parseLong(timestamp), active == null ? 0 : Integer.parseInt(active),
                timer == null ? 0 : Long.parseLong(timer), ref_id == null ? "" : ref_id, text);
    }

    /**
     * Called with the parser on the start of the list element named tag_list_name. Returns the
     * parsed tags in document order, possibly empty, and leaves the parser on the list's end tag.
     */
    private List parseTagList(XmlPullParser parser, String tag_list_name) throws XmlPullParserException, IOException {
        ArrayList tag_list = new ArrayList<TagItem>();
        String name;
        XmlPullParser.Event eventType;
        // Steps past the list's own start tag so the loop does not meet it.
        parser.next();
        do {
            eventType = parser.getEventType();
            name = parser.getName();
            // getName is null for text events, but the event type test short-circuits first, and
            // END_ELEMENT always has a name. An <old/> list with no children hits this break at
            // once and yields an empty list.
            if ((eventType == XmlPullParser.Event.END_ELEMENT)
                    && name.equals(tag_list_name))
                break;
            if (eventType == XmlPullParser.Event.START_ELEMENT
                    && name.equals("tag")) {
                // Tags without an id come back as null and are dropped.
                TagItem tag_item = parseTag(parser);
                if (tag_item != null) {
                    tag_list.add(tag_item);
                }
            }
            // Any event that is not a tag start, such as whitespace text or each tag's end, is
            // skipped one at a time.
            parser.next();
        } while (true);
        return tag_list;
    }

    /**
     * Starts on the tags start element, fills the two caller-owned lists in place and returns on
     * the matching tags end tag. Repeated old or new lists are appended rather than replaced, and
     * any other child element is stepped over event by event.
     */
    private void parseTags(XmlPullParser parser, List oldTags, List newTags) throws XmlPullParserException, IOException {
        String name;
        XmlPullParser.Event eventType;
        parser.next();
        do {
            eventType = parser.getEventType();
            name = parser.getName();
            if ((eventType == XmlPullParser.Event.END_ELEMENT)
                    && name.equals("tags"))
                break;
            if (eventType == XmlPullParser.Event.START_ELEMENT
                    && name != null) {
                if (name.equals(oldTag)) {
                    // parseTagList returns on the list's end tag, so the next() below resumes with
                    // the following sibling.
                    oldTags.addAll(parseTagList(parser, oldTag));
                }
                else if (name.equals(newTag)) {
                    newTags.addAll(parseTagList(parser, newTag));
                }
            }
            parser.next();
        } while (true);
    }

    /**
     * Called with the parser on the extension's start element at initialDepth. It never throws:
     * errors are logged and whatever the builder holds is built and returned. Payloads with ver
     * 1.0 return a result flagged silent, with no child read.
     */
    @Override
    public XmppPelbeRenPresence parse ( XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
    {
        // One builder gathers all fields across the loop. A field whose element or attribute is
        // absent keeps the builder's default.
        XmppPelbeRenPresence.Builder xmppPresenceBuilder = new XmppPelbeRenPresence.Builder();

        // Legacy 1.0 payloads are only flagged so that they get ignored
        if ("1.0".equals(parser.getAttributeValue(null, "ver"))) {
            logDebug(logger, "Detected pelberenPresence with ver=1.0 (client uses new separate PEPs) - marking to ignore");
            xmppPresenceBuilder.setSilent(true);
            // Returns before reading any child element, so the parser is still on the root start
            // tag.
            return xmppPresenceBuilder.build();
        } else {
            try {
                // Each iteration advances one event. The loop has no exit condition of its own and
                // ends only at the initialDepth end-element check or when an exception reaches the
                // outer catch.
                for (XmlPullParser.Event tagEvent = parser.next(); ; tagEvent = parser.next()) {

                    // Only start and end elements matter here; text and other events fall to
                    // default.
                    switch (tagEvent) {
                        case START_ELEMENT:
                            String tag = parser.getName();
                            String attrValue;
                            // There is no default branch, so unknown element names are ignored.
                            // Their children are still visited, and a child whose name matches a
                            // case is handled as if it were top-level.
                            switch (tag) {
                                // Both values must pass NumberValidator.isLong before parsing. The
                                // old attribute feeds setTimestamp and new feeds
                                // setPreviousTimestamp: old goes to the current setter and new to
                                // the previous one, the same pairing used by every case below,
                                // including tags and tasks.
                                case "timestamp":
                                    // Each case has its own try, so a failure in one field is
                                    // logged and the loop moves on to the next element with the
                                    // other fields intact.
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue) && NumberValidator.isLong(attrValue)) {
                                            xmppPresenceBuilder.setTimestamp(Long.parseLong(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue) && NumberValidator.isLong(attrValue)) {
                                            xmppPresenceBuilder.setPreviousTimestamp(Long.parseLong(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse batteryLevel", ex);
                                    }
                                    break;
                                // String fields are set only when non-empty. An attribute present
                                // as "" counts as missing and leaves the builder default.
                                case "userId":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setUserId(attrValue);
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousUserId(attrValue);
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse userId", ex);
                                    }
                                    break;
                                case "orgId":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setOrgId(attrValue);
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousOrgId(attrValue);
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse orgId", ex);
                                    }
                                    break;
                                case "displayName":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setDisplayName(attrValue);
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousDisplayName(attrValue);
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse displayName", ex);
                                    }
                                    break;
                                // Conversion is left to Show.fromString. Whatever it returns for
                                // an unknown value is stored, and anything it throws is caught by
                                // this case, which can leave the previous availability unread.
                                case "availability":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setAvailability(Show.fromString(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousAvailability(Show.fromString(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse availability", ex);
                                    }
                                    break;
                                // Same pattern as availability, using NetworkType.fromString for
                                // both attributes.
                                case "networkType":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setNetworkType(NetworkType.fromString(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousNetworkType(NetworkType.fromString(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse mobileNetworkType", ex);
                                    }
                                    break;
                                case "networkName":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setNetworkName(attrValue);
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousNetworkName(attrValue);
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse mobileNetworkType", ex);
                                    }
                                    break;
                                // Example: <signalLevel old="3" new="x"/> sets signal level 3 and
                                // leaves the previous signal level unset, because "x" fails
                                // NumberValidator.isInteger.
                                case "signalLevel":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue) && NumberValidator.isInteger(attrValue)) {
                                            xmppPresenceBuilder.setSignalLevel(Integer.parseInt(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue) && NumberValidator.isInteger(attrValue)) {
                                            xmppPresenceBuilder.setPreviousSignalLevel(Integer.parseInt(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse signalLevel", ex);
                                    }
                                    break;
                                // Validating before Integer.parseInt keeps a malformed old value
                                // from throwing and skipping the new attribute of the same pair.
                                case "batteryLevel":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue) && NumberValidator.isInteger(attrValue)) {
                                            xmppPresenceBuilder.setBatteryLevel(Integer.parseInt(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue) && NumberValidator.isInteger(attrValue)) {
                                            xmppPresenceBuilder.setPreviousBatteryLevel(Integer.parseInt(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse batteryLevel", ex);
                                    }
                                    break;
                                // The cellular, wifi, bluetooth and GPS cases below all follow
                                // this pattern, each through its own type's fromString.
                                case "cellularStatus":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setCellularStatus(CellularStatus.fromString(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousCellularStatus(CellularStatus.fromString(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse cellularStatus", ex);
                                    }
                                    break;
                                case "wifiStatus":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setWifiStatus(WifiStatus.fromString(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousWifiStatus(WifiStatus.fromString(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse wifiStatus", ex);
                                    }
                                    break;
                                case "bluetoothStatus":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setBluetoothStatus(BluetoothStatus.fromString(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousBluetoothStatus(BluetoothStatus.fromString(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse bluetoothStatus", ex);
                                    }
                                    break;
                                case "gpsStatus":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setGpsStatus(GpsStatus.fromString(attrValue));
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousGpsStatus(GpsStatus.fromString(attrValue));
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse gpsStatus", ex);
                                    }
                                    break;
                                // Unlike the attribute cases, this reads child elements. It
                                // expects <old> and then <new> to be the immediately following
                                // events with no text between. A text event gives a null name, and
                                // the resulting NullPointerException is caught here, losing both
                                // locations.
                                case "geoLocation":
                                    try {
                                        parser.next();
                                        GeoLocation geoLocation;
                                        if (parser.getName().equals("old")) {
                                            parser.next();
                                            if (parser.getName().equals("geoloc")) {
                                                // The lookup runs for every payload. If no provider
                                                // is registered, the null reference fails inside the
                                                // inner try and an empty GeoLocation is stored
                                                // instead.
                                                Provider geolocProvider = ProviderManager
                                                        .getExtensionProvider("geoloc",
                                                                "http://jabber.org/protocol/geoloc");
                                                try {
                                                    // The provider consumes the geoloc element and
                                                    // leaves the parser on its end tag. The two next()
                                                    // calls below then step to </old> and on to the
                                                    // following sibling.
                                                    geoLocation = (GeoLocation) geolocProvider.parse(parser);
                                                } catch (Exception e) {
                                                    // A failed geoloc parse still records a location
                                                    // built with no fields set, rather than leaving the
                                                    // field unset.
                                                    geoLocation = GeoLocation.builder().build();
                                                }
                                                xmppPresenceBuilder.setLocation(geoLocation);
                                                parser.next();
                                            }
                                            parser.next();
                                        }
                                        // Also reached when <old> is absent, so <new> alone is
                                        // accepted. After this block the parser sits on the
                                        // geoLocation end tag, which the main loop's next() moves
                                        // past.
                                        if (parser.getName().equals("new")) {
                                            parser.next();
                                            if (parser.getName().equals("geoloc")) {
                                                Provider geolocProvider = ProviderManager
                                                        .getExtensionProvider("geoloc",
                                                                "http://jabber.org/protocol/geoloc");
                                                try {
                                                    geoLocation = (GeoLocation) geolocProvider.parse(parser);
                                                } catch (Exception e) {
                                                    geoLocation = GeoLocation.builder().build();
                                                }
                                                xmppPresenceBuilder.setPreviousLocation(geoLocation);
                                                parser.next();
                                            }
                                            parser.next();
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse geoLocation", ex);
                                    }
                                    break;
                                case "applicationData":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setApplicationData(attrValue);
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousApplicationData(attrValue);
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse applicationData", ex);
                                    }
                                    break;

                                // Once parseTags returns, both lists are set, possibly empty. If
                                // it throws, neither is set and the main loop resumes from
                                // wherever the parser stopped inside the block.
                                case "tags":
                                    try {
                                        ArrayList<TagItem> oldTags = new ArrayList<TagItem>();
                                        ArrayList<TagItem> newTags = new ArrayList<TagItem>();
                                        parseTags(parser, oldTags, newTags);
                                        xmppPresenceBuilder.setTags(oldTags);
                                        xmppPresenceBuilder.setPreviousTags(newTags);
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse tags", ex);
                                    }
                                    break;
                                case "tasks":

                                    try {
                                        // Like geoLocation, this expects <old> and <new> as
                                        // immediate children with no text events between.
                                        parser.next();
                                        ArrayList<TaskItem> oldTasks = new ArrayList<TaskItem>();
                                        ArrayList<TaskItem> newTasks = new ArrayList<TaskItem>();
                                        if (parser.getName().equals("old")) {
                                            parser.next();
                                            // Visits the START and END event of each task but
                                            // reads only the starts, so each task, self-closing or
                                            // not, is recorded once. The loop stops at the first
                                            // event not named task, normally </old>.
                                            while (parser.getName() != null && parser.getName().equals("task")) {
                                                if (parser.getEventType() != XmlPullParser.Event.END_ELEMENT) {
                                                    String task_id = parser.getAttributeValue(null, "task_id");
                                                    String task_name = parser.getAttributeValue(null, "task_name");
                                                    String task_status_id = parser.getAttributeValue(null, "task_status_id");
                                                    // Tasks without task_id are dropped, while task_name
                                                    // and task_status_id may be null.
                                                    if (task_id != null) {
                                                        oldTasks.add(new TaskItem(task_id, task_name, task_status_id));
                                                    }
                                                }
                                                parser.next();
                                            }
                                            // An empty <old/> still sets an empty task list,
                                            // whereas an absent old element leaves tasks unset.
                                            xmppPresenceBuilder.setTasks(oldTasks);
                                            // Steps from </old> to the next sibling, expected to
                                            // be <new>.
                                            parser.next();
                                        }
                                        if (parser.getName().equals("new")) {
                                            parser.next();
                                            while (parser.getName() != null && parser.getName().equals("task")) {

                                                if (parser.getEventType() != XmlPullParser.Event.END_ELEMENT) {
                                                    String task_id = parser.getAttributeValue(null, "task_id");
                                                    String task_name = parser.getAttributeValue(null, "task_name");
                                                    String task_status_id = parser.getAttributeValue(null, "task_status_id");
                                                    if (task_id != null) {
                                                        newTasks.add(new TaskItem(task_id, task_name, task_status_id));
                                                    }
                                                }
                                                parser.next();
                                            }
                                            // After this the parser is on </new>, and the next()
                                            // below moves it to the tasks end tag, which the main
                                            // loop then passes.
                                            xmppPresenceBuilder.setPreviousTasks(newTasks);
                                            parser.next();
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse tasks", ex);
                                    }
                                    break;
                                // As the last case, it needs no break to leave the switch.
                                case "userTypeId":
                                    try {
                                        attrValue = parser.getAttributeValue(null, "old");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setUserTypeId(attrValue);
                                        }
                                        attrValue = parser.getAttributeValue(null, "new");
                                        if (!TextUtils.isEmpty(attrValue)) {
                                            xmppPresenceBuilder.setPreviousUserTypeId(attrValue);
                                        }
                                    } catch (Exception ex) {
                                        logWarnWithThrowable(logger, "error while trying to parse userTypeId", ex);
                                    }
                            }
                            break;
                        // Only the end tag at initialDepth finishes parsing. End tags of nested
                        // elements, including ones the cases above left unconsumed, just continue
                        // the loop.
                        case END_ELEMENT:
                            if (parser.getDepth() == initialDepth) {
                                logDebug(logger, "Finished Parsing");
                                return xmppPresenceBuilder.build();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // An exception escaping the cases, mainly from parser.next, ends the loop. The
                // partly filled builder is still built below instead of discarding the payload.
                logErrorWithThrowable(logger, "Parse error", e);
            }
        }
        // Reached only after such an exception, since the loop otherwise leaves through the return
        // at initialDepth.
        logDebug(logger, "Finished Parsing");
        return xmppPresenceBuilder.build();
    }
}
