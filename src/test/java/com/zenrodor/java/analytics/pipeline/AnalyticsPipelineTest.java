package com.zenrodor.java.analytics.pipeline;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.net.httpserver.HttpServer;
import com.zenrodor.java.analytics.AnalyticsActivity;
import com.zenrodor.java.analytics.EntryPoint;
import com.zenrodor.java.analytics.api.NamedItem;
import com.zenrodor.java.analytics.builder.PipelineBuilderImpl;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.processing.ProcessResult;
import com.zenrodor.java.util.FileUtils2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The analytics upload against a local server on 127.0.0.1: the persister keeps each activity in
 * its file until the server's answer says it is done with it (201, or 400 for a schema failure),
 * and keeps it for a later try on 429 (and 500, the same branch).
 */
class AnalyticsPipelineTest {

    public static class Opened extends NamedItem {
        @JsonProperty("screen")
        public String screen = "settings";

        @Override
        public String getName() {
            return "opened";
        }
    }

    private HttpServer server;
    private volatile int status;
    private volatile String answer;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();
    private final List<ProcessResult> results = new CopyOnWriteArrayList<>();

    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        // the logger asks the platform for the build type
        AppInfo.provider = TestPlatform.release();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v0", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            headers.add(Map.of("Authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")),
                    "Environment-Token", String.valueOf(exchange.getRequestHeaders().getFirst("Environment-Token")),
                    "Protocol-Version", String.valueOf(exchange.getRequestHeaders().getFirst("Protocol-Version"))));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** the persister, then bulks of {bulkSize}, then the upload operator, as the pipeline builder chains them */
    private Persister<AnalyticsActivity> pipeline(String file, int bulkSize) {
        UploadOperator operator = new UploadOperator(NetworkManager.getInstance().getRequestExecutor(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v0", "app-key", "product");
        operator.addListener((result, message, count) -> results.add(result));
        return new Persister(new Batcher(operator, bulkSize, 10), file, 10);
    }

    private void send(int status, String answer, String file) throws Exception {
        this.status = status;
        this.answer = answer;
        pipeline(file, 1).process(new AnalyticsActivity(new Opened(), false));
    }

    @Test
    void createdUploadsTheActivitiesAndDropsThemFromTheStore() throws Exception {
        String file = dir.resolve("analytics.db").toString();
        send(201, "", file);

        assertEquals(List.of(ProcessResult.Processed), results);
        assertEquals(0, FileUtils2.readLines(file).size());
        String body = bodies.get(0);
        assertTrue(body.startsWith("{\"activities\":["), body);
        assertTrue(body.contains("\"activityName\":\"opened\""), body);
        assertTrue(body.contains("\"screen\":\"settings\""), body);
        assertEquals(Map.of("Authorization", "Bearer app-key", "Environment-Token", "product", "Protocol-Version", "1"),
                headers.get(0));
    }

    @Test
    void schemaFailureDropsTheActivities() throws Exception {
        String file = dir.resolve("analytics.db").toString();
        send(400, "Validation of json-schema failed.", file);

        assertEquals(List.of(ProcessResult.CannotProcess), results);
        assertEquals(0, FileUtils2.readLines(file).size());
    }

    @Test
    void tooManyRequestsKeepsTheActivitiesForTheNextTry() throws Exception {
        // the executor itself backs off and repeats a 429 a few times before it hands it over
        String file = dir.resolve("analytics.db").toString();
        send(429, "Too many requests within a given amount of time.", file);

        assertEquals(List.of(ProcessResult.TryAgainLater), results);
        assertEquals(1, FileUtils2.readLines(file).size());

        // the next pipeline on the same store sends the kept activity first, then the new one
        results.clear();
        int sent = bodies.size();
        send(201, "", file);
        assertEquals(List.of(ProcessResult.Processed, ProcessResult.Processed), results);
        assertEquals(sent + 2, bodies.size());
        assertEquals(0, FileUtils2.readLines(file).size());
    }

    @Test
    void aServerErrorKeepsTheActivitiesForTheNextTry() throws Exception {
        String file = dir.resolve("analytics.db").toString();
        send(500, "", file);

        assertEquals(List.of(ProcessResult.TryAgainLater), results);
        assertEquals(1, FileUtils2.readLines(file).size());
    }

    @Test
    void anyOtherAnswerIsAnErrorAndKeepsTheActivities() throws Exception {
        String file = dir.resolve("analytics.db").toString();
        send(400, "Missing field", file);

        assertEquals(List.of(ProcessResult.Error), results);
        assertEquals(1, FileUtils2.readLines(file).size());
    }

    @Test
    void activitiesGoOutInBulksOnceABulkIsFull() throws Exception {
        String file = dir.resolve("analytics.db").toString();
        status = 201;
        answer = "";
        Persister<AnalyticsActivity> pipeline = pipeline(file, 2);

        pipeline.process(new AnalyticsActivity(new Opened(), false));
        assertEquals(0, bodies.size());
        assertEquals(1, FileUtils2.readLines(file).size());

        pipeline.process(new AnalyticsActivity(new Opened(), false));
        assertEquals(1, bodies.size());
        assertEquals(2, bodies.get(0).split("\"activityName\"").length - 1);
        assertEquals(0, FileUtils2.readLines(file).size());
    }

    @Test
    void theEntryPointGoesOnSendingAfterAnErrorAnswer() throws Exception {
        status = 400;
        answer = "Missing field";
        PipelineBuilderImpl builder = new PipelineBuilderImpl(Executors.newSingleThreadScheduledExecutor());
        builder.persist(dir.resolve("analytics.db").toString(), 10).batch(1, 10);
        builder.setOperator(NetworkManager.getInstance().getRequestExecutor(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v0", "app-key", "product");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        EntryPoint entryPoint = EntryPoint.create(builder, () -> true, executor);

        entryPoint.enqueue(new AnalyticsActivity(new Opened(), false));
        entryPoint.enqueue(new AnalyticsActivity(new Opened(), false));
        for (int i = 0; i < 100 && bodies.size() < 2; i++) {
            Thread.sleep(50);
        }
        executor.shutdownNow();

        // the first answer is an error; the second activity still goes out
        assertEquals(2, bodies.size());
    }
}
