package com.pelberen.sdk.services.xmpp;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.OrganizationUrls;
import com.pelberen.sdk.models.OrganizationUrlsResponse;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.XmppMessage;
import com.pelberen.sdk.services.contactsService.ContactServiceBase;
import com.pelberen.sdk.services.teamService.TeamService;

import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.chat.XmppMessageBatch;
import app.core2.SettingsManager;
import app.device.AndroidNetKeeperController;
import app.device.NetKeeperSingleton;
import app.helpers.EventBusRegistry;
import okhttp3.internal.tls.OkHostnameVerifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The push-to-talk SDK's XmppService signs user 5001 in to a prosody started here (TLS required), sends a chat
 * message to 5002 and gets 5002's answer back as the SDK's message batch.
 */
@RunWith(RobolectricTestRunner.class)
public class PttSdkTest {

    private final BlockingQueue<XmppMessage> received = new LinkedBlockingQueue<>();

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
        // open to all: run as root, the stand-in runs prosody as prosody's own user
        File data = new File(Files.setPosixFilePermissions(Files.createTempDirectory("ptt-xmpp"),
                PosixFilePermissions.fromString("rwxrwxrwx")).toFile(), "data");
        Process prosody = new ProcessBuilder("stubs/xmpp-server/run.sh", "--port", "" + port, "--data", data.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(data.getPath() + ".out")).start();
        XmppService xmpp = new XmppService();
        XMPPTCPConnection peer = null;
        try {
            awaitPort(port);
            X509TrustManager trusted = trustServerCertificate(new File(data, "widebridgecloud.com.crt"));

            // The settings as sign-in stores them: the organisation's XMPP host, the port, the user's XMPP password.
            Context app = ApplicationProvider.getApplicationContext();
            SettingsManager settings = SettingsManager.getInstance(app);
            OrganizationUrls.INSTANCE.initialize(app);
            OrganizationUrls.INSTANCE.saveOrganizationUrls(new OrganizationUrlsResponse("synch", null, null, null, null,
                    null, "127.0.0.1", null, null, null, null));
            SettingsModel model = new SettingsModel(settings.getSettingsModel());
            model.setXmppPort("" + port);
            settings.updateSettings(model);
            settings.updateAccountCredentials("1001", "5001", "Responder#2026", "Responder", null, null, null, "Responder#2026");
            EventBusRegistry.registerFor(this, EventBusType.XMPP);

            // Wired as AppXmppService.initServices does, less its database-backed services (SQLCipher has no JVM
            // build): contacts and team kept in memory.
            xmpp.appContext = app;
            xmpp.settingsProvider = settings;
            xmpp.netKeeper = NetKeeperSingleton.getInstance(app);
            xmpp.connectivityMonitor = AndroidNetKeeperController.getInstance(app);
            xmpp.contactsService = new ContactServiceBase();
            xmpp.teamService = new TeamService();
            xmpp.start();
            for (int i = 0; i < 100 && !xmpp.isConnectedAndAuthenticated(); i++) idle(200);
            assertTrue("SDK signed in to XMPP", xmpp.isConnectedAndAuthenticated());

            peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("widebridgecloud.com")
                    .setHostAddress(InetAddress.getLoopbackAddress()).setPort(port).setCustomX509TrustManager(trusted)
                    .setUsernameAndPassword("5002", "Dispatcher#2026").build());
            peer.connect().login();
            BlockingQueue<String> peerInbox = new LinkedBlockingQueue<>();
            ChatManager peerChats = ChatManager.getInstanceFor(peer);
            peerChats.addIncomingListener((from, message, chat) -> peerInbox.add(from + ": " + message.getBody()));

            assertNotNull(xmpp.sendMessageIfReady("5002", "Where are you?", null, false, null, null));
            assertEquals("5001@widebridgecloud.com: Where are you?", peerInbox.poll(20, TimeUnit.SECONDS));

            peerChats.chatWith(JidCreate.entityBareFrom("5001@widebridgecloud.com")).send("At the gate");
            XmppMessage answer = null;
            for (int i = 0; i < 40 && answer == null; i++) {
                idle(500); // the SDK hands messages on in 500 ms batches on its own looper
                answer = received.poll(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull("answer reached the SDK", answer);
            assertEquals("5002", answer.getFrom());
            assertEquals("At the gate", answer.getMessage());
        } finally {
            EventBusRegistry.unregisterAll(this);
            xmpp.disconnect(true, true);
            if (peer != null) peer.disconnect();
            prosody.destroy();
            prosody.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Lets the clock that the app's loopers follow move on by millis, as real time does. */
    private static void idle(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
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
     * hostname verifier (Android's is OkHostnameVerifier) checks the names in it. Returns a trust manager for the peer.
     */
    private static X509TrustManager trustServerCertificate(File certificate) throws Exception {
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
        return (X509TrustManager) factory.getTrustManagers()[0];
    }
}
