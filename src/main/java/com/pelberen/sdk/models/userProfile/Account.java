/*
 * Holds the signed-in user's profile: identity, contact details, roles, permissions, logout
 * policy, priority and a nested AccountSettings object of feature switches. Most fields are plain
 * getter and setter pairs. Some fields, such as shortCode, department and lockApp, have getters
 * but no setters in this class. getSettingAccess turns a stored int into the SettingAccess enum on
 * each read. isPanicButtonRole derives a yes-or-no answer from the system role.
 */
package com.pelberen.sdk.models.userProfile;

import com.pelberen.sdk.models.LogoutType;
import com.pelberen.sdk.models.SystemRole;
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions;
import com.pelberen.sdk.models.location.LocationSharingSetting;

import java.util.Collection;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Account {

    private String displayName;
    private String userId;
    // A boxed Integer with no default, so getLogoutAfter returns null until set, and unboxing that
    // null would throw.
    private Integer logoutAfter;
    private LogoutType logoutType;
    private String phoneNumber;
    private String email;
    private String userRole;
    private EmergencyContact emergencyContact;
    private Permissions permissions;
    private String userPicture;
    private String color;
    private SystemRole systemRole;
    // capabilities and priority are public fields, so they can be written directly as well as
    // through the accessors. capabilities starts null.
    public Collection<String> capabilities;
    public int priority;
    private String shortCode;
    private String userTypeId;
    private boolean lockApp;
    // Stored as the raw int code, starting at the AllSettings code. The enum is rebuilt from it by
    // SettingAccess.fromValue each time getSettingAccess is called.
    private int settingAccess = SettingAccess.AllSettings.get();
    private String department;
    private String info;
    private String departmentName;
    // Final and fixed at Default, so getLocationAccess returns Default for every Account.
    private final LocationSharingSetting locationAccess = LocationSharingSetting.Default;
    // The field shares its name with its type, so the type is written fully qualified. It is
    // created eagerly, so getAccountSettings is non-null and returns the live object that callers
    // change in place.
    private com.pelberen.sdk.models.userProfile.AccountSettings AccountSettings = new com.pelberen.sdk.models.userProfile.AccountSettings();


    public com.pelberen.sdk.models.userProfile.AccountSettings getAccountSettings() {
        return AccountSettings;
    }

    public Collection<String> getCapabilities() {
        return capabilities;
    }

    public String getColor() {
        return color;
    }

    public String getDepartment() {
        return department;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public EmergencyContact getEmergencyContact() {
        return emergencyContact;
    }

    public String getInfo() {
        return info;
    }

    public LocationSharingSetting getLocationAccess() {
        return locationAccess;
    }

    public Integer getLogoutAfter() {
        return logoutAfter;
    }

    public LogoutType getLogoutType() {
        return logoutType;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getPriority() {
        return priority;
    }

    // getRole and setRole read and write the userRole field, despite the different names.
    public String getRole() {
        return userRole;
    }

    public SettingAccess getSettingAccess() {
        return SettingAccess.fromValue(settingAccess);
    }

    public String getShortCode() {
        return shortCode;
    }

    public SystemRole getSystemRole() {
        return systemRole;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPicture() {
        return userPicture;
    }

    public String getUserTypeId() {
        return userTypeId;
    }

    public boolean isLockApp() {
        return lockApp;
    }

    // Compares lowercased toString texts, so it still matches if the texts differ only in case. A
    // null systemRole gives false.
    public boolean isPanicButtonRole() {
        return (this.systemRole != null && this.systemRole.toString().toLowerCase().equals(SystemRole.PanicButton.toString().toLowerCase()));
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLogoutAfter(Integer logoutAfter) {
        this.logoutAfter = logoutAfter;
    }

    public void setLogoutType(LogoutType logoutType) {
        this.logoutType = logoutType;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRole(String servicesString) {
        this.userRole = servicesString;
    }

    public void setSystemRole(SystemRole systemRole) {
        this.systemRole = systemRole;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
