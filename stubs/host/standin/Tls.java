/*
 * Part of the stand-in for the SDK's servers (see StandInServer): their TLS identity, a
 * self-signed certificate for 127.0.0.1 and its key (stubs/host/standin/tls.pem, made for these
 * stand-ins with openssl). The ad core fetches creative packages only over https, so the server
 * also listens with TLS; the device trusts the certificate as a user-installed CA (a trust store
 * holding it, named by the JVM's javax.net.ssl.trustStore settings).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {
    private static final char[] PASSWORD = "standin".toCharArray();

    private Tls() {
    }

    /** The server side: the certificate and its key. */
    static SSLContext serverContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pem("PRIVATE KEY")));
        keys.setKeyEntry("server", key, PASSWORD, new Certificate[]{certificate()});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** The device side: the default trust store becomes one that holds the certificate. */
    static synchronized void trust() throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            return;
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", certificate());
        File store = File.createTempFile("standin-trust", ".p12");
        store.deleteOnExit();
        try (OutputStream out = new FileOutputStream(store)) {
            trusted.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
    }

    private static Certificate certificate() throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem("CERTIFICATE")));
    }

    /** The DER bytes of the block of this kind in tls.pem. */
    private static byte[] pem(String kind) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/host/standin/tls.pem")), StandardCharsets.US_ASCII);
        String begin = "-----BEGIN " + kind + "-----";
        int start = text.indexOf(begin) + begin.length();
        return Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END " + kind + "-----")));
    }
}
