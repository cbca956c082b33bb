/*
 * Holds profile data for a user: identity, contact details, role, priority, URI, group membership
 * flags and PTT settings. Almost every member is a plain getter or setter. The exception is the
 * overloaded setPriority, which can take the priority as text and parse it. The int and boolean
 * fields start at 0 and false. The String fields start null until set.
 */
package com.pelberen.sdk.models.userProfile;

import android.text.TextUtils;

public class UserExtendedData {

    private String userId;

    private String displayName;
    private String email;
    private String userRole;
    private String shortCode;
    private String color;
    private String phone;
    /**
     * Starts at 0 until either setPriority overload stores a value.
     */
    private int priority;
    private String uri;
    /**
     * Its getter is isGroupAdmin and its setter is setGroupAdmin, so the setter name drops the
     * "is".
     */
    private boolean isGroupAdmin;
    private String pushToAction;
    /**
     * A plain int defaulting to 0. No mapping to named values appears in this class.
     */
    private int communicationType;

    private String userTypeId;
    private boolean groupOnlyBroadcast;
    private String location;
    private String permission;
    private String department;
    private String info;
    private boolean pttLocking;
    /**
     * Defaults to 0. The unit is not stated here.
     */
    private int pttTime;

    public String getColor() {
        return color;
    }

    public int getCommunicationType() {
        return communicationType;
    }

    public String getDepartment() {
        return department;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getInfo() {
        return info;
    }

    public String getLocation() {
        return location;
    }

    public String getPermission() {
        return permission;
    }

    public String getPhone() {
        return phone;
    }

    public int getPriority() {
        return priority;
    }

    public int getPttTime() {
        return pttTime;
    }

    public String getPushToAction() {
        return pushToAction;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getUri() {
        return uri;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getUserTypeId() {
        return userTypeId;
    }

    public boolean isGroupAdmin() {
        return isGroupAdmin;
    }

    public boolean isGroupOnlyBroadcast() {
        return groupOnlyBroadcast;
    }

    public boolean isPttLocking() {
        return pttLocking;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCommunicationType(int communicationType) {
        this.communicationType = communicationType;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The field name shadows no parameter, so no this qualifier is needed.
     */
    public void setGroupAdmin(boolean groupAdmin) {
        isGroupAdmin = groupAdmin;
    }

    public void setGroupOnlyBroadcast(boolean groupOnlyBroadcast) {
        this.groupOnlyBroadcast = groupOnlyBroadcast;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Parses only non-empty strings made solely of digits, and otherwise keeps the previous
     * priority. For example, "12" sets 12, while "", "-3" and "1.5" are ignored. A digit string
     * beyond int range, such as "99999999999", passes the check, and parseInt then throws
     * NumberFormatException to the caller.
     */
    public void setPriority(String priority) {
        if (!TextUtils.isEmpty(priority) && TextUtils.isDigitsOnly(priority)) {
            this.priority = Integer.parseInt(priority);
        }
    }

    /**
     * Stores the value as given, including negative numbers that the String overload would reject.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPttLocking(boolean pttLocking) {
        this.pttLocking = pttLocking;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setPttTime(int pttTime) {
        this.pttTime = pttTime;
    }

    public void setPushToAction(String pushToAction) {
        this.pushToAction = pushToAction;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public void setUserTypeId(String userTypeId) {
        this.userTypeId = userTypeId;
    }
}
