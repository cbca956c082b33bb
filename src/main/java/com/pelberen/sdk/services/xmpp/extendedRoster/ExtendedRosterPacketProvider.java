/*
 * Reads an extended roster IQ into a RosterIq for Smack. parse stores the element's ver attribute,
 * then walks the stream. It hands each xtended-roster start tag to parseRosterItem and adds what
 * comes back, until the pelberen-x-roster end tag at initialDepth. parseRosterItem builds one
 * RosterItem from its jid and type attributes and from the text of known child elements, each
 * mapped to one setter, and returns at the item's own end tag. Most text fields drop blank values
 * and the literal "null". Numbers and JSON that fail to parse leave the field unset, and
 * unrecognised elements are passed over.
 */
package com.pelberen.sdk.services.xmpp.extendedRoster;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelberen.sdk.models.entities.AlertData;
import com.pelberen.sdk.models.entities.AlertStyle;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Holds no fields. Each parse call builds a fresh RosterIq, and the Gson and TypeToken instances
 * below are created for each element that needs them.
 */
public class ExtendedRosterPacketProvider extends IQProvider<RosterIq> {
    /**
     * Must be called with the parser on the item's start tag, because the depth and both
     * attributes are read there. On a normal return the parser sits on that item's end tag, so the
     * caller's next() moves on to the following sibling.
     */
    public static RosterIq.RosterItem parseRosterItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The parser reports the same depth on a start tag and on its matching end tag, so this
        // value picks out the item's own closing tag. For an item at depth 3, an unrecognised
        // child's end tag reports 4 and is passed over, while the item's end tag reports 3 and
        // ends the loop.
        int initialDepth = parser.getDepth();
        BareJid bareJid;
        String jidAttr = parser.getAttributeValue("", "jid");
        // The type attribute is kept in nicknameAttr and used twice: as the item's type just
        // below, and later to choose how the location element is read.
        String nicknameAttr = parser.getAttributeValue("", "type");
        try {
            bareJid = JidCreate.bareFrom(jidAttr);
        } catch (Exception e) {
            // When JidCreate rejects the jid, the item is abandoned before any child is read and
            // the parser is still on its start tag. parse's loop then meets those children and
            // skips them unless one is itself named xtended-roster, and the null result is passed
            // to addItem.
            return null;
        }
        // The item starts with only its jid. Every other field keeps RosterItem's own initial
        // value unless a child element below sets it.
        RosterIq.RosterItem item = new RosterIq.RosterItem(bareJid);
        // A missing or blank attribute leaves the type unset.
        if (nicknameAttr != null) {
            if (nicknameAttr.trim().length() > 0) {
                item.setType(nicknameAttr);
            }
        }
        // Each pass advances one event. Cases that call nextText leave the parser on that child's
        // end tag, which the next pass steps past, so those end tags never reach the END_ELEMENT
        // case. Text between children and other event kinds match no case and are skipped.
        while (true) {
            XmlPullParser.Event eventType = parser.next();
            switch (eventType) {
                case START_ELEMENT: {
                    // Names are matched at any depth below the item, so a known name nested inside
                    // an unrecognised element is still read into the item. A repeated element
                    // whose text passes the checks overwrites the earlier value.
                    switch (parser.getName()) {
                        case "last-name": {
                            // The common text rule is that text which is blank after trimming, or
                            // exactly "null", leaves the field unset. Anything else is stored
                            // untrimmed, so " Smith " keeps its spaces and "NULL" is stored as it
                            // stands.
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setLastName(str);
                                }
                            }
                            break;
                        }
                        case "first-name": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setFirstName(str);
                                }
                            }
                            break;
                        }
                        // Priority is stored as the raw string; no number parsing happens here.
                        case "priority": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setPriority(str);
                                }
                            }
                            break;
                        }
                        case "email": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setEmail(str);
                                }
                            }
                            break;
                        }
                        case "role": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setUserRole(str);
                                }
                            }
                            break;
                        }
                        case "phone": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setPhone(str);
                                }
                            }
                            break;
                        }
                        case "unit": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setUnit(str);
                                }
                            }
                            break;
                        }
                        case "perimeter": {
                            String str = parser.nextText();
                            try {
                                // Integer.parseInt throws NumberFormatException on null and on any
                                // surrounding whitespace, so "50" sets 50 while " 50" or "50m"
                                // leaves the perimeter unset.
                                item.setPerimeter(Integer.parseInt(str));
                            } catch (NumberFormatException ignored) {
                            }
                            break;
                        }
                        case "uuid": {
                            // uuid, display_name and most string fields below follow the same
                            // blank-or-"null" rule as last-name.
                            String uuid = parser.nextText();
                            if (uuid != null) {
                                if (uuid.trim().length() > 0 && !uuid.equals("null")) {
                                    item.setUuid(uuid);
                                }
                            }
                            break;
                        }
                        case "display_name": {
                            String name = parser.nextText();
                            if (name != null) {
                                if (name.trim().length() > 0 && !name.equals("null")) {
                                    item.setDisplayName(name);
                                }
                            }
                            break;
                        }
                        case "geometry": {
                            String geoshapes = parser.nextText();
                            try {
                                if (geoshapes != null) {
                                    if (geoshapes.trim().length() > 0) {
                                        // The text must be a JSON array of arrays of number lists.
                                        // For example, [[[1.0,2.0],[3.0,4.0]]] gives one outer
                                        // entry holding two two-number lists. Malformed JSON is
                                        // caught below and leaves the area unset. Unlike most
                                        // fields, the literal "null" is not screened out here.
                                        item.setArea(new Gson().fromJson(geoshapes, new TypeToken<List<List<List<Double>>>>() {
                                        }.getType()));
                                    }
                                }
                            } catch (JsonSyntaxException ignored) {
                            }
                            break;
                        }
                        case "location": {
                            String description = parser.nextText();
                            try {
                                // The item's type decides how the text is read. "poi" parses a
                                // JSON number array such as [1.5,2.5] into poiLocation, and "camera"
                                // stores the raw text as the location. Any other type, or none, drops
                                // it. The inner breaks leave the whole case.
                                if (nicknameAttr != null) {
                                    if (nicknameAttr.equals("poi")) {
                                        // A malformed array such as [1.5, is caught after the try
                                        // and leaves poiLocation unset.
                                        item.setPoiLocation(new Gson().fromJson(description, new TypeToken<List<Double>>() {
                                        }.getType()));
                                        break;
                                    }
                                    if (nicknameAttr.equals("camera")) {
                                        // The camera text is stored without the blank-or-"null"
                                        // screening that other string fields get.
                                        item.setLocation(description);
                                        break;
                                    }
                                }
                            } catch (JsonSyntaxException ignored) {
                            }
                            break;
                        }
                        case "active": {
                            String alarm = parser.nextText();
                            if (alarm != null) {
                                if (alarm.trim().length() > 0) {
                                    // Only the exact text "1" gives true. Any other non-blank
                                    // text, such as "true", "0" or "null", gives false, and blank
                                    // text leaves the flag unset.
                                    item.setActive(alarm.equals("1"));
                                }
                            }
                            break;
                        }
                        case "info": {
                            String description = parser.nextText();
                            if (description != null) {
                                if (description.trim().length() > 0 && !description.equals("null")) {
                                    item.setInfo(description);
                                }
                            }
                            break;
                        }
                        case "permission": {
                            String permission = parser.nextText();
                            if (permission != null) {
                                if (permission.trim().length() > 0 && !permission.equals("null")) {
                                    item.setPermission(permission);
                                }
                            }
                            break;
                        }
                        case "creator_id": {
                            String creatorId = parser.nextText();
                            if (creatorId != null) {
                                if (creatorId.trim().length() > 0 && !creatorId.equals("null")) {
                                    item.setCreatorId(creatorId);
                                }
                            }
                            break;
                        }
                        case "creation_timestamp": {
                            String creationTimestamp = parser.nextText();
                            try {
                                if (creationTimestamp != null) {
                                    // The value must fit in an int. A 13-digit number such as
                                    // 1000000000000 exceeds 2147483647, so parseInt throws and the
                                    // timestamp stays unset.
                                    item.setCreationTimestamp(Integer.parseInt(creationTimestamp));
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            break;
                        }
                        case "updated_at": {
                            String updateTimestamp = parser.nextText();
                            try {
                                if (updateTimestamp != null) {
                                    // This has the same int-range and no-whitespace limits as
                                    // creation_timestamp.
                                    item.setUpdateTimestamp(Integer.parseInt(updateTimestamp));
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            break;
                        }
                        case "updated_by": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setUpdateBy(str);
                                }
                            }
                            break;
                        }
                        case "push_to_action": {
                            String pushToAction = parser.nextText();
                            if (pushToAction != null) {
                                if (pushToAction.trim().length() > 0 && !pushToAction.equals("null")) {
                                    item.setPushToAction(pushToAction);
                                }
                            }
                            break;
                        }
                        case "name": {
                            String name = parser.nextText();
                            if (name != null) {
                                if (name.trim().length() > 0 && !name.equals("null")) {
                                    item.setName(name);
                                }
                            }
                            break;
                        }
                        case "symbol": {
                            String symbol = parser.nextText();
                            if (symbol != null) {
                                if (symbol.trim().length() > 0 && !symbol.equals("null")) {
                                    item.setSymbol(symbol);
                                }
                            }
                            break;
                        }
                        // This child element named type sets the group name. The item's type comes
                        // from the attribute of the same name read at the start.
                        case "type": {
                            String type = parser.nextText();
                            if (type != null) {
                                if (type.trim().length() > 0 && !type.equals("null")) {
                                    item.setGroupName(type);
                                }
                            }
                            break;
                        }
                        case "editable": {
                            String isEditable = parser.nextText();
                            if (isEditable != null) {
                                if (isEditable.trim().length() > 0) {
                                    item.setEditable(isEditable.equals("1"));
                                }
                            }
                            break;
                        }
                        case "members": {
                            // Members arrive as one comma-separated text, not as separate child
                            // elements.
                            String groupParticipants = parser.nextText();
                            if (groupParticipants != null) {
                                if (groupParticipants.trim().length() > 0 && !groupParticipants.equals("null")) {
                                    // The text is split on commas without trimming, and
                                    // String.split drops trailing empty strings, so "a, b,,c,"
                                    // gives ["a", " b", "", "c"]. Arrays.asList makes the list
                                    // fixed-size.
                                    item.setTeamMembers(Arrays.asList(groupParticipants.split(",")));
                                }
                            }
                            break;
                        }
                        case "receivers": {
                            String receivers = parser.nextText();
                            if (receivers != null) {
                                if (receivers.trim().length() > 0 && !receivers.equals("null")) {
                                    // Receivers are split the same way as members, untrimmed.
                                    item.setReceivers(Arrays.asList(receivers.split(",")));
                                }
                            }
                            break;
                        }
                        case "statuses": {
                            String statusGroups = parser.nextText();
                            if (statusGroups != null) {
                                if (statusGroups.trim().length() > 0 && !statusGroups.equals("null")) {
                                    // Statuses are split like members, so each comma-separated
                                    // entry becomes one available status string.
                                    item.setAvailableTaskStatuses(Arrays.asList(statusGroups.split(",")));
                                }
                            }
                            break;
                        }
                        case "effected_users": {
                            String effectedUsers = parser.nextText();
                            if (effectedUsers != null) {
                                if (effectedUsers.trim().length() > 0 && !effectedUsers.equals("null")) {
                                    item.setAffectedContacts(Arrays.asList(effectedUsers.split(",")));
                                }
                            }
                            parser.getAttributeValue("all");
                            break;
                        }
                        case "user_type": {
                            String userTypeId = parser.nextText();
                            if (userTypeId != null) {
                                if (userTypeId.trim().length() > 0 && !userTypeId.equals("null")) {
                                    item.setUserTypeId(userTypeId);
                                }
                            }
                            break;
                        }
                        case "edit_permission": {
                            String editPermission = parser.nextText();
                            if (editPermission != null) {
                                if (editPermission.trim().length() > 0 && !editPermission.equals("null")) {
                                    item.setEditPermission(editPermission);
                                }
                            }
                            break;
                        }
                        case "uri": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setUri(str);
                                }
                            }
                            break;
                        }
                        case "short_code": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setShortCode(str);
                                }
                            }
                            break;
                        }
                        case "sensor_node": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setSensorType(str);
                                }
                            }
                            break;
                        }
                        case "department": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0 && !str.equals("null")) {
                                    item.setDepartment(str);
                                }
                            }
                            break;
                        }
                        case "manager": {
                            String str = parser.nextText();
                            if (str != null) {
                                if (str.trim().length() > 0) {
                                    // The manager flag uses the "1" rule, so "1" marks the item as
                                    // group admin and "0" or "yes" clears it.
                                    item.setGroupAdmin(str.equals("1"));
                                }
                            }
                            break;
                        }
                        case "color": {
                            String color = parser.nextText();
                            if (color != null) {
                                if (color.trim().length() > 0 && !color.equals("null")) {
                                    item.setColor(color);
                                }
                            }
                            break;
                        }
                        case "created_by": {
                            String creator = parser.nextText();
                            if (creator != null) {
                                if (creator.trim().length() > 0 && !creator.equals("null")) {
                                    item.setCreatedBy(creator);
                                }
                            }
                            break;
                        }
                        case "alerted_contacts": {
                            // Attributes can only be read while the parser is on the start tag, so
                            // onEnter and onLeave are taken before nextText moves it to the end
                            // tag.
                            String onEnter = parser.getAttributeValue("onEnter");
                            String onLeave = parser.getAttributeValue("onLeave");
                            // The contact list is split like members: untrimmed, with trailing
                            // empty entries dropped.
                            String alertedContacts = parser.nextText();
                            if (alertedContacts != null) {
                                if (alertedContacts.trim().length() > 0 && !alertedContacts.equals("null")) {
                                    item.setAlertedContacts(Arrays.asList(alertedContacts.split(",")));
                                }
                            }
                            if (onEnter != null) {
                                if (onEnter.trim().length() > 0 && !onEnter.equals("null")) {
                                    // onEnter="1" sets true and "0" sets false. An absent, blank
                                    // or "null" attribute leaves the flag untouched, whether or
                                    // not the contact list was set.
                                    item.setAlertOnEnter(onEnter.equals("1"));
                                }
                            }
                            if (onLeave != null) {
                                if (onLeave.trim().length() > 0 && !onLeave.equals("null")) {
                                    item.setAlertOnLeave(onLeave.equals("1"));
                                }
                            }
                            break;
                        }
                        case "dynamic_group": {
                            String isDynamic = parser.nextText();
                            if (isDynamic != null) {
                                if (isDynamic.trim().length() > 0) {
                                    // dynamic_group, alarm and broadcast follow the same "1"-only
                                    // rule as active. None of them screens out "null", which
                                    // therefore reads as false.
                                    item.setDynamicGroup(isDynamic.equals("1"));
                                }
                            }
                            break;
                        }
                        case "alarm": {
                            String onlyAlarms = parser.nextText();
                            if (onlyAlarms != null) {
                                if (onlyAlarms.trim().length() > 0) {
                                    item.setAlarm(onlyAlarms.equals("1"));
                                }
                            }
                            break;
                        }
                        case "broadcast": {
                            String broadcast = parser.nextText();
                            if (broadcast != null) {
                                if (broadcast.trim().length() > 0) {
                                    item.setGroupOnlyBroadcast(broadcast.equals("1"));
                                }
                            }
                            break;
                        }
                        case "ptt_locking": {
                            // Here only the exact text "true" enables locking, so "1" or "TRUE"
                            // gives false, unlike the "1" convention of the other flags.
                            boolean locking = parser.nextText().equals("true");
                            try {
                                item.setPttLocking(locking);
                            } catch (Exception ignored) {
                            }
                            break;
                        }
                        case "comm_type": {
                            String commType = parser.nextText();
                            if (commType != null) {
                                // Blank text is skipped before parsing; non-numeric text leaves
                                // the communicationType unset.
                                if (!commType.trim().isEmpty()) {
                                    try {
                                        item.setCommunicationType(Integer.parseInt(commType));
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                            }
                            break;
                        }
                        case "ptt_time": {
                            String ptt_time = parser.nextText();
                            try {
                                if (ptt_time != null) {
                                    // This uses the same int parsing as the other numeric fields:
                                    // "30" sets 30, while "30s" leaves pttTime unset.
                                    item.setPttTime(Integer.parseInt(ptt_time));
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            break;
                        }
                        case "alert_on_enter": {
                            // Starts on the alert_on_enter start tag and walks event by event
                            // until the end tag of that name, which stays current so the outer
                            // loop steps past it. The children read here never reach the outer
                            // switch, so a receivers child inside does not set the item's
                            // receivers list.
                            AlertStyle alertStyle = null;
                            // The condition stays true until the current event is an END_ELEMENT
                            // named alert_on_enter. On the first pass the current event is the
                            // start tag itself, which matches no inner case.
                            while (!(parser.getEventType() == XmlPullParser.Event.END_ELEMENT)
                                    || !parser.getName().equals("alert_on_enter")) {
                                // Only start tags are inspected. The children's text and end tags
                                // are stepped over by the next() at the bottom.
                                if (parser.getEventType() == XmlPullParser.Event.START_ELEMENT) {
                                    switch (parser.getName()) {
                                        case "triggering_user": {
                                            AlertData alertData = new AlertData();
                                            // Each alert field comes from an attribute of the
                                            // child's start tag. tts is true only for exactly
                                            // "true", so a missing tts gives false. A later
                                            // triggering_user child replaces an earlier one.
                                            alertData.setAlert(parser.getAttributeValue("alert"));
                                            alertData.setSound(parser.getAttributeValue("sound"));
                                            alertData.setStyle(parser.getAttributeValue("style"));
                                            alertData.setTts(Objects.equals(parser.getAttributeValue("tts"), "true"));
                                            if (alertStyle == null) {
                                                alertStyle = new AlertStyle();
                                            }
                                            alertStyle.setTriggeringUser(alertData);
                                            break;
                                        }
                                        case "receivers": {
                                            AlertData alertData = new AlertData();
                                            // The receivers child carries the same four attributes
                                            // as triggering_user and fills the receivers slot
                                            // instead.
                                            alertData.setAlert(parser.getAttributeValue("alert"));
                                            alertData.setSound(parser.getAttributeValue("sound"));
                                            alertData.setStyle(parser.getAttributeValue("style"));
                                            alertData.setTts(Objects.equals(parser.getAttributeValue("tts"), "true"));
                                            if (alertStyle == null) {
                                                alertStyle = new AlertStyle();
                                            }
                                            alertStyle.setReceivers(alertData);
                                            break;
                                        }
                                    }
                                }
                                // Advancing at the bottom means the condition is checked against
                                // each new event, including the final end tag.
                                parser.next();
                            }
                            // The style is null when no recognised child appeared. For
                            // <alert_on_enter/> the loop sees only the start tag and then the end
                            // tag, so null is stored.
                            item.setAlertOnEnterStyle(alertStyle);
                            break;
                        }
                        case "alert_on_leave": {
                            AlertStyle alertStyle = null;
                            // Mirrors the alert_on_enter loop, ending at the end tag named
                            // alert_on_leave.
                            while (!(parser.getEventType() == XmlPullParser.Event.END_ELEMENT)
                                    || !parser.getName().equals("alert_on_leave")) {
                                if (parser.getEventType() == XmlPullParser.Event.START_ELEMENT) {
                                    switch (parser.getName()) {
                                        case "triggering_user": {
                                            AlertData alertData = new AlertData();
                                            alertData.setAlert(parser.getAttributeValue("alert"));
                                            alertData.setSound(parser.getAttributeValue("sound"));
                                            alertData.setStyle(parser.getAttributeValue("style"));
                                            alertData.setTts(Objects.equals(parser.getAttributeValue("tts"), "true"));
                                            if (alertStyle == null) {
                                                alertStyle = new AlertStyle();
                                            }
                                            alertStyle.setTriggeringUser(alertData);
                                            break;
                                        }
                                        case "receivers": {
                                            AlertData alertData = new AlertData();
                                            alertData.setAlert(parser.getAttributeValue("alert"));
                                            alertData.setSound(parser.getAttributeValue("sound"));
                                            alertData.setStyle(parser.getAttributeValue("style"));
                                            alertData.setTts(Objects.equals(parser.getAttributeValue("tts"), "true"));
                                            if (alertStyle == null) {
                                                alertStyle = new AlertStyle();
                                            }
                                            alertStyle.setReceivers(alertData);
                                            break;
                                        }
                                    }
                                }
                                parser.next();
                            }
                            // The style is null when the element held neither a triggering_user
                            // nor a receivers child.
                            item.setAlertOnLeaveStyle(alertStyle);
                            break;
                        }
                        case "exposure": {
                            // The type attribute is read before nextText moves the parser off the
                            // start tag. The exposure type and the contact list are screened
                            // separately, so either can be set without the other.
                            String exposure = parser.getAttributeValue("type");
                            if (exposure != null) {
                                if (exposure.trim().length() > 0 && !exposure.equals("null")) {
                                    item.setExposureType(exposure);
                                }
                            }
                            String details = parser.nextText();
                            if (details != null) {
                                if (details.trim().length() > 0 && !details.equals("null")) {
                                    item.setExposureContacts(Arrays.asList(details.split(",")));
                                }
                            }
                            break;
                        }
                        case "geofence_id": {
                            String hotspot = parser.nextText();
                            if (hotspot != null) {
                                if (hotspot.trim().length() > 0 && !hotspot.equals("null")) {
                                    item.setGeofenceId(hotspot);
                                }
                            }
                            break;
                        }
                        case "description": {
                            String description = parser.nextText();
                            if (description != null) {
                                if (description.trim().length() > 0 && !description.equals("null")) {
                                    item.setDescription(description);
                                }
                            }
                            break;
                        }
                        case "proximity": {
                            String proximity = parser.nextText();
                            try {
                                if (proximity != null) {
                                    // proximity and severity use the same int parsing as
                                    // perimeter, and unparsable or out-of-range text leaves them
                                    // unset.
                                    item.setProximity(Integer.parseInt(proximity));
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            break;
                        }
                        case "severity": {
                            String severity = parser.nextText();
                            try {
                                if (severity != null) {
                                    item.setSeverity(Integer.parseInt(severity));
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            break;
                        }
                    }
                    break;
                }
                case END_ELEMENT: {
                    // End alertedContacts of unrecognised nested elements also arrive here, but they are
                    // deeper and are passed over.
                    if (parser.getDepth() == initialDepth) {
                        return item;
                    }
                    break;
                }
            }
        }
    }

    /**
     * initialDepth is the depth of the IQ's child element. Parsing ends only at a
     * pelberen-x-roster end tag at that depth.
     */
    @Override
    public RosterIq parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
        RosterIq roster = new RosterIq();
        // Read while the parser is still on the IQ child's start tag. A missing ver attribute
        // stores null as the version.
        String version = parser.getAttributeValue("", "ver");
        roster.setVersion(version);
        // The loop only returns at the closing roster tag, so items at any depth below it are
        // added in document order.
        while (true) {
            XmlPullParser.Event eventType = parser.next();
            switch (eventType) {
                case START_ELEMENT: {
                    String tag = parser.getName();
                    switch (tag) {
                        // parseRosterItem consumes a matched item through its end tag, so the
                        // item's children never reach this loop; other alertedContacts are skipped.
                        case "xtended-roster": {
                            RosterIq.RosterItem item = parseRosterItem(parser);
                            roster.addItem(item);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case END_ELEMENT: {
                    String tag = parser.getName();
                    switch (tag) {
                        case "pelberen-x-roster": {
                            // A pelberen-x-roster element nested deeper does not end parsing.
                            if (parser.getDepth() == initialDepth) {
                                return roster;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Text and other event kinds between items are ignored.
                default:
                    break;
            }
        }
    }
}
