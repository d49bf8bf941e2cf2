package lordeRio.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * Runs the server stand-in (stubs/server) in its own JVM, as the app's hosts would be, and reads
 * its state. Its listeners bind the address the build's hosts file points the app's hosts at.
 */
public final class ServerStandIn {

    private static Process s_process;

    private ServerStandIn() {
    }

    /** A fresh server for each test of a class: {@code @Rule public final TestRule server = ServerStandIn.perTest();} */
    public static TestRule perTest() {
        // ExternalResource runs before() ahead of each test and after() once it ends, whether the
        // test passed or failed.
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                start();
            }

            @Override
            protected void after() {
                try {
                    stop();
                } catch (InterruptedException e) {
                    // after() cannot throw a checked exception, so the interrupt flag is set again
                    // for the runner to see.
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    /** Starts a fresh server from the seed data; stops one still running first. */
    public static synchronized void start() throws Exception {
        start(null);
    }

    /** As start(), from another seed file; null means the project's own (stubs/server/seed.json). */
    public static synchronized void start(Path seed) throws Exception {
        // Ends any process left over from an earlier test or a failed start before a second one
        // tries to bind the same address.
        stop();
        // This is the same java binary the tests run on, so the child uses the same runtime.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The keystore passed to the child is server.p12 in this folder, which is
        // target/stub-certs under the working directory unless stub.certs.dir says otherwise.
        String certs = System.getProperty("stub.certs.dir", "target/stub-certs");
        // stub.classpath has no default: when it is unset the list holds null and builder.start()
        // throws NullPointerException; stub.host defaults to 127.0.0.1.
        List<String> command = new ArrayList<>(Arrays.asList(java,
                "-cp", System.getProperty("stub.classpath"),
                "-Dstub.host=" + System.getProperty("stub.host", "127.0.0.1"),
                "-Dstub.keystore=" + certs + "/server.p12"));
        // The path is passed as given; a relative one resolves against the child's working
        // directory, which is this JVM's, since the builder sets none.
        if (seed != null) {
            command.add("-Dstub.seed=" + seed);
        }
        command.add("stubserver.StandInServer");
        ProcessBuilder builder = new ProcessBuilder(command);
        // stderr goes to the test's own stderr so startup errors show in the build output; stdout
        // stays piped so the first line can be read below.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        s_process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(s_process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the child prints its first line; if the child exits first, this is null.
        String line = out.readLine();
        // Anything but READY, including null, stops the process and fails with that first line in
        // the message.
        if (!"READY".equals(line)) {
            stop();
            throw new IllegalStateException("server stand-in did not start: " + line);
        }
    }

    /** As start(), from a copy of the project's seed data that {@code change} has altered. */
    public static synchronized void startWithSeed(Consumer<JsonObject> change) throws Exception {
        // Reads the project seed from the working directory; getAsJsonObject throws
        // IllegalStateException if its top level is not a JSON object.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // change edits the parsed tree in place, and the tree as it stands afterwards is what gets
        // written.
        change.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The file lasts until this test JVM exits, so each call leaves one temp file until then.
        file.toFile().deleteOnExit();
        start(file);
    }

    /**
     * With nothing running this does nothing; otherwise it asks the process to end, waits up to 10
     * seconds, and clears the field whether or not it has exited.
     */
    public static synchronized void stop() throws InterruptedException {
        if (s_process != null) {
            s_process.destroy();
            s_process.waitFor(10, TimeUnit.SECONDS);
            s_process = null;
        }
    }

    /**
     * Sends a JSON request to the API host as another client would (bearer may be null), to make
     * input such as many adverts or leads; returns the answer's body, failing on an HTTP error.
     */
    public static String send(String method, String path, String bearer, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.classifieds.example" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            connection.setDoOutput(true);
            // json must not be null; the body is always written, and getResponseCode below sends
            // the request and reads the status.
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            // Any status of 400 or above throws with method, path and code; the error body is not
            // read.
            if (connection.getResponseCode() >= 400) {
                throw new IllegalStateException(method + " " + path + ": HTTP " + connection.getResponseCode());
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder body = new StringBuilder();
                // Lines are joined without their line breaks, which leaves a JSON body's meaning
                // unchanged.
                for (String line; (line = in.readLine()) != null; ) {
                    body.append(line);
                }
                return body.toString();
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }

    /** The server's whole state: users, adverts, leads, alerts, reports, resets, images. */
    public static JsonObject state() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.classifieds.example/_stub/state").openConnection();
        // For a status of 400 or above, getInputStream throws IOException, so a failed state read
        // fails the test.
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
