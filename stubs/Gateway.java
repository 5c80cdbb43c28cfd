// Stand-in for the gateway https://gateway.example:443, not the real one; run from the project root:
// java stubs/Gateway.java
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import javax.net.ssl.*;

public class Gateway {

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        keyStore.load(new FileInputStream("stubs/gateway.p12"), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(keyStore, "secret".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/redirect-to")) {
                exchange.getResponseHeaders().set("Location", exchange.getRequestURI().getQuery().substring("url=".length()));
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\nclient: "
                        + ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal() + "\n").getBytes("UTF-8"));
                exchange.getRequestBody().transferTo(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("started");
    }
}
