/*
 * Registers a device offline to get a session token, then checks that the batch uploader sends
 * every data file of a folder to the shared test server and reports completion. It also checks
 * that a single presigned PUT refused by the store is reported as a failure. The registration and
 * upload listeners push strings into one event queue, and each assertion takes the next one in
 * order.
 */
package com.lantavio.webcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lantavio.webcardio.domain.interactor.interactorimpl.OfflineRegisterDeviceInteractorImpl;
import com.lantavio.webcardio.domain.interactor.model.PatientInfo;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The React bridge's batch uploader and the per-file PUT against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    /**
     * One server serves every test of the class, so files stored by one test stay in its data
     * directory for the later ones.
     */
    @ClassRule
    public static final CloudServerRule server = new CloudServerRule();
    /**
     * The listeners add strings here and the test takes them back with next(), so the token,
     * "complete" or an error message are checked in the order they arrived.
     */
    private final CloudServerRule.Events events = new CloudServerRule.Events();

    @Test
    public void uploadsEveryDataFileOfTheFolder() throws Exception {
        PatientInfo patientInfo = new PatientInfo();
        patientInfo.hospitalRecordId = "R-900";
        ProcedureInfo procedureInfo = new ProcedureInfo();
        procedureInfo.deviceId = "P-900";
        // The registration callback puts the session token into the queue, and the next line takes
        // it out for the upload.
        new OfflineRegisterDeviceInteractorImpl().execute(patientInfo, procedureInfo, CloudServerRule.registration(events));
        String token = events.next();
        File folder = Files.createTempDirectory("data").toFile();
        // The test expects each file to be stored under uploads/<device id> with the part of its
        // name before "compressed" removed, so "EcgData_compressed_P-900_1.gz" becomes
        // "compressed_P-900_1.gz".
        Files.write(new File(folder, "EcgData_compressed_P-900_1.gz").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(folder, "AccData_compressed_P-900_2.gz").toPath(), new byte[]{4, 5});
        // An empty URL resolves to UploadService's base URL, the base URL setting.
        FileUploader.getInstance().upload("", folder, token, new UploadListener() {
            @Override
            public void onUploadComplete(int errorCode) {
                events.add("complete");
            }

            @Override
            public void onUploadFailed(int errorCode, String message) {
                events.add(message);
            }
        });
        // The upload has to report "complete" before the stored files are read, because the files
        // are only checked after that event.
        assertEquals("complete", events.next());
        File stored = new File(server.dataDir, "uploads/P-900");
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(stored, "compressed_P-900_2.gz").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(stored, "compressed_P-900_1.gz").toPath()));
    }

    @Test
    public void putRejectedByTheStoreFails() throws Exception {
        File file = Files.createTempFile("data", ".gz").toFile();
        // Swapping "/clinical/" for the store path gives a presigned-style URL whose signature the
        // server refuses.
        new PresignedUrlUploader().startUpload(file, server.baseUrl.replace("/clinical/", "/s3/uploads/x.gz?signature=forged"),
                new PresignedUrlUploader.UploadCallback() {
                    @Override
                    public void onSuccess() {
                        events.add("ok");
                    }

                    @Override
                    public void onFailure(String error) {
                        events.add(error);
                    }
                });
        // The failure message carries the HTTP status, here 403, after a fixed prefix.
        assertEquals("Failed Upload. Response Code :403", events.next());
    }
}
