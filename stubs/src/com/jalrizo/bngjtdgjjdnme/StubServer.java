package com.jalrizo.bngjtdgjjdnme;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The stand-in for the hosts the playlists name: a small HTTP server that serves the files of its
 * own folder (stubs/). Settings (System properties):
 * <ul>
 * <li>stubs.dir  - the folder served, default "stubs" (relative to the working directory)</li>
 * <li>stubs.host - the address to bind and to publish, default "localhost"</li>
 * <li>stubs.port - the port, default 8089; 0 takes any free port</li>
 * </ul>
 * On start it sets stubs.url (http://host:port), which Playlist reads to resolve "stubs:/path"
 * locations. A missing file answers 404. A file NAME.headers next to NAME adds its "Key: value"
 * lines to the response headers of NAME (e.g. icy-name for the live stream). A path under /slow/
 * serves the file at the rest of the path throttled to 4 KB every 100 ms (for cancel tests).
 * <p>
 * Tests: {@code StubServer server = StubServer.start();} ... {@code server.stop();}
 * Command line: {@code java stubs/src/com/jalrizo/bngjtdgjjdnme/StubServer.java}
 */
public class StubServer
{
    public static final String DIR_PROPERTY = "stubs.dir";
    public static final String HOST_PROPERTY = "stubs.host";
    public static final String PORT_PROPERTY = "stubs.port";
    public static final String URL_PROPERTY = "stubs.url";

    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static
    {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("m3u", "audio/x-mpegurl");
        TYPES.put("pls", "audio/x-scpls");
        TYPES.put("rss", "application/rss+xml");
        TYPES.put("xml", "application/xml");
        TYPES.put("json", "application/json");
        TYPES.put("html", "text/html");
        TYPES.put("txt", "text/plain");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("png", "image/png");
    }

    private final HttpServer server;
    private final File root;
    private final String url;

    private StubServer(HttpServer server, File root, String host)
    {
        this.server = server;
        this.root = root;
        this.url = "http://" + host + ":" + server.getAddress().getPort();
    }

    /** Starts a server as the System properties say and publishes its address in stubs.url. */
    public static StubServer start() throws IOException
    {
        String host = System.getProperty(HOST_PROPERTY, "localhost");
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "8089"));
        File root = new File(System.getProperty(DIR_PROPERTY, "stubs")).getCanonicalFile();

        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        final StubServer stub = new StubServer(http, root, host);

        http.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                stub.serve(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        System.setProperty(URL_PROPERTY, stub.url);
        return stub;
    }

    /** http://host:port, without a trailing slash. */
    public String getUrl()
    {
        return url;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            boolean slow = path.startsWith("/slow/");

            if (slow)
            {
                path = path.substring("/slow".length());
            }

            File file = new File(root, path).getCanonicalFile();

            if (!file.getPath().startsWith(root.getPath()) || !file.isFile())
            {
                byte[] body = ("Not found: " + path + "\n").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
                return;
            }

            exchange.getResponseHeaders().set("Content-Type", typeOf(file.getName()));
            addHeaders(exchange, new File(file.getPath() + ".headers"));

            if ("HEAD".equals(exchange.getRequestMethod()))
            {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }

            exchange.sendResponseHeaders(200, file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = exchange.getResponseBody();

            try
            {
                byte[] buffer = new byte[slow ? 4096 : 8192];
                int n;

                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);

                    if (slow)
                    {
                        out.flush();
                        pause(100);
                    }
                }
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static void pause(long millis) throws IOException
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
    }

    private static void addHeaders(HttpExchange exchange, File headers) throws IOException
    {
        if (!headers.isFile())
        {
            return;
        }

        String text = new String(java.nio.file.Files.readAllBytes(headers.toPath()), "UTF-8");

        for (String line : text.split("\r?\n"))
        {
            int colon = line.indexOf(':');

            if (colon > 0)
            {
                exchange.getResponseHeaders().set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    private static String typeOf(String name)
    {
        int dot = name.lastIndexOf('.');
        String type = (dot >= 0) ? TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return (type != null) ? type : "application/octet-stream";
    }

    public static void main(String[] args) throws IOException
    {
        StubServer stub = start();
        System.out.println("Serving " + stub.root + " at " + stub.getUrl());
    }
}
