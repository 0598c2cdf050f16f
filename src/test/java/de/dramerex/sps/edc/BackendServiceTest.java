/*
 * Starts the backend service in-process through its main method, with a temporary config that
 * points sink and source at temp directories, then drives it over HTTP with one shared client. The
 * tests cover the alive, receiver, sink and source endpoints, and the fallback to storage beside
 * the classes when both paths are empty. In child JVMs they also check that a missing config, or
 * one that names a directory, ends the process with exit code zero and a message. Nothing here
 * stops a started service, so each start call leaves another server running on its own port.
 */
package de.dramerex.sps.edc;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackendServiceTest {
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * One directory for the whole class, so sink/data persists between tests; the sink test relies
     * on no other test posting to the base service's sink.
     */
    @TempDir
    static Path dir;
    static String base;

    @BeforeAll
    static void startService() throws Exception {
        Path sink = Files.createDirectories(dir.resolve("sink"));
        Path source = Files.createDirectories(dir.resolve("source"));
        Files.writeString(source.resolve("hello.txt"), "hello");
        base = start("sink.path=" + sink + "\nsource.path=" + source + "\n");
    }

    /** Starts the service through main on a free port, given as the second argument; returns its base URL. */
    static String start(String config) throws Exception {
        Path file = Files.writeString(Files.createTempFile(dir, "config", ".properties"), config);
        // Binding port 0 lets the OS pick a free port, and closing the socket at once releases it
        // for the service to bind.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The test continues after main returns, so main must start the server without blocking.
        BackendService.main(new String[]{file.toString(), String.valueOf(port)});
        return "http://localhost:" + port;
    }

    static HttpResponse<String> send(String method, String url, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aliveAnswers200() throws Exception {
        assertEquals(200, send("GET", base + "/alive", "").statusCode());
    }

    @Test
    void receiverLogsBody() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before the assertion reads it.
        System.setOut(new PrintStream(log, true));
        try {
            assertEquals(200, send("POST", base + "/receiver", "ping").statusCode());
        } finally {
            System.setOut(out);
        }
        // Checked after System.out is restored, so a failure message still reaches the console.
        assertTrue(log.toString().contains("Receiver - request Body: ping"), log.toString());
    }

    @Test
    void sinkStoresLastPostOnly() throws Exception {
        Path data = dir.resolve("sink/data");
        // A PUT is answered with 200 but must not create the data file.
        assertEquals(200, send("PUT", base + "/sink", "put").statusCode());
        assertFalse(Files.exists(data));
        // The longer first body makes the test fail if the second write only overwrites the start
        // of the file and leaves trailing bytes.
        send("POST", base + "/sink", "first, longer body");
        assertEquals(200, send("POST", base + "/sink", "second").statusCode());
        assertEquals("second", Files.readString(data));
    }

    @Test
    void sourceServesFiles() throws Exception {
        assertEquals("hello", send("GET", base + "/source/hello.txt", "").body());
        assertEquals(404, send("GET", base + "/source/missing.txt", "").statusCode());
    }

    @Test
    void emptyPathsFallBackBesideTheJar() throws Exception {
        // Under Maven the code runs from target/classes, so "beside the jar" is target/.
        Path storage = Path.of("target", "blobstorage");
        Path sink = Files.createDirectories(storage.resolve("sink"));
        Files.writeString(Files.createDirectories(storage.resolve("source")).resolve("fallback.txt"), "beside");
        // Empty values select the fallback, which resolves to target/blobstorage when running from
        // target/classes.
        String url = start("sink.path=\nsource.path=\n");
        send("POST", url + "/sink", "fallback");
        assertEquals("fallback", Files.readString(sink.resolve("data")));
        assertEquals("beside", send("GET", url + "/source/fallback.txt", "").body());
    }

    @Test
    void missingConfigExitsWithZero() throws Exception {
        // A child JVM is used because the expected outcome is the process exiting, which
        // in-process would end the test run.
        ProcessBuilder noPath = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", BackendService.class.getName());
        noPath.environment().remove("BACKEND_SERVICE_CONFIG");
        assertExitsWithZero(noPath, "Properties path is null!");
        ProcessBuilder directory = new ProcessBuilder(noPath.command());
        directory.environment().put("BACKEND_SERVICE_CONFIG", dir.toString());
        assertExitsWithZero(directory, "Could not find properties file!");
    }

    static void assertExitsWithZero(ProcessBuilder builder, String message) throws Exception {
        // Merging stderr into stdout finds the message on either stream, and reading all output
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        assertTrue(output.contains(message), output);
    }
}
