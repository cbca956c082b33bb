package app.calllog;

import androidx.test.core.app.ApplicationProvider;

import com.pelberen.sdk.models.CallLog;
import com.pelberen.sdk.models.PttState;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.sip.events.PttEvent;
import start.HostKeyStore;

import static org.junit.Assert.assertEquals;

/**
 * The service's once-a-second save of new call logs runs while it is started, and stops with it (at sign-out).
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogServiceTest {

    @Test
    public void stopEndsThePeriodicSave() throws Exception {
        HostKeyStore.INSTANCE.install();
        List<CallLog> saved = Collections.synchronizedList(new ArrayList<>());
        CallLogService service = new CallLogService() {
            @Override
            protected void saveLogs(ArrayList<CallLog> pending) {
                saved.addAll(pending);
            }
        };
        service.context = ApplicationProvider.getApplicationContext();
        service.contacts = new ContactServiceBase();
        service.executor = Executors.newSingleThreadExecutor();
        service.initStorage();

        service.start();
        service.onEvent(new PttEvent("u1", PttState.Pending, false, MediaType.Audio, null, false));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        service.executor.submit(() -> { }).get();
        assertEquals(2, saved.size());

        service.stop();
        service.onEvent(new PttEvent("u2", PttState.Pending, false, MediaType.Audio, null, false));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        service.executor.submit(() -> { }).get();
        assertEquals(2, saved.size());
    }
}
