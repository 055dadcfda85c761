/*
 * Runs HttpTask against a local HTTPS server that echoes back each request's method, path with
 * query, platform header, content type and body. Setup makes a self-signed key pair with keytool
 * and builds one SSL context that both serves that key and trusts it, installed as the default for
 * HttpsURLConnection. The run helper starts a task, then polls while running the main looper until
 * the completion listener fills its result. The path picks the server's answer: /missing gives
 * 404, and /cached gives 304 after its first hit.
 */
package com.beldavel.LLActivity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private HttpsServer server;
    private String base;
    /**
     * Counts requests to /cached paths only; the first one gets a full 200 body and each later one
     * a bodyless 304.
     */
    private int cacheHits;

    @Before
    public void startServer() throws Exception {
        Robolectric.buildActivity(LLActivity.class).setup();
        File store = File.createTempFile("server", ".p12");
        // createTempFile leaves an empty file behind, which keytool would try to open as an
        // existing store; deleting it lets keytool create a new one at that path.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        // Draining the merged output keeps keytool from blocking on a full pipe before waitFor,
        // and exit code 0 confirms the store was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This replaces the default factory for HttpsURLConnection in this JVM, so connections
        // HttpTask opens use it unless they set their own.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = exchange.getRequestMethod() + " " + path + " platform=" + exchange.getRequestHeaders().getFirst("platform")
                    + " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " body=" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A path starting with /missing still gets the echoed body, only with status 404.
            int code = path.startsWith("/missing") ? 404 : 200;
            // For /cached, cacheHits++ > 0 is false on the first hit (0 > 0) and true from the
            // second on, which answers 304 with length -1, meaning no body.
            if (path.startsWith("/cached") && cacheHits++ > 0) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String[] run(HttpRequest request) throws InterruptedException {
        // The slots hold the status code, the response text and whether the listener ran on the
        // main looper; a null code means no answer has come yet.
        String[] result = new String[3];
        new HttpTask().setCompleteListener((code, response) -> {
            result[0] = String.valueOf(code);
            result[1] = response;
            result[2] = String.valueOf(Looper.myLooper() == Looper.getMainLooper());
        }).execute(request);
        // Waits at most 1000 rounds of 10 ms, about ten seconds, and each idle runs the main
        // looper so a listener posted there can fill the array.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void getSendsPlatformHeaderAndOptions() throws Exception {
        HttpRequest request = new HttpRequest(base + "/get");
        request.getOptions().put("a", "1");
        request.getOptions().put("b", "2");
        String[] result = run(request);
        assertEquals("200", result[0]);
        // Options become a query string in insertion order, the absent Content-Type prints as
        // null, and the echoed text comes back with a trailing newline the handler never writes.
        assertEquals("GET /get?a=1&b=2 platform=android type=null body=\n", result[1]);
        assertEquals("listener on the main thread", "true", result[2]);
    }

    @Test
    public void postSendsBodyAndHeaders() throws Exception {
        HttpRequest request = new HttpRequest(base + "/post");
        request.setPostBody("{\"k\":1}".getBytes(StandardCharsets.UTF_8));
        request.setContentType("application/json");
        request.setConnectTimeout(5000);
        request.setReadTimeout(5000);
        String[] result = run(request);
        assertEquals("200", result[0]);
        assertEquals("POST /post platform=android type=application/json body={\"k\":1}\n", result[1]);
    }

    @Test
    public void notModifiedReturnsTheCachedBody() throws Exception {
        // The first request gets the 200 body; the second gets a 304, and the task is expected to
        // hand back the earlier body with that code.
        String first = run(new HttpRequest(base + "/cached"))[1];
        String[] second = run(new HttpRequest(base + "/cached"));
        assertEquals("304", second[0]);
        assertEquals(first, second[1]);
        assertTrue(first.startsWith("GET /cached"));
    }

    @Test
    public void errorBodyAndFailedRequest() throws Exception {
        String[] missing = run(new HttpRequest(base + "/missing"));
        assertEquals("404", missing[0]);
        assertTrue(missing[1].startsWith("GET /missing"));

        // With the server stopped the connection fails, which the listener sees as code 0 with a
        // null response.
        server.stop(0);
        String[] failed = run(new HttpRequest(base + "/gone"));
        assertEquals("0", failed[0]);
        assertNull(failed[1]);
    }
}
