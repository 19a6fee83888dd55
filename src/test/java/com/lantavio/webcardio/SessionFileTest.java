/*
 * Compresses a raw ECG file with DataCompress and reads back the JSON it writes, checking how the
 * header fields, the samples and the session list end up there. One test writes the sessions with
 * Gson as the service does; the other feeds a sample without data and a truncated session line.
 */
package com.lantavio.webcardio;

import com.google.gson.Gson;
import com.lantavio.webcardio.common.models.CloudSession;
import com.lantavio.webcardio.common.models.FileFormatHeader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cloudSessionsWrittenWithGsonAreReadBackWithIdStartAndEnd() throws Exception {
        // The service appends the sessions to the working file as one Gson line.
        String sessions = new Gson().toJson(Arrays.asList(new CloudSession("7", 1000L, 2000L)));
        File raw = folder.newFile("EcgData_1");
        Files.write(raw.toPath(), ("{\"t\":1000,\"d\":\"AA\"}\n" + sessions + "\n").getBytes("UTF-8"));
        File json = folder.newFile("temp");
        // The header's sessionToken is written under "token" in the JSON.
        FileFormatHeader header = new FileFormatHeader();
        header.patchId = "P1";
        header.sessionToken = "token";

        // compressFile takes the raw file, the gzip target, the JSON file it fills and the header,
        // and returns true on success.
        assertTrue(new DataCompress().compressFile(raw, folder.newFile("EcgData_1.gz"), json, header));

        JSONObject file = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        assertEquals("token", file.getString("token"));
        JSONObject session = file.getJSONArray("session").getJSONObject(0);
        assertEquals("7", session.getString("id"));
        assertEquals(1000L, session.getLong("start"));
        assertEquals(2000L, session.getLong("end"));
    }

    @Test
    public void aSampleLackingItsDataAndAnUnreadableSessionLineAreSkipped() throws Exception {
        File raw = folder.newFile("EcgData_2");
        // The first sample has no "d" and the session line is never closed, so only the second
        // sample is kept and the session list is empty.
        Files.write(raw.toPath(), "{\"t\":999}\n{\"t\":1000,\"d\":\"AA\"}\n[{\"id\":\"7\",\"connectTime\":1000\n".getBytes("UTF-8"));
        File json = folder.newFile("temp2");

        // Compression still succeeds with these lines skipped and an empty header.
        assertTrue(new DataCompress().compressFile(raw, folder.newFile("EcgData_2.gz"), json, new FileFormatHeader()));

        JSONObject file = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        assertEquals("[{\"t\":1000,\"d\":\"AA\"}]", file.getJSONArray("data").toString());
        assertEquals(0, file.getJSONArray("session").length());
    }
}
