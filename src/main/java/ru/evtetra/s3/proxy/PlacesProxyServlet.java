/*
 * Transparent proxy servlet that sends each request to the fixed gateway over TLS with a client
 * certificate, and rewrites redirects so clients stay on the local port 9999 endpoint. The
 * client's PKCS12 store file name and password come from DataCert, so DataCert must be filled
 * before Jetty creates the client.
 */
package ru.evtetra.s3.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.ssl.SSLContexts;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.servlets.ProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class PlacesProxyServlet extends ProxyServlet.Transparent {

    @Override
    protected HttpURI proxyHttpURI(String scheme, String serverName, int serverPort, String uri) {
        return new HttpURI(URI.create("https://gateway.example:443" + uri));
    }

    @Override
    protected HttpClient createHttpClientInstance() {
        try {
            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            String path = "/" + DataCert.instant().getFileName();
            // The store is looked up next to the application's jar or class folder rather than in
            // the working directory.
            File certificate = new File(Main.getCurrentPath(getClass()) + path);
            try (InputStream keyStoreInput = new FileInputStream(certificate)) {
                keyStore.load(keyStoreInput, DataCert.instant().getPass().toCharArray());
            }
            // The same password opens the store and unlocks its private key.
            final SSLContext sslContext = SSLContexts.custom()
                    .loadKeyMaterial(keyStore, DataCert.instant().getPass().toCharArray())
                    .loadTrustMaterial(new TrustStrategy() {
                        @Override
                        public boolean isTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                            return true;
                        }
                    }
                    ).build();

            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setSslContext(sslContext);
            sslContextFactory.setIncludeProtocols("TLSv1.2");
            sslContextFactory.setTrustAll(true);
            return new HttpClient(sslContextFactory);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, such as a missing file or wrong password, the error is printed and
            // the default client is used, so requests go out without the client certificate.
            return super.createHttpClientInstance();
        }
    }

    @Override
    protected String filterResponseHeaderValue(String headerName, String headerValue, HttpServletRequest request) {
        if (headerName.equalsIgnoreCase("location")) {
            if (!headerValue.contains("9999")) {
                headerValue = headerValue.replace("localhost", "localhost:9999");
            }
            return headerValue.replaceFirst("^https", "http");
        }
        return super.filterResponseHeaderValue(headerName, headerValue, request);
    }

    @Override
    public String getHostHeader() {
        return "localhost:9999";
    }
}
