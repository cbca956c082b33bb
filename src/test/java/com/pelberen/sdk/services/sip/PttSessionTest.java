package com.pelberen.sdk.services.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.test.core.app.ApplicationProvider;

import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.RegisterState;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.autologout.NetworkCallbackReceiver;
import app.calls.PttVoipService;
import app.calls.ServiceRegistry;
import app.core2.SettingsManager;
import app.helpers.EventBusRegistry;
import app.sip.SipService;
import app.sip.SipServiceImpl;
import app.sip.events.CallStateEvent;
import app.sip.events.PttEvent;
import app.sip.events.RegisterEvent;
import start.HostKeyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's SIP service registers the signed-in user's account on the pjsua2 stand-in; then the user talks to user
 * 5002 through the SDK's VoIP service as the app's channel screen does (select, press PTT, release). The session moves
 * through its call and PTT states as the stack's callbacks report them, and ends when nobody has talked for the
 * session's time. The stand-in plays the far end, which answers and grants the floor (stubs/android/org/pjsip/pjsua2).
 */
@RunWith(RobolectricTestRunner.class)
// SQLCipher's native library has no host build: Robolectric turns System.loadLibrary into a no-op in the packages it
// instruments, here the SDK's chat service, which loads it before opening its databases (stubs/robolectric stands
// for the library's classes).
@Config(instrumentedPackages = "com.pelberen.sdk.services.chatService")
public class PttSessionTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Subscribe
    public void onEvent(RegisterEvent e) {
        events.add("register " + e.state);
    }

    @Subscribe
    public void onEvent(CallStateEvent e) {
        events.add("call " + e.state);
    }

    @Subscribe
    public void onEvent(PttEvent e) {
        events.add("ptt " + e.state);
    }

    @Test
    public void pttSessionMovesThroughItsStates() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        EventBusRegistry.registerFor(this, EventBusType.SIP);

        // The device's network is up, as the SDK's network callback learns it from the system.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // Signed in as the responder (5001), with the SIP settings as sign-in stores them.
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.updateAccountCredentials("1001", "5001", "Responder#2026", "Responder", null, null, "token-5001", "Responder#2026");
        settings.updateDisplayNameAndPriority("Responder", 1); // as the SDK's manager applies the user's profile
        SettingsModel model = new SettingsModel(settings.getSettingsModel());
        model.setRegisterDomain("localhost");
        model.setRegisterPort("5060");
        model.setUseRegistrar(true);

        // The SIP service as SdkManagerImpl builds it. Its stack adapter comes up on the service's own thread (the
        // service answers NotRegistered until then), and the services it takes reach the SDK's databases, whose keys
        // live in the Android key store: the host's stand-in for that first.
        HostKeyStore.INSTANCE.install();
        SipService sip = SipServiceImpl.getInstance(app);
        for (int i = 0; i < 300 && sip.getRegisterState() == RegisterState.NotRegistered; i++) Thread.sleep(100);
        new NetworkCallbackReceiver(app).onAvailable(cm.getActiveNetwork());
        // As the SDK's manager starts: the SIP service, then the settings, which register the account.
        sip.start();
        settings.updateSettings(model);
        assertEquals("register Registered", next());
        assertEquals(RegisterState.Registered, sip.getRegisterState());

        // Talk to a user as the app's channel screen does: select the contact and press PTT on the SDK's VoIP service
        // (as SdkManagerImpl builds it), which calls the contact asking for the floor; then release.
        PttVoipService voip = ServiceRegistry.getInstance(app);
        voip.selectContact("5002", false, 0);
        assertTrue("session started", voip.openPtt("5002", MediaType.Audio, false));
        List<String> seen = new ArrayList<>();
        while (!seen.contains("ptt Active")) seen.add(next());
        assertEquals(Arrays.asList("call Inviting", "call Connecting", "call Connecting", "call Connected"), only("call", seen));
        assertEquals(Arrays.asList("ptt Pending", "ptt Active"), only("ptt", seen));

        assertTrue("floor released", voip.stopAllPtt());
        assertEquals("ptt None", next());
        // Nobody talks for the session's time (30 s in the settings): the SDK ends the session.
        seen.clear();
        int seconds = 0;
        for (; seconds < 40 && !seen.contains("call Disconnected"); seconds++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
            events.drainTo(seen);
        }
        assertEquals(Arrays.asList("call Disconnected"), only("call", seen));
        assertTrue("ended after " + seconds + " s", seconds >= 30);
        EventBusRegistry.unregisterAll(this);
    }

    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("next state reported", event);
        return event;
    }

    private static List<String> only(String kind, List<String> seen) {
        List<String> result = new ArrayList<>();
        for (String s : seen) if (s.startsWith(kind + " ")) result.add(s);
        return result;
    }
}
