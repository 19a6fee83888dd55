package com.lantavio.webcardio;

import com.lantavio.webcardio.domain.interactor.OfflineRegisterDeviceInteractor;
import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.model.RegDeviceResponse;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the replacement cloud server (stubs/server/CloudServer.java) on a free localhost port for a
 * test class and points the app's base URL setting at it.
 */
public class CloudServerRule extends ExternalResource {
    public static final String USER = "nurse@example.com", PASSWORD = "secret-pw";
    public File dataDir;
    public String baseUrl;
    private Process process;

    @Override
    protected void before() throws Exception {
        dataDir = Files.createTempDirectory("cloud").toFile();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/CloudServer.java", "0",
                dataDir.getPath(), "--user", USER + ":" + PASSWORD + ":Nina Nurse:S-7:H-3")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Future<String> line = Executors.newSingleThreadExecutor().submit(out::readLine);
        baseUrl = line.get(60, TimeUnit.SECONDS).replaceAll(".* on ", "");
        System.setProperty(APIUtils.BASE_URL_PROPERTY, baseUrl);
    }

    @Override
    protected void after() {
        System.clearProperty(APIUtils.BASE_URL_PROPERTY);
        process.destroy();
    }

    /** What the server stored for a device (its JSON record), or "" when it has none. */
    public String device(String deviceId) throws Exception {
        File f = new File(dataDir, "devices/" + deviceId + ".json");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** How many requests the server answered with this operation and status. */
    public long count(String operation, int status) throws Exception {
        File log = new File(dataDir, "requests.log");
        return !log.exists() ? 0 : Files.readAllLines(log.toPath()).stream().filter(l -> l.equals(operation + " " + status)).count();
    }

    /** Registration outcomes as events: the session token, the error message, or which id was rejected. */
    public static OfflineRegisterDeviceInteractor.ResponseCallback registration(final Events events) {
        return new OfflineRegisterDeviceInteractor.ResponseCallback() {
            @Override
            public void onSuccess() {
                events.add("hospitalIdRejected");
            }

            @Override
            public void onResponse(RegDeviceResponse response) {
                events.add(response.getToken());
            }

            @Override
            public void onError(String message) {
                events.add(message);
            }

            @Override
            public void onFailure() {
                events.add("patchRejected");
            }
        };
    }

    /** Callback events in arrival order; next() waits at most 30 s for one. */
    public static class Events {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        public void add(Object event) {
            queue.add(String.valueOf(event));
        }

        public String next() throws InterruptedException {
            String e = queue.poll(30, TimeUnit.SECONDS);
            return e == null ? "timeout" : e;
        }
    }
}
