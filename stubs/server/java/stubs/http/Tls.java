package stubs.http;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;


/**
 * Stand-in (not the product's code): the TLS side of the HTTPS stand-in. Once per JVM it makes a
 * self-signed certificate for gw.messenger.example, sticker-cdn.example, localhost and 127.0.0.1 with the
 * JDK's keytool, and makes this JVM trust it: the default SSLContext and HttpsURLConnection's default socket
 * factory trust the JDK's CA certificates plus this one certificate. Host names are checked as usual.
 */
final class Tls {

    private static final String ALIAS = "k-messenger-stand-in";
    private static SSLContext server;
    private static Path certificateFile;

    private Tls() {
    }

    /**
     * The server side, from the JDK's own TLS provider (SunJSSE) and handed to Netty as a plain SSLEngine: under
     * Robolectric, Conscrypt is installed as a JVM provider too, and Netty's own JDK context set-up fails on it.
     */
    static synchronized SSLContext serverContext() throws Exception {
        if (server == null) {
            setUpJdkTls();
            char[] password = UUID.randomUUID().toString().toCharArray();
            KeyStore keys = makeCertificate(password);
            Certificate certificate = keys.getCertificate(ALIAS);
            trust(certificate);
            certificateFile = Files.createTempFile("stand-in", ".cer");
            certificateFile.toFile().deleteOnExit();
            Files.write(certificateFile, certificate.getEncoded());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            server = SSLContext.getInstance("TLS", "SunJSSE");
            server.init(keyManagers.getKeyManagers(), null, null);
        }
        return server;
    }

    /** The certificate of the running stand-in, for another JVM on this machine to trust (see {@link #trust(Path)}). */
    static synchronized Path certificateFile() {
        return certificateFile;
    }

    /** Makes this JVM trust the certificate of a stand-in that another JVM runs. */
    static synchronized void trust(Path certificate) throws Exception {
        setUpJdkTls();
        try (InputStream in = Files.newInputStream(certificate)) {
            trust(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    /**
     * Robolectric puts Conscrypt first among the JVM's security providers, and the JDK's TLS code can't set up
     * its named groups on Conscrypt's EC parameters: it is set up once (JVM-wide) with Conscrypt out of the way.
     */
    private static void setUpJdkTls() throws Exception {
        Provider[] providers = Security.getProviders();
        List<Provider> moved = new ArrayList<>();
        for (Provider provider : providers) {
            if (provider.getClass().getName().startsWith("org.conscrypt.")) {
                moved.add(provider);
                Security.removeProvider(provider.getName());
            }
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, null, null);
            context.createSSLEngine();
        } finally {
            for (int i = moved.size() - 1; i >= 0; i--) {
                Security.insertProviderAt(moved.get(i), 1);
            }
        }
    }

    private static KeyStore makeCertificate(char[] password) throws Exception {
        Path dir = Files.createTempDirectory("stand-in-tls");
        Path file = dir.resolve("server.p12");
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                    "-dname", "CN=gw.messenger.example",
                    "-ext", "SAN=dns:gw.messenger.example,dns:sticker-cdn.example,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make the stand-in's certificate: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, password);
            }
            return keys;
        } finally {
            Files.deleteIfExists(file);
            Files.delete(dir);
        }
    }

    private static void trust(Certificate certificate) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        Path caCerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(caCerts)) {
            try (InputStream in = Files.newInputStream(caCerts)) {
                trusted.load(in, null);
            }
        } else {
            trusted.load(null, null);
        }
        trusted.setCertificateEntry(ALIAS, certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
