/*
 * Runs the app's cloud interactors and repositories against the server that CloudServerRule holds
 * for the whole class: login, offline and online device registration, phone status, FCM token,
 * extended duration, live mode acknowledgement, diary upload, procedure completion, and data and
 * log file uploads. Callbacks add what they receive to an Events queue that each test reads back
 * in order, and results are also checked in the server's device record, which server.device
 * returns as JSON text. Tests needing a session token first register a device, and tests that
 * point the base URL property elsewhere restore it in a finally block so later tests reach the
 * server again.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantavio.webcardio.CloudServerRule;
import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.domain.interactor.CloudUploadInteractor;
import com.lantavio.webcardio.domain.interactor.ConfirmExtendedDurationInteractor;
import com.lantavio.webcardio.domain.interactor.DiaryUploadInteractor;
import com.lantavio.webcardio.domain.interactor.FcmTokenUpdateInteractor;
import com.lantavio.webcardio.domain.interactor.LiveModeAckInteractor;
import com.lantavio.webcardio.domain.interactor.LogFileUploadInteractor;
import com.lantavio.webcardio.domain.interactor.LoginInteractor;
import com.lantavio.webcardio.domain.interactor.OfflineRegisterDeviceInteractor;
import com.lantavio.webcardio.domain.interactor.PhoneStatusUpdateInteractor;
import com.lantavio.webcardio.domain.interactor.ProcedureCompleteInteractor;
import com.lantavio.webcardio.domain.interactor.model.PatientInfo;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;
import com.lantavio.webcardio.domain.interactor.model.network.login.LoginResponseData;
import com.lantavio.webcardio.resources.R;
import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.model.login.LoginResponse;
import com.lantavio.webcardion.network.api.retrofit.implementation.AuthRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.LiveModeAckRequest;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.PhoneStatus;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.SessionInfo;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.User;
import com.lantavio.webcardion.network.api.retrofit.service.ConfirmExtendedDurationService;
import com.lantavio.webcardion.network.api.retrofit.service.FcmTokenUpdateService;
import com.lantavio.webcardion.network.api.retrofit.service.LiveModeAckService;
import com.lantavio.webcardion.network.api.retrofit.service.PhoneStatusUpdateService;

import com.sun.net.httpserver.HttpServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Each cloud call through the app's interactors and repositories against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CloudInteractorsTest {
    /**
     * One server for every test in the class; each test uses its own patch IDs, so device records
     * do not clash.
     */
    @ClassRule
    public static final CloudServerRule server = new CloudServerRule();
    /**
     * JUnit makes a new instance per test, so each test starts with an empty queue. Values come
     * back as strings, which is why an int status or long request ID is compared with its string
     * form.
     */
    private final CloudServerRule.Events events = new CloudServerRule.Events();

    @Test
    public void login() throws Exception {
        LoginInteractor.ResponseCallback callback = new LoginInteractor.ResponseCallback() {
            @Override
            public void onSuccess(LoginResponseData data) {
                // Joins name, staff ID, hospital ID and whether expiry lies in the future, so one
                // string comparison covers all of them.
                events.add(data.name + "/" + data.staffId + "/" + data.hospitalId + "/" + (data.expireTime > System.currentTimeMillis()));
            }

            @Override
            public void onError(int status) {
                events.add(status);
            }
        };
        new LoginInteractorImpl().execute(CloudServerRule.USER, CloudServerRule.PASSWORD, callback);
        assertEquals("Nina Nurse/S-7/H-3/true", events.next());
        // A wrong password reaches onError with the login-failed string resource ID.
        new LoginInteractorImpl().execute(CloudServerRule.USER, "wrong", callback);
        assertEquals(String.valueOf(R.string.msg_login_failed), events.next());
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the call cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(APIUtils.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort + "/clinical/");
        try {
            new LoginInteractorImpl().execute(CloudServerRule.USER, CloudServerRule.PASSWORD, callback);
            // A connection failure maps to the unknown-error resource, not to login-failed.
            assertEquals(String.valueOf(R.string.msg_login_failed_unknown_error), events.next());
        } finally {
            // Restores the base URL, since later tests in this class share the property.
            System.setProperty(APIUtils.BASE_URL_PROPERTY, server.baseUrl);
        }
    }

    /**
     * Builds a patient whose record ID is the only field that differs between calls.
     */
    private PatientInfo patient(String recordId) {
        PatientInfo patientInfo = new PatientInfo();
        patientInfo.hospitalRecordId = recordId;
        patientInfo.age = 61;
        patientInfo.sex = "MALE";
        patientInfo.patientPhone = "+15550100";
        return patientInfo;
    }

    /**
     * sleepDuration 12 and procedureDuration 48 show up in the server record as sync_interval and
     * duration.
     */
    private ProcedureInfo procedure(String deviceId, boolean recovery) {
        ProcedureInfo procedureInfo = new ProcedureInfo();
        procedureInfo.deviceId = deviceId;
        procedureInfo.isRecovery = recovery;
        procedureInfo.sleepDuration = 12;
        procedureInfo.procedureDuration = 48;
        procedureInfo.appVersion = "1.0";
        return procedureInfo;
    }

    /**
     * The events this callback adds are the session token on success and the error names checked
     * below.
     */
    private final OfflineRegisterDeviceInteractor.ResponseCallback registration = CloudServerRule.registration(events);

    /** Reports "ok" or "error" for the calls whose callbacks carry no data. */
    private class OkOrError implements PhoneStatusUpdateInteractor.ResponseCallback, ProcedureCompleteInteractor.ResponseCallback {
        @Override
        public void onSuccess() {
            events.add("ok");
        }

        @Override
        public void onError() {
            events.add("error");
        }
    }

    /**
     * Registers as a recovery with record ID "R-" plus the device ID and returns the first event,
     * which callers use as the session token.
     */
    private String register(String deviceId) throws Exception {
        new OfflineRegisterDeviceInteractorImpl().execute(patient("R-" + deviceId), procedure(deviceId, true), registration);
        return events.next();
    }

    @Test
    public void offlineRegistrationAndPhoneStatus() throws Exception {
        String token = register("P-100");
        String device = server.device("P-100");
        // The device record must hold the very token the callback reported.
        assertTrue(device, device.contains("\"token\":\"" + token + "\""));
        assertTrue(device, device.contains("\"sync_interval\":12,\"duration\":48") && device.contains("\"hospital_record_id\":\"R-P-100\""));
        PhoneStatusUpdateInteractor.ResponseCallback callback = new OkOrError();
        PhoneStatus status = new PhoneStatus();
        status.batteryLevel = 77;
        status.cloudSessions = Arrays.asList(session("s-1", 1000, 2000));
        new PhoneStatusUpdateInteractorImpl().updateStatus(token, status, callback);
        assertEquals("ok", events.next());
        assertTrue(server.device("P-100").contains("\"battery_percentage\":77"));
        // An unknown token makes the status update end in onError.
        new PhoneStatusUpdateInteractorImpl().updateStatus("unknown", status, callback);
        assertEquals("error", events.next());
        // A recovery registration gets the sessions the server knows back.
        register("P-100");
        assertTrue(server.device("P-100").contains("\"session\":[{\"id\":\"s-1\",\"start\":1000,\"end\":2000}]"));
    }

    @Test
    public void offlineRegistrationErrorCodes() throws Exception {
        // An empty hospital record ID is refused before the patch is checked.
        new OfflineRegisterDeviceInteractorImpl().execute(patient(""), procedure("P-200", true), registration);
        assertEquals("hospitalIdRejected", events.next());
        register("P-200");
        // The register call bound P-200 to R-P-200, so a different record ID is refused for that
        // patch.
        new OfflineRegisterDeviceInteractorImpl().execute(patient("R-other"), procedure("P-200", true), registration);
        assertEquals("patchRejected", events.next());
        // Any other code is retried three times before the error is reported.
        new OfflineRegisterDeviceInteractorImpl().execute(patient("R-P-200"), procedure("P-200", false), registration);
        assertEquals("Network Error", events.next());
        // Four 409 answers: the first request and its three retries.
        assertEquals(4, server.count("regDeviceWithId", 409));
    }

    @Test
    public void offlineRegistrationErrorWithoutReadableBody() throws Exception {
        // A gateway in front of the server answers 502 with an empty or a non-JSON body.
        String[] body = {""};
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // In the JDK HttpServer a length of -1 sends no body, so the empty reply has none at
            // all, while the HTML reply goes out with its exact length.
            exchange.sendResponseHeaders(502, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        gateway.start();
        System.setProperty(APIUtils.BASE_URL_PROPERTY, "http://localhost:" + gateway.getAddress().getPort() + "/clinical/");
        try {
            for (String reply : new String[]{"", "<html>Bad Gateway</html>"}) {
                body[0] = reply;
                new OfflineRegisterDeviceInteractorImpl().execute(patient("R-P-900"), procedure("P-900", true), registration);
                // The reply is the assertion message, naming which body failed.
                assertEquals(reply, "Network Error", events.next());
            }
        } finally {
            gateway.stop(0);
            System.setProperty(APIUtils.BASE_URL_PROPERTY, server.baseUrl);
        }
    }

    /**
     * Polls the server's count every 20 ms for up to 30 s; on timeout it returns quietly and the
     * next assertion fails instead.
     */
    private void awaitRequest(String operation, int status, long count) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (server.count(operation, status) < count && System.currentTimeMillis() < deadline) Thread.sleep(20);
    }

    @Test
    public void onlineRegistrationWithLoginToken() throws Exception {
        // The online interactor reports nothing to its caller, so the server's record is checked.
        new AuthRepository().login(new User(CloudServerRule.USER, CloudServerRule.PASSWORD), new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                events.add(response.body().getToken());
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                events.add(t);
            }
        });
        ProcedureInfo procedureInfo = procedure("P-300", false);
        procedureInfo.token = "unknown";
        // With a null callback only the server can show the result: an unknown token gets 401 and
        // leaves no device record, hence the empty string.
        new RegisterDeviceInteractorImpl().execute(patient("R-300"), procedureInfo, null);
        awaitRequest("regDevice", 401, 1);
        assertEquals("", server.device("P-300"));
        // The login token is taken only now; login ran while the first registration was tried.
        procedureInfo.token = events.next();
        new RegisterDeviceInteractorImpl().execute(patient("R-300"), procedureInfo, null);
        awaitRequest("regDevice", 200, 1);
        assertTrue(server.device("P-300").contains("\"hospital_record_id\":\"R-300\""));
    }

    @Test
    public void sessionCallsCarryOnlyTheGivenToken() {
        // Nothing is sent: request() builds the okhttp request each call would send, so its
        // headers can be read directly.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(server.baseUrl).addConverterFactory(GsonConverterFactory.create()).build();
        String url = server.baseUrl;
        for (okhttp3.Request request : Arrays.asList(
                retrofit.create(ConfirmExtendedDurationService.class).confirmExtendedDuration(url, "t-1", new ConfirmExtendedDuration()).request(),
                retrofit.create(LiveModeAckService.class).acknowledgeLiveMode(url, "t-1", new LiveModeAckRequest()).request(),
                retrofit.create(FcmTokenUpdateService.class).updateFcmToken(url, "t-1", new FcmTokenUpdate()).request(),
                retrofit.create(PhoneStatusUpdateService.class).updatePhoneStatus(url, "t-1", new PhoneStatus()).request())) {
            // The token header list must be exactly ["t-1"], with no second token added; the
            // operation header names the failing call.
            assertEquals(request.header("operation"), Arrays.asList("t-1"), request.headers("token"));
        }
    }

    @Test
    public void fcmTokenAndExtendedDuration() throws Exception {
        String token = register("P-400");
        // Records the echoed token on a response; onSuccess is what the interactor calls when the
        // update fails, as the unknown token case below shows.
        FcmTokenUpdateInteractor.ResponseCallback fcmCallback = new FcmTokenUpdateInteractor.ResponseCallback() {
            @Override
            public void onResponse(FcmTokenUpdate update) {
                events.add(update.fcmToken);
            }

            @Override
            public void onSuccess() {
                events.add("failed");
            }
        };
        FcmTokenUpdate update = new FcmTokenUpdate();
        update.patchId = "P-400";
        update.fcmToken = "fcm-1";
        new FcmTokenUpdateInteractorImpl().updateToken(token, update, fcmCallback);
        assertEquals("fcm-1", events.next());
        new FcmTokenUpdateInteractorImpl().updateToken("unknown", update, fcmCallback);
        assertEquals("failed", events.next());

        ConfirmExtendedDuration confirm = new ConfirmExtendedDuration();
        confirm.patchId = "P-400";
        // This long end time is echoed back and recorded in its string form.
        confirm.confirmedEndTime = 1700000000000L;
        new ConfirmExtendedDurationInteractorImpl().confirmExtendDuration(token, confirm, new ConfirmExtendedDurationInteractor.ResponseCallback() {
            @Override
            public void onResponse(ConfirmExtendedDuration response) {
                events.add(response.confirmedEndTime);
            }

            @Override
            public void onSuccess() {
                events.add("failed");
            }
        });
        assertEquals("1700000000000", events.next());
        // The server record keeps the FCM token from the successful update.
        assertTrue(server.device("P-400").contains("\"fcm_reg_id\":\"fcm-1\""));
    }

    @Test
    public void liveModeAcknowledgement() throws Exception {
        ProcedureInfo procedureInfo = procedure("P-500", false);
        procedureInfo.sessionToken = register("P-500");
        // The request ID and enabled flag are what reach the server.
        procedureInfo.liveModeRequestId = 77;
        procedureInfo.liveModeEnabled = true;
        LiveModeAckInteractor.ResponseCallback callback = new LiveModeAckInteractor.ResponseCallback() {
            @Override
            public void onSuccess() {
                events.add("failed");
            }

            @Override
            public void onAck(long requestId) {
                events.add(requestId);
            }
        };
        new LiveModeAckInteractorImpl().acknowledgeLiveMode(procedureInfo, callback);
        assertEquals("77", events.next());
        // The server maps the request ID to the enabled flag.
        assertTrue(server.device("P-500").contains("\"live_mode_requests\":{\"77\":true}"));
        procedureInfo.sessionToken = "unknown";
        new LiveModeAckInteractorImpl().acknowledgeLiveMode(procedureInfo, callback);
        assertEquals("failed", events.next());
    }

    @Test
    public void diaryUpload() throws Exception {
        String token = register("P-600");
        // Activity time, symptom and activity, in that constructor order.
        List<PatientDiary> diaries = Arrays.asList(new PatientDiary("1700000000000", "Dizziness", "Walking"));
        DiaryUploadInteractor.ResponseCallback callback = new DiaryUploadInteractor.ResponseCallback() {
            @Override
            public void onDiariesFetched(List<PatientDiary> patientDiaries) {
                events.add("fetched " + patientDiaries.size());
            }

            @Override
            public void onDiariesUploaded(List<PatientDiary> patientDiaries) {
                events.add("uploaded " + patientDiaries.size());
            }

            @Override
            public void onError(Throwable t) {
                events.add(t.getMessage());
            }
        };
        // Fetching is reported first, then the upload.
        new DiaryUploadInteractorImpl().uploadPatientDiaries(token, diaries, callback);
        assertEquals("fetched 1", events.next());
        assertEquals("uploaded 1", events.next());
        // The server groups entries by activity time, symptom first, then activity.
        assertTrue(server.device("P-600").contains("\"symptoms\":{\"1700000000000\":[\"Dizziness\",\"Walking\"]}"));
        new DiaryUploadInteractorImpl().uploadPatientDiaries("unknown", diaries, callback);
        // With an unknown token fetching is still reported; the failure comes from the upload,
        // with the 401 in its message.
        assertEquals("fetched 1", events.next());
        assertEquals("Diary upload failed. Response Code :401", events.next());
    }

    private static SessionInfo session(String id, long start, long end) {
        SessionInfo session = new SessionInfo();
        session.setId(id);
        session.setStart(start);
        session.setEnd(end);
        return session;
    }

    @Test
    public void procedureComplete() throws Exception {
        ProcedureCompleteInteractor.ResponseCallback callback = new OkOrError();
        // One ProcedureInfo is reused, so logFileName stays set for the later calls.
        ProcedureInfo procedureInfo = new ProcedureInfo();
        procedureInfo.sessionToken = register("P-700");
        procedureInfo.logFileName = "Compressed_P-700_1.gz";
        new ProcedureCompleteInteractorImpl().execute(procedureInfo, callback);
        assertEquals("ok", events.next());
        // A normal completion reports the log file name with it.
        assertTrue(server.device("P-700").contains("\"procedure_completed\":\"normal\",\"log_file\":\"Compressed_P-700_1.gz\""));

        procedureInfo.sessionToken = register("P-701");
        // Force stop reports a manual completion and sends the session list.
        procedureInfo.isForceStop = true;
        procedureInfo.cloudSessions = new ArrayList<>(Arrays.asList(session("s-9", 5, 6)));
        new ProcedureCompleteInteractorImpl().execute(procedureInfo, callback);
        assertEquals("ok", events.next());
        String device = server.device("P-701");
        assertTrue(device, device.contains("{\"id\":\"s-9\",\"start\":5,\"end\":6}") && device.contains("\"procedure_completed\":\"manual\""));
        // Without a session token the call ends in onError.
        procedureInfo.sessionToken = null;
        new ProcedureCompleteInteractorImpl().execute(procedureInfo, callback);
        assertEquals("error", events.next());
    }

    /**
     * Random seeded with the size gives the same bytes on every run, and files of equal size get
     * equal content.
     */
    private File file(File dir, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The server stores each file under dataDir, the given folder and P-800; the local copy must
     * be gone after a successful upload.
     */
    private void assertStored(String folder, File sent, byte[] content) throws Exception {
        assertArrayEquals(content, Files.readAllBytes(new File(server.dataDir, folder + "/P-800/" + sent.getName()).toPath()));
        assertFalse(sent.exists());
    }

    @Test
    public void dataAndLogFileUploads() throws Exception {
        String token = register("P-800");
        // Files go into CompressedFolder under the root, and the interactor is given only the
        // root.
        File root = Files.createTempDirectory("root").toFile();
        File folder = new File(root, "CompressedFolder");
        folder.mkdirs();
        // A large file of 250000 bytes and a small one of 10 bytes.
        File first = file(folder, "compressed_P-800_1.gz", 250000), second = file(folder, "compressed_P-800_2.gz", 10);
        // The temp_ prefix keeps this file from being uploaded.
        File temp = file(folder, "temp_P-800_3.gz", 10);
        byte[] firstBytes = Files.readAllBytes(first.toPath()), secondBytes = Files.readAllBytes(second.toPath());
        CloudUploadInteractor.ResponseCallback callback = new CloudUploadInteractor.ResponseCallback() {
            @Override
            public void onSuccess(int sessionId) {
                events.add("ok");
            }

            @Override
            public void onError(int sessionId, String error) {
                events.add(error);
            }
        };
        // With an unknown token the upload URL cannot be made, nothing is sent, and the file
        // stays.
        CloudUploadInteractorImpl.getInstance().syncFile(root, null, "unknown", callback);
        assertEquals("Failed URL generate", events.next());
        assertTrue(first.exists());
        CloudUploadInteractorImpl.getInstance().syncFile(root, null, token, callback);
        assertEquals("ok", events.next());
        assertStored("uploads", first, firstBytes);
        assertStored("uploads", second, secondBytes);
        // The temp file is left in place after the successful batch.
        assertTrue(temp.exists());
        // A batch run without a callback still lets the next batch start.
        CloudUploadInteractorImpl.getInstance().syncFile(root, null, token, null);
        new Thread(() -> CloudUploadInteractorImpl.getInstance().syncFile(root, null, token, callback)).start();
        assertEquals("ok", events.next());

        File logs = Files.createTempDirectory("logs").toFile();
        // The compressed log and the database file in the same folder are both uploaded, and both
        // land under logs.
        File log = file(logs, "Compressed_P-800_4.gz", 300), db = file(logs, "P-800_4.sqlite", 400);
        byte[] logBytes = Files.readAllBytes(log.toPath()), dbBytes = Files.readAllBytes(db.toPath());
        LogFileUploadInteractorImpl.getInstance().syncFile(logs, token, new LogFileUploadInteractor.ResponseCallback() {
            @Override
            public void onSuccess(int successCallCount) {
                events.add("ok");
            }

            @Override
            public void onError(int failureCallCount, String error) {
                events.add(error);
            }
        });
        assertEquals("ok", events.next());
        assertStored("logs", log, logBytes);
        assertStored("logs", db, dbBytes);
    }
}
