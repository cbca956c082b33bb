package app.device;

import androidx.test.core.app.ApplicationProvider;

import com.pelberen.sdk.services.contactsService.ContactServiceBase;
import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core2.SettingsStore;
import events.XmppSettingsEvent;

import static org.junit.Assert.assertEquals;

/** A newer settings snapshot from another device brings its muted contacts to this one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserSettingSyncManagerTest {

    @Test
    public void remoteMutesListIsApplied() {
        List<String> calls = new ArrayList<>();
        UserSettingSyncManager sync = new UserSettingSyncManager() {};
        sync.context = ApplicationProvider.getApplicationContext();
        sync.userSettingsProvider = new SettingsStore();
        sync.contactsManager = new ContactServiceBase() {
            @Override
            public ArrayList<String> getMutedPttIds() {
                return new ArrayList<>(Arrays.asList("u2", "u3"));
            }

            @Override
            public boolean setMute(String id, boolean mute) {
                calls.add(id + "=" + mute);
                return false;
            }
        };
        UserSettingsExtensionElement element = new UserSettingsExtensionElement();
        element.setContent("{\"lastModifyDate\":\"2024-05-01T10:00:00.000Z\",\"settings\":{\"mutes\":\"u1,u2\"}}");

        sync.onEvent(new XmppSettingsEvent(element));

        assertEquals(Arrays.asList("u3=false", "u1=true"), calls);
    }
}
