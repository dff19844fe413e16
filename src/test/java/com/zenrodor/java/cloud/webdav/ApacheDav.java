package com.zenrodor.java.cloud.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The WebDAV stand-in of stubs/webdav (Debian's apache2 with mod_dav) for the WebDAV tests of both
 * parts, started through its own start.sh on free ports of 127.0.0.1: /dav asks for Basic,
 * /dav-digest for Digest authentication, both on one data folder, plain and over https with a
 * self-signed certificate.
 */
public final class ApacheDav implements AutoCloseable {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    private final Map<String, String> values = new HashMap<>();

    private ApacheDav() throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("bash", Paths.get("stubs/webdav/start.sh").toAbsolutePath().toString());
        builder.environment().put("WEBDAV_USERS", USER + ":" + PASSWORD);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("stubs/webdav/start.sh failed (needs apache2, apache2-utils, openssl): " + output);
        }
        for (String line : output.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                values.put(line.substring(0, equals), line.substring(equals + 1).trim());
            }
        }
    }

    public static ApacheDav start() throws IOException, InterruptedException {
        return new ApacheDav();
    }

    /** http://127.0.0.1:port + path, e.g. path "/dav/" */
    public String http(String path) {
        return "http://127.0.0.1:" + values.get("port") + path;
    }

    /** https://127.0.0.1:tls_port + path, with the self-signed certificate */
    public String https(String path) {
        return "https://127.0.0.1:" + values.get("tls_port") + path;
    }

    public X509Certificate certificate() throws Exception {
        try (InputStream in = Files.newInputStream(Path.of(values.get("dir"), "server.crt"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Override
    public void close() throws Exception {
        long pid = Long.parseLong(values.get("pid"));
        ProcessHandle.of(pid).ifPresent(handle -> {
            handle.destroy();
            handle.onExit().join();
        });
        try (var paths = Files.walk(Path.of(values.get("dir")))) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
