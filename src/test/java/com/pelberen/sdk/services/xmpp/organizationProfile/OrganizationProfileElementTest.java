package com.pelberen.sdk.services.xmpp.organizationProfile;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** An organization profile survives Java serialization, its default location included. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OrganizationProfileElementTest {

    @Test
    public void defaultLocationSurvivesSerialization() throws Exception {
        Location location = new Location("");
        location.setLatitude(32.08);
        location.setLongitude(34.78);
        OrganizationProfileElement element = new OrganizationProfileElement.OrganizationProfileElementBuilder()
                .setOrgName("Org").setDefaultLocation(location).build();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(element);
        }
        OrganizationProfileElement copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (OrganizationProfileElement) in.readObject();
        }

        assertEquals(0, copy.compareTo(element));
        assertEquals(34.78, copy.getDefaultLocation().getLongitude(), 0);
    }
}
