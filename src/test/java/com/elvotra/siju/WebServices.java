package com.elvotra.siju;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.rules.ExternalResource;

/**
 * Local stand-ins for the HTTP services the app names, reached under their own host names through
 * the test hosts file: the app backend (http://services.siju.test/, port 80) and, over HTTPS on
 * port 443 with a test certificate the JVM is made to trust, the sign-in and Gmail REST hosts
 * (accounts.google.com, www.googleapis.com). Each answers "METHOD path" with the body a test gives
 * (404 otherwise) and keeps the requests it got.
 */
public class WebServices extends ExternalResource {

    private final MockWebServer backend = new MockWebServer();
    private final MockWebServer google = new MockWebServer();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final boolean withGoogle;
    private SSLSocketFactory savedFactory;

    static {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
    }

    public WebServices(boolean withGoogle) {
        this.withGoogle = withGoogle;
    }

    /** The body answered to "METHOD path" (e.g. "POST /loginByPhone"). */
    public void reply(String request, String body) {
        replies.put(request, body);
    }

    /** The body of the first request to "METHOD path", or null. */
    public String body(String request) {
        for (RecordedRequest r : requests) {
            if ((r.getMethod() + " " + r.getPath()).equals(request)) {
                return r.getBody().clone().readUtf8();
            }
        }
        return null;
    }

    @Override
    protected void before() throws Throwable {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String body = replies.get(request.getMethod() + " " + request.getPath());
                return body == null ? new MockResponse().setResponseCode(404).setBody("{}")
                        : new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            }
        };
        backend.setDispatcher(dispatcher);
        backend.start(InetAddress.getByName("services.siju.test"), 80);
        if (withGoogle) {
            HeldCertificate certificate = new HeldCertificate.Builder().commonName("accounts.google.com")
                    .addSubjectAlternativeName("accounts.google.com").addSubjectAlternativeName("www.googleapis.com").build();
            google.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            google.setDispatcher(dispatcher);
            google.start(InetAddress.getByName("accounts.google.com"), 443);
            trust(certificate);
        }
    }

    /** Makes the JVM's default trust (OkHttp's and HttpsURLConnection's) accept the test certificate. */
    private void trust(HeldCertificate certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("services", certificate.certificate());
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    @Override
    protected void after() {
        try {
            backend.shutdown();
            if (withGoogle) {
                google.shutdown();
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
                System.clearProperty("javax.net.ssl.trustStoreType");
                HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
