/*
 * Runs a Jetty server on localhost port 9999 that forwards every request path to a fixed HTTPS
 * gateway through PlacesProxyServlet. The first two program arguments go to the DataCert singleton
 * before the server starts, because the servlet reads its certificate settings from there when it
 * creates its HTTP client.
 */
package ru.evtetra.s3.proxy;

import java.io.File;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Main {

    public static void main(String[] args) {
        for (String x : args) {
            System.out.println(x);
        }
        // At least two arguments are required; with fewer, args[1] throws
        // ArrayIndexOutOfBoundsException and the server never starts.
        DataCert.instant().fill(args[0], args[1]);
        Server myServer = getServer();
        try {
            myServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Server getServer() {
        Server myServer = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("localhost");
        connector.setPort(9999);
        myServer.setConnectors(new Connector[]{connector});

        ConnectHandler proxy = new ConnectHandler();
        myServer.setHandler(proxy);

        // The context is nested inside the ConnectHandler, so CONNECT requests are tunnelled by it
        // and all other requests fall through to the servlet.
        ServletContextHandler context = new ServletContextHandler(proxy, "/", ServletContextHandler.SESSIONS);
        ServletHolder proxyServlet = new ServletHolder(PlacesProxyServlet.class);
        proxyServlet.setInitParameter("ProxyTo", "https://gateway.example:443");
        proxyServlet.setInitParameter("Prefix", "/");

        context.addServlet(proxyServlet, "/*");
        return myServer;
    }

    @SuppressWarnings("rawtypes")
    public static String getCurrentPath(Class clazz) throws Exception {
        // Gives the directory that holds the jar or class folder the class was loaded from.
        return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getAbsolutePath();
    }

}
