/*
 * Builds one XmppPelbeRenPresence payload that carries every presence field as an old/new pair.
 * The current PelbeRenPresence fills the new side, and the previous one fills the old side. Either
 * argument may be null, and the side it would have filled then keeps the builder defaults, such as
 * -1 for the timestamp and the levels and Unknown or unavailable for the status enums.
 */
package com.pelberen.sdk.services.xmpp.pep.pelbeRenPresence;

import com.pelberen.sdk.models.presence.PelbeRenPresence;

import com.pelberen.sdk.models.location.LocationConverter;

public class PelbeRenPresenceConverter {
    /**
     * Convert PelbeRenPresence model to smack elements holding the data
     * @param presence PelbeRenPresence objects with the new presence data
     * @param previousPresence PelbeRenPresence object with the previous presence data
     */
    public static XmppPelbeRenPresence convert(PelbeRenPresence presence, PelbeRenPresence previousPresence) {
        // A fresh builder is made per call, and its constructor creates new pairs, so nothing
        // carries over from one conversion into the next.
        XmppPelbeRenPresence.Builder builder = XmppPelbeRenPresence.newBuilder();

        if (presence != null) {
            // Only the new side of each pair is written here. The location goes through
            // LocationConverter because the payload field is typed as smack's GeoLocation.
            builder.setTimestamp(presence.getTimestamp())
                    .setUserId(presence.getUserId())
                    .setOrgId(presence.getOrgId())
                    .setDisplayName(presence.getDisplayName())
                    .setAvailability(presence.getAvailability())
                    .setNetworkType(presence.getNetworkType())
                    .setNetworkName(presence.getNetworkName())
                    .setSignalLevel(presence.getSignalLevel())
                    .setBatteryLevel(presence.getBatteryLevel())
                    .setCellularStatus(presence.getCellularStatus())
                    .setWifiStatus(presence.getWifiStatus())
                    .setBluetoothStatus(presence.getBluetoothStatus())
                    .setGpsStatus(presence.getGpsStatus())
                    .setLocation(LocationConverter.toGeoLocation(presence.getLocation()))
                    .setApplicationData(presence.getApplicationData())
                    .setTags(presence.getTags())
                    .setTasks(presence.getTasks())
                    .setUserTypeId(presence.getUserTypeId());
        }

        if (previousPresence != null) {
            // This block mirrors the one above field for field with the setPrevious… setters, so
            // that each XML child gets a matching old value; a field added to one block needs its
            // twin in the other.
            builder.setPreviousTimestamp(previousPresence.getTimestamp())
                    .setPreviousUserId(previousPresence.getUserId())
                    .setPreviousOrgId(previousPresence.getOrgId())
                    .setPreviousDisplayName(previousPresence.getDisplayName())
                    .setPreviousAvailability(previousPresence.getAvailability())
                    .setPreviousNetworkType(previousPresence.getNetworkType())
                    .setPreviousNetworkName(previousPresence.getNetworkName())
                    .setPreviousSignalLevel(previousPresence.getSignalLevel())
                    .setPreviousBatteryLevel(previousPresence.getBatteryLevel())
                    .setPreviousCellularStatus(previousPresence.getCellularStatus())
                    .setPreviousWifiStatus(previousPresence.getWifiStatus())
                    .setPreviousBluetoothStatus(previousPresence.getBluetoothStatus())
                    .setPreviousGpsStatus(previousPresence.getGpsStatus())
                    .setPreviousLocation(LocationConverter.toGeoLocation(previousPresence.getLocation()))
                    .setPreviousApplicationData(previousPresence.getApplicationData())
                    .setPreviousTags(previousPresence.getTags())
                    .setPreviousTasks(previousPresence.getTasks())
                    .setPreviousUserTypeId(previousPresence.getUserTypeId());
        }

        return builder.build();
    }
}
