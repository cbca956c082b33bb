package com.pelberen.sdk;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.OrganizationUrls;
import com.pelberen.sdk.models.OrganizationUrlsResponse;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.XmppMessage;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.RegisterState;
import com.google.gson.Gson;
import com.pelberen.sdk.services.xmpp.XmppService;

import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.chat2.ChatManager;
import org.pjsip.pjsua2.CallOpParam;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.koin.core.context.GlobalContext;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.net.model.RegistrationResponse;
import app.sip.SipService;
import app.sip.events.CallStateEvent;
import app.sip.events.PttEvent;
import app.sip.events.RegisterEvent;
import app.sip.pjsip.PjSipAdapter;
import app.chat.XmppMessageBatch;
import app.core.SdkManagerImpl;
import app.core2.SettingsStore;
import app.helpers.EventBusRegistry;
import okhttp3.internal.tls.OkHostnameVerifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The push-to-talk SDK of the started app: its XMPP service, as the app's SDK manager creates it, signs user 5001 in
 * to a prosody started here, sends a chat message to 5002 and gets 5002's answer back.
 */
@RunWith(RobolectricTestRunner.class)
public class PttSdkTest {

    private final BlockingQueue<XmppMessage> received = new LinkedBlockingQueue<>();

    @Before
    public void deviceKeyStore() {
        FakeAndroidKeyStore.install();
    }

    /** Each test's Application starts Koin again. */
    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stopKoin();
    }

    @Subscribe
    public void onEvent(XmppMessageBatch batch) {
        received.addAll(batch.messages);
    }

    @Test
    public void chatsThroughXmppServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // prosody refuses to run as root: as root the stand-in is started as prosody's own user
        File data = new File(Files.setPosixFilePermissions(Files.createTempDirectory("ptt-xmpp"),
                PosixFilePermissions.fromString("rwxrwxrwx")).toFile(), "data");
        List<String> command = new ArrayList<>(List.of("stubs/xmpp-server/run.sh", "--port", "" + port, "--data", data.getPath()));
        if ("root".equals(System.getProperty("user.name"))) command.addAll(0, List.of("runuser", "-u", "prosody", "--"));
        Process prosody = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(data.getPath() + ".out")).start();
        XMPPTCPConnection peer = null;
        try {
            awaitPort(port);
            SSLContext trusted = trustServerCertificate(new File(data, "widebridgecloud.com.crt"));

            Context app = ApplicationProvider.getApplicationContext();
            SdkManagerImpl sdk = SdkManagerImpl.getInstance(app);
            SettingsStore settings = sdk.getSettingsProvider();
            OrganizationUrls.INSTANCE.initialize(app);
            OrganizationUrls.INSTANCE.saveOrganizationUrls(new OrganizationUrlsResponse("synch", null, null, null, null,
                    null, "127.0.0.1", null, null, null, null));
            SettingsModel model = new SettingsModel(settings.getSettingsModel());
            model.setXmppPort("" + port);
            settings.updateSettings(model);
            settings.updateAccountCredentials("1001", "5001", "Responder#2026", "Responder", null, null, null, "Responder#2026");
            EventBusRegistry.registerFor(this, EventBusType.XMPP);

            XmppService xmpp = sdk.getXmppService();
            xmpp.start();
            for (int i = 0; i < 100 && !xmpp.isConnectedAndAuthenticated(); i++) idle(200);
            assertTrue("SDK signed in to XMPP", xmpp.isConnectedAndAuthenticated());

            peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("widebridgecloud.com")
                    .setHostAddress(InetAddress.getLoopbackAddress()).setPort(port).setCustomSSLContext(trusted)
                    .setUsernameAndPassword("5002", "Dispatcher#2026").build());
            peer.connect().login();
            BlockingQueue<String> peerInbox = new LinkedBlockingQueue<>();
            ChatManager peerChats = ChatManager.getInstanceFor(peer);
            peerChats.addIncomingListener((from, message, chat) -> peerInbox.add(from + ": " + message.getBody()));

            assertNotNull(xmpp.sendMessageIfReady("5002", "Where are you?", null, false, null, null));
            assertEquals("5001@widebridgecloud.com: Where are you?", peerInbox.poll(20, TimeUnit.SECONDS));

            peerChats.chatWith(JidCreate.entityBareFrom("5001@widebridgecloud.com")).send("At the gate");
            XmppMessage answer = received.poll(20, TimeUnit.SECONDS);
            assertNotNull("answer reached the SDK", answer);
            assertEquals("5002", answer.getFrom());
            assertEquals("At the gate", answer.getMessage());
        } finally {
            EventBusRegistry.unregisterAll(this);
            if (peer != null) peer.disconnect();
            prosody.destroy();
            prosody.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private final List<String> sipStates = new CopyOnWriteArrayList<>();
    private volatile String callId;

    @Subscribe(priority = 100)
    public void onEvent(RegisterEvent event) {
        sipStates.add("register " + event.state);
    }

    @Subscribe(priority = 100)
    public void onEvent(CallStateEvent event) {
        callId = event.getCall().getCallId();
        sipStates.add("call " + event.getState());
    }

    @Subscribe(priority = 100)
    public void onEvent(PttEvent event) {
        sipStates.add("ptt " + event.state);
    }

    /** A PTT session to 5002 through the app's voice service and SIP side on the pjsua2 stand-in. */
    @Test
    public void pttSessionMovesThroughItsStates() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        SdkManagerImpl sdk = SdkManagerImpl.getInstance(app);
        SettingsStore settings = sdk.getSettingsProvider();
        settings.updateAccountCredentials("1001", "5001", "Responder#2026", "Responder", null, null, null, "Responder#2026");
        SettingsModel model = new Gson().fromJson("{userName: '5001', registerDomain: '127.0.0.1', proxyDomain: '127.0.0.1'}",
                RegistrationResponse.class).toSettingsModel();
        EventBusRegistry.registerFor(this, EventBusType.SIP);
        try {
            SipService sip = sdk.getSipService();
            // as the SDK manager's initialize() does it: SIP started, then the registration's settings applied
            for (int i = 0; i < 50 && sip.getRegisterState() != RegisterState.Registered; i++) {
                sip.start();
                settings.updateSettings(model);
                idle(200);
            }
            assertEquals(RegisterState.Registered, sip.getRegisterState());

            assertTrue(sdk.getVoipService().openPtt("5002", MediaType.Audio, false));
            await("call Inviting");
            // the PTT server answers the INVITE with 200 OK
            Field calls = PjSipAdapter.class.getDeclaredField("activeCalls");
            calls.setAccessible(true);
            CallOpParam ok = new CallOpParam();
            ok.setStatusCode(200);
            ((org.pjsip.pjsua2.Call) ((Map<?, ?>) calls.get(PjSipAdapter.getInstance(app))).get(callId)).answer(ok);
            await("call Connected");

            sip.stopRegistration();
            await("call Disconnected");
            System.out.println("SIP states: " + sipStates);
            assertEquals(RegisterState.NotRegistered, sip.getRegisterState());
        } finally {
            EventBusRegistry.unregisterAll(this);
        }
    }

    private void await(String state) throws InterruptedException {
        for (int i = 0; i < 50 && !sipStates.contains(state); i++) idle(100);
        assertTrue(state + " in " + sipStates, sipStates.contains(state));
    }

    private static void idle(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(millis);
    }

    private static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
        throw new AssertionError("prosody did not open port " + port);
    }

    /**
     * As a device is told to trust a server: its certificate goes into the system trust store, and the platform's
     * own hostname verifier checks the names in it.
     */
    private static SSLContext trustServerCertificate(File certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (FileInputStream in = new FileInputStream(certificate)) {
            store.setCertificateEntry("xmpp", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File file = new File(certificate.getParentFile().getPath() + ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }
}
