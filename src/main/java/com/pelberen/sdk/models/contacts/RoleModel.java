package com.pelberen.sdk.models.contacts;

/**
 * One contact role with its color and whether any user with that role is online, and online
 * with a location to show on the map.
 */
public class RoleModel {
    private final String name;
    private final String color;
    private boolean haveOnlineUsers;
    private boolean haveMapOnlineUsers;

    public RoleModel(String name, String color, boolean haveOnlineUsers, boolean haveMapOnlineUsers) {
        this.name = name;
        this.color = color;
        this.haveOnlineUsers = haveOnlineUsers;
        this.haveMapOnlineUsers = haveOnlineUsers && haveMapOnlineUsers;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public boolean isHaveOnlineUsers() {
        return haveOnlineUsers;
    }

    public void setHaveOnlineUsers(boolean haveOnlineUsers) {
        this.haveOnlineUsers = haveOnlineUsers;
    }

    public boolean isHaveMapOnlineUsers() {
        return haveMapOnlineUsers;
    }

    public void setHaveMapOnlineUsers(boolean haveMapOnlineUsers) {
        this.haveMapOnlineUsers = haveMapOnlineUsers;
    }
}
