/*
 * Reads the proxy auto-config (PAC) file that the proxy settings name and picks the proxy for a
 * target URL. Without a JavaScript engine in the JVM, the script is not run: the proxy list comes
 * from the return values of FindProxyForURL, whose first PROXY (or HTTP/HTTPS) entry is used;
 * a script that returns only DIRECT, or a file that cannot be read, gives a direct connection.
 * The file is read once per URL.
 */
package com.zenrodor.java.network.proxy;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.http.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProxyAutoConfigHelper {

    private static final Pattern RETURN_VALUE = Pattern.compile("return\\s*[\"']([^\"']*)[\"']");
    private static final Map<String, Proxy> proxies = new ConcurrentHashMap<>();

    private ProxyAutoConfigHelper() {
    }

    public static Proxy getProxy(URL pacUrl, URI target) {
        return getProxy(pacUrl, target.toString());
    }

    public static Proxy getProxy(URL pacUrl, String target) {
        return proxies.computeIfAbsent(pacUrl.toString(), key -> readProxy(pacUrl));
    }

    private static Proxy readProxy(URL pacUrl) {
        String script;
        try {
            URLConnection connection = pacUrl.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                script = new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Logger.getNetwork().errorWithException("proxy-auto-config read", e);
            return Proxy.NO_PROXY;
        }
        Matcher matcher = RETURN_VALUE.matcher(script);
        while (matcher.find()) {
            for (String entry : matcher.group(1).split(";")) {
                String[] parts = entry.trim().split("\\s+");
                if (parts.length == 2 && (parts[0].equalsIgnoreCase("PROXY") || parts[0].equalsIgnoreCase("HTTP")
                        || parts[0].equalsIgnoreCase("HTTPS"))) {
                    int colon = parts[1].lastIndexOf(':');
                    String host = colon < 0 ? parts[1] : parts[1].substring(0, colon);
                    int port = colon < 0 ? HttpConstants.HTTP_PORT : Integer.parseInt(parts[1].substring(colon + 1));
                    return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
                }
            }
        }
        return Proxy.NO_PROXY;
    }
}
