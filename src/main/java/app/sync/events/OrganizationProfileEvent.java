package app.sync.events;

import com.pelberen.sdk.models.OrganizationProfile;

/**
 * The organization's profile, received over XMPP.
 */
public class OrganizationProfileEvent {
    public final OrganizationProfile organizationProfile;

    public OrganizationProfileEvent(OrganizationProfile organizationProfile) {
        this.organizationProfile = organizationProfile;
    }

    public OrganizationProfile getOrganizationProfile() {
        return organizationProfile;
    }

    @Override
    public String toString() {
        return "OrganizationProfileEvent{" + "organizationProfile=" + organizationProfile + "}";
    }
}
