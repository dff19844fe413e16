package com.zenrodor.java.amazons3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The S3 stand-in of stubs/s3 (S3Proxy over an in-memory store) for the S3 tests of both parts
 * and Hotbox, started once per test run through its own start.sh (resolving S3Proxy takes a while
 * the first time) and stopped when the JVM ends. Each service host gets a port of 127.0.0.1;
 * requests keep their own Host header, which the signature covers.
 */
public final class S3Server {
    public static final String KEY = "test-access-key";
    public static final String SECRET = "test-secret-key";
    public static final String AMAZON = "s3.amazonaws.com";
    public static final String HOTBOX = "hb.cldmail.ru";
    /** one bucket per test class, so that their listings stay apart */
    public static final List<String> BUCKETS = List.of("s3-001", "s3-002", "hotbox");

    private static S3Server shared;

    private final Map<String, Integer> ports = new HashMap<>();

    private S3Server() throws IOException {
        List<String> command = new java.util.ArrayList<>(List.of("bash", Paths.get("stubs/s3/start.sh").toAbsolutePath().toString(),
                "--identity", KEY, "--credential", SECRET, "--vhost", AMAZON, "--vhost", HOTBOX));
        for (String bucket : BUCKETS) {
            command.addAll(List.of("--bucket", bucket));
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (String line = reader.readLine(); !"ready".equals(line); line = reader.readLine()) {
            if (line == null) {
                throw new IOException("stubs/s3/start.sh failed (needs Maven and a JDK): " + output);
            }
            output.append(line).append('\n');
            int equals = line.indexOf('=');
            if (equals > 0 && line.substring(equals + 1).matches("\\d+")) {
                ports.put(line.substring(0, equals), Integer.parseInt(line.substring(equals + 1)));
            }
        }
        new Thread(() -> reader.lines().forEach(line -> { })).start();
    }

    public static synchronized S3Server shared() throws IOException {
        if (shared == null) {
            shared = new S3Server();
        }
        return shared;
    }

    /** the zenrodor.hosts value that points the service host and its buckets' hosts at the stand-in */
    public String hosts(String service) {
        String base = "http://127.0.0.1:" + ports.get(service);
        return service + "=" + base + "," + BUCKETS.stream().map(bucket -> bucket + "." + service + "=" + base).collect(Collectors.joining(","));
    }
}
