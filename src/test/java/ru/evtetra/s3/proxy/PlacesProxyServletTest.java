/*
 * Integration tests that launch stubs/Gateway.java as a separate JVM, start the proxy through
 * Main.main with a keystore name and password, then send requests to localhost:9999 and compare
 * them with the text the gateway echoes back. Setup order matters: the gateway must report
 * "started" before the proxy starts, and redirect following is turned off so redirect responses
 * reach the tests unchanged. The tests share the DataCert singleton, so a test that changes it
 * puts the original values back.
 */
package ru.evtetra.s3.proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.ssl.SSLContexts;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlacesProxyServletTest {

    private static Process gateway;

    @BeforeClass
    public static void start() throws Exception {
        // Replaces any keystore left by an earlier run in the directory that Main.getCurrentPath
        // returns for Main.
        Files.copy(Paths.get("stubs/client.p12"), Paths.get(Main.getCurrentPath(Main.class), "client.p12"), StandardCopyOption.REPLACE_EXISTING);
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Gateway.java").redirectErrorStream(true).start();
        // Blocks until the gateway prints its first line; because stderr is merged into stdout, a
        // startup error shows up here and fails the assertion.
        assertEquals("started", new Scanner(gateway.getInputStream(), "UTF-8").nextLine());
        Main.main(new String[]{"client.p12", "secret"});
        // This setting is static and applies to every HttpURLConnection, so a 302 reaches the test
        // with its Location header intact.
        HttpURLConnection.setFollowRedirects(false);
    }

    @AfterClass
    public static void stop() {
        gateway.destroy();
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:9999" + path).openConnection();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // The "\A" delimiter makes next() return the whole body as one token; an empty body throws
        // NoSuchElementException.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void forwardsGetAndPostWithClientCertificate() throws Exception {
        // The expected text is the gateway's echo: the method, the path with its query, then the
        // subject of the client certificate the proxy presented.
        assertEquals("GET /places?city=Tver\nclient: CN=places-client\n", read(open("/places?city=Tver")));
        HttpURLConnection post = open("/orders");
        post.setDoOutput(true);
        post.getOutputStream().write("name=Tver".getBytes("UTF-8"));
        assertEquals("POST /orders\nclient: CN=places-client\nname=Tver", read(post));
    }

    @Test
    public void rewritesRedirectsToThisProxy() throws Exception {
        // The gateway copies the url parameter into Location unchanged, so both the port-less and
        // the :9999 forms must come back pointing at this proxy.
        assertEquals("http://localhost:9999/landed", open("/redirect-to?url=https://localhost/landed").getHeaderField("Location"));
        assertEquals("http://localhost:9999/x", open("/redirect-to?url=https://localhost:9999/x").getHeaderField("Location"));
    }

    @Test
    public void wrongPasswordFallsBackToPlainClient() throws Exception {
        DataCert.instant().fill("client.p12", "wrong");
        try {
            assertEquals(0, new PlacesProxyServlet().createHttpClientInstance().getSslContextFactory().getIncludeProtocols().length);
        } finally {
            // Restores the password even when the assertion fails, because JUnit does not fix the
            // order of tests and later ones need the working client.
            DataCert.instant().fill("client.p12", "secret");
        }
    }

    @Test
    public void connectTunnelCarriesHttpsToTheGateway() throws Exception {
        // Connecting through an HTTP proxy makes the client send CONNECT, and the proxy must relay
        // the TLS bytes to the gateway; here the client certificate comes from this test's own key
        // material, and every server certificate is accepted.
        HttpsURLConnection tunnel = (HttpsURLConnection) new URL("https://gateway.example/tunnel")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9999)));
        tunnel.setSSLSocketFactory(SSLContexts.custom()
                .loadKeyMaterial(new File("stubs/client.p12"), "secret".toCharArray(), "secret".toCharArray())
                .loadTrustMaterial((chain, authType) -> true).build().getSocketFactory());
        assertEquals("GET /tunnel\nclient: CN=places-client\n", read(tunnel));
    }
}
