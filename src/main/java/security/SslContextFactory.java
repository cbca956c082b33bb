package security;

import android.content.Context;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS trust for the XMPP connection: a server certificate is accepted when the system trusts it
 * or when it chains to the organization CA bundled with the app (res/raw/certca).
 */
public final class SslContextFactory {
    private static final Logger LOG = LoggerFactory.getLogger("SslContextFactory");

    private SslContextFactory() {
    }

    /**
     * The trust manager itself, for Smack 4.4: it re-initialises a custom SSLContext with the trust manager set by
     * setCustomX509TrustManager (the platform default when none), so a connection must be given this one.
     */
    public static X509TrustManager createTrustManager(Context context) throws GeneralSecurityException {
        X509TrustManager system = trustManager(null);
        X509TrustManager bundled = null;
        try (InputStream in = context.getResources().openRawResource(com.pelberen.sdk.R.raw.certca)) {
            Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("certca", ca);
            bundled = trustManager(keyStore);
        } catch (Exception e) {
            LOG.warn("create(): bundled CA not loaded, using the system trust only: {}", e.toString());
        }

        final X509TrustManager extra = bundled;
        X509TrustManager combined = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (extra == null) {
                        throw e;
                    }
                    extra.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };

        return combined;
    }

    private static X509TrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }
}
