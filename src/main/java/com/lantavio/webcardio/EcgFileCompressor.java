/*
 * Turns each recorded data file in a folder into a gzip file. compressFolder picks the files on a
 * background thread. writeTempFile rewrites one file's line records as a single JSON document
 * carrying the patch id and token, and gzipFile compresses that temporary JSON into the output
 * file. Files are handled in name order, and a file that is empty or whose name contains none of
 * the EcgFileType prefixes is left in place. After a successful compression the temporary file and
 * the source are deleted. A failing step ends the run with onError, and onSuccess comes only after
 * the loop completes.
 */
package com.lantavio.webcardio;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.lantavio.webcardio.common.AWSConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class EcgFileCompressor {

    /**
     * Returns the result of File.delete, which is false when the file is missing or could not be
     * removed; only the call on the source file acts on that result.
     */
    private boolean deleteFile(File f){
        Log.e("compress", "deleting file name "+f.getAbsoluteFile());
        boolean r = f.delete();
        Log.e("compress", "file deleted "+r);
        return r;
    }

    /**
     * The output folder is checked on the caller's thread, so a folder that cannot be made is
     * reported through onError before this returns; every later callback comes from the worker
     * thread. mkdir creates one level only, so the parent of outputFolder must already exist.
     */
    public void compressFolder(final File srcDir, final PatchCredentials credentials, final String outputFolder, final CompressionListener listener) {
        File dir = new File(outputFolder);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                Log.e("compress:", "compressed folder creation failed");
                listener.onError("compressed folder creation failed");
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // listFiles gives null when srcDir is not a readable directory; that case and an
                // empty folder both go straight to onSuccess with nothing done.
                File[] files = srcDir.listFiles();
                if (files != null && files.length > 0) {
                    // File ordering compares path names, so files run alphabetically, for example
                    // AccData_1 before EcgData_1.
                    Arrays.sort(files);
                    for (File textFile : files) {
                        // Empty files and files with unknown names are only logged and stay in
                        // srcDir.
                        if (EcgFileType.isKnownFile(textFile) && (textFile.length() > 0)) {
                            EcgFileType fileType = EcgFileType.fromFile(textFile);
                            if (fileType == null) {
                                Log.e("compress", "FILE_PREFIX_NULL_ERROR");
                                return;
                            }
                            // The name joins the type prefix, "compressed_", the patch id and the
                            // current time in milliseconds: prefix EcgData_, id P7 and time 1234
                            // give outputFolder/EcgData_compressed_P7_1234.gz. The temp name reads
                            // the clock again, so the two numbers can differ.
                            File gzipFile = new File(outputFolder + "/"+fileType.getPrefix()+"compressed_" +
                                              credentials.getPatchId() + "_" + System.currentTimeMillis() + ".gz"
                            );
                            File tempFile = new File(outputFolder + "/Temp_" +
                                              credentials.getPatchId() + "_" + System.currentTimeMillis() + ".txt"
                            );
                            Log.e("compress:", "txt file " + textFile.getAbsoluteFile());
                            try {
                                // createNewFile returns false when that name already exists, for
                                // example for two files of one type handled in the same
                                // millisecond, and the run then stops with an error.
                                if (!gzipFile.createNewFile()) {
                                    Log.e("compress:", "failed to create compress file.");
                                    listener.onError("compress file creation failed");
                                    return;
                                }
                            } catch (IOException e) {
                                Log.e("compress:", "failed to create compress file."+e.getMessage());
                                listener.onError("compress file creation IOException");
                                Log.e("compress:", e.getMessage());
                                e.printStackTrace();
                                return;
                            }
                            // On failure both outputs are removed and the source is kept, so the
                            // raw data is not lost.
                            if (!gzipFile(textFile, gzipFile, tempFile, credentials)) {
                                Log.e("compress:", "compression failed");
                                deleteFile(tempFile);
                                deleteFile(gzipFile);
                                listener.onError("compression failed");
                                return;
                            }
                            // The temp JSON is no longer needed once the gzip stream has been
                            // closed.
                            deleteFile(tempFile);
                            // If the source cannot be deleted its gzip is deleted as well, so the
                            // same data is not left both raw and compressed.
                            if (!deleteFile(textFile)) {
                                Log.e("compress:", "failed to delete raw data");
                                deleteFile(gzipFile);
                                listener.onError("source file failed to delete");
                                return;
                            }

                        } else {
                            Log.e("compress:", "Not an ECG File: " + textFile.getName() + ": Length :" + textFile.length());
                        }
                    }
                } else {
                    Log.e("compress", "No files to compress");
                }
                // Also reached when every file was skipped.
                listener.onSuccess();
            }
        }).start();
    }


    /**
     * @param srcFile     file read from
     * @param compFile    file compressed to
     * @param temp        temporary file to write to when processing sources
     * @param credentials used to attach patch id and token to the source
     * @return true if ok
     */
    private boolean gzipFile(File srcFile, File compFile, File temp, PatchCredentials credentials) {
        Log.e("gzipIt:", "Compress File Name : " + compFile.getName());
        Log.e("gzipIt", "temp file " + temp.getAbsoluteFile());
        byte[] buffer = new byte[2048];
        boolean isOk = true;
        GZIPOutputStream gzos = null;
        FileInputStream in = null;
        // The whole JSON is written to temp before compression starts, so a source that fails to
        // convert never produces gzip output.
        if (!writeTempFile(srcFile, temp, credentials)) {
            Log.e("gzipIt:", "write temp file failed");
            return false;
        }
        try {
            Log.e("gzipIt", "Compress File Name Start writing file : " + compFile.getName());
            // compFile was just created empty, so opening it in append mode writes the same bytes
            // a fresh stream would.
            gzos = new GZIPOutputStream(new FileOutputStream(compFile, true));
            in = new FileInputStream(temp);
            int length;
            // read returns -1 at end of file; up to 2048 bytes are copied per pass.
            while ((length = in.read(buffer)) > 0) {
                gzos.write(buffer, 0, length);
            }
            Log.e("gzipIt", "Compress File Name End writing file : " + compFile.getName());
        } catch (IOException e) {
            Log.e("gzipIt", "failed compression with io exception " + e.getMessage());
            e.printStackTrace();
            isOk = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    isOk = false;

                    Log.e("gzipIt", "failed to close in stream " + e.getMessage());
                }
            }
            if (gzos != null) {
                try {
                    // finish writes the remaining deflated data and the gzip trailer before close;
                    // a failure in any of these three calls also makes the method return false,
                    // and compressFolder then deletes both files.
                    gzos.finish();
                    gzos.flush();
                    gzos.close();

                } catch (IOException e) {
                    isOk = false;
                    Log.e("gzipIt", "failed to close giz out stream " + e.getMessage());
                }
            }
        }

        return isOk;
    }

    /**
     * @param srcFile     file to process
     * @param tmp         Temporary file to write to
     * @param credentials credentials to attach source with
     * @return true if ok
     */
    private boolean writeTempFile(File srcFile, File tmp, PatchCredentials credentials) {
        FileOutputStream fos = null;
        JsonWriter jw = null;
        BufferedWriter bw = null;
        boolean isOk = true;

        try {

            // Builds one JSON object: the patch id under AWSConfig.deviceIdKey, the token, a
            // "data" array with one entry per record line and, if the source had a line starting
            // with "[", a "session" array.
            fos = new FileOutputStream(tmp);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            jw = new JsonWriter(bw);

            jw.beginObject();
            jw.name(AWSConfig.deviceIdKey).value(credentials.getPatchId());
            jw.name("token").value(credentials.getToken());
            jw.name("data").beginArray();

            String session_array = null;
            long startTime=-1;
            long endTime=-1;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile)));
            String line;
            while ((line = br.readLine()) != null) {
                // A record line whose time key holds 5 and whose data key holds "ab" becomes an
                // entry with those two fields, plus "c" as a string when the line has it.
                if (line.startsWith("{")) {
                    try {
                        JSONObject obj = new JSONObject(line);
                        // Both values are read before the entry is opened, so a line lacking
                        // either key is skipped whole.
                        long time = obj.getLong(AWSConfig.timeKey);
                        String data = obj.getString(AWSConfig.dataKey);
                        jw.beginObject();
                        jw.name(AWSConfig.timeKey);
                      // startTime keeps the first timestamp and endTime the latest one. Both are used only
                      // for logging.
                      if(startTime==-1) {
                         startTime = obj.getLong(AWSConfig.timeKey);
                          Log.e("writeTempFile","File Start Time: "+startTime);
                      }
                      endTime = obj.getLong(AWSConfig.timeKey);
                        jw.value(time);
                        jw.name(AWSConfig.dataKey);
                        jw.value(data);
                        if (obj.has("c")) {
                            jw.name("c").value(obj.getString("c"));
                        }
                        jw.endObject();
                    } catch (JSONException e) {
                        Log.e("writeTempFile", "JSON Exception: " + e.getMessage());
                    }
                }  else if (line.startsWith("[")) {
                    // Only the last "[" line is kept, since each one overwrites the one before.
                    session_array = line;
                    Log.e("Session Array : ", session_array);
                } else {
                    // Any other line is dropped and does not end the conversion.
                    Log.e("Un expected line : ", line);
                }
            }
            Log.e("writeTempFile","File end Time: "+endTime);
            br.close();

            jw.endArray();

            // The "session" key is written only when a "[" line was seen.
            if ((session_array != null) && (session_array.startsWith("["))) {
                jw.name("session").beginArray();
                // The anonymous subclass keeps the generic type List<TimeRange>, so Gson builds
                // TimeRange objects from the array.
                TypeToken<List<TimeRange>> tl =
                        new TypeToken<List<TimeRange>>() {
                        };

                List<TimeRange> listTimeRange;
                try {
                     listTimeRange = new Gson().fromJson(session_array, tl.getType());
                }catch (com.google.gson.JsonSyntaxException e){
                    // If the whole line does not parse, only the text from its last "[" is parsed.
                    // For example, "[A][B]" becomes "[B]". If that fails too, no session is taken and
                    // the session array stays empty.
                    String lastSession=session_array.substring(session_array.lastIndexOf("["));
                    Log.e("writeTempFile","JsonSyntaxException:Hence taking last session:"+lastSession);
                    try {
                        listTimeRange = new Gson().fromJson(lastSession, tl.getType());
                    } catch (com.google.gson.JsonSyntaxException lastSessionError) {
                        listTimeRange = new ArrayList<>();
                    }
                }
                // Each parsed range is written back with only its id, start and end.
                for (int i = 0; i < listTimeRange.size(); i++) {
                    TimeRange tr = listTimeRange.get(i);
                    jw.beginObject();
                    jw.name("id").value(tr.getId());
                    jw.name("start").value(tr.getStart());
                    jw.name("end").value(tr.getEnd());
                    jw.endObject();
                }
                jw.endArray();
            }
            jw.endObject();
        } catch (IOException ex) {
            Log.e("temp file write failed ", ex.getMessage());
            // The finally block still runs before this false is returned.
            return false;
        } finally {
            // Closing bw also closes the OutputStreamWriter and fos beneath it, so the later
            // fos.close and jw.close act on closed streams, and their failures are only logged.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    // Closing writes the last buffered text, so a failure here leaves the temp
                    // file short.
                    isOk = false;
                    Log.e("writeTempFile", "buffered writer failed to close " + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("writeTempFile", "output stream failed to close " + e.getMessage());
                }
            }
            if (jw != null) {
                try {
                    jw.close();
                } catch (IOException e) {
                    Log.e("writeTempFile", "json writer failed to close " + e.getMessage());
                }
            }
        }
        // isOk is false here only when bw failed to close.
        return isOk;
    }

    /**
     * compressFolder calls at most one of these per run: onError right after the failing step, or
     * onSuccess once the loop ends.
     */
    public interface CompressionListener {
        void onSuccess();

        void onError(String message);
    }


    /**
     * Each type pairs a file-name prefix with a category number from 0 to 4, the two ECG types
     * sharing 0 and the two ACC types sharing 1; only the prefix is used for lookups.
     */
    public enum EcgFileType {
        ECG_DATA("EcgData_", 0),
        LS_ECG_DATA("Ls_Ecg_Data_", 0),
        ACC_DATA("AccData_", 1),
        LS_ACC_DATA("Ls_Acc_Data_", 1),
        LS_RESP_DATA("Ls_Resp_Data_", 2),
        LS_TEMP_DATA("Ls_Temp_Data_", 3),
        BLE_DATA("Ble_Data_",4);

        /**
         * Filled from every constant in the static block below; HashMap iteration order is not
         * fixed.
         */
        private static final HashMap<String, EcgFileType> prefixLookup = new HashMap<>(values().length);

        static {
            for (EcgFileType fileType : values()) {
                prefixLookup.put(fileType.prefix, fileType);
            }
        }


        private final String prefix;
        private final int category;

        EcgFileType(String prefix, int category) {
            this.prefix = prefix;
            this.category = category;
        }

        /**
         * Matches a prefix anywhere in the name, not only at its start. Ls_Ecg_Data_1.txt contains
         * Ls_Ecg_Data_ but not EcgData_, so it maps only to LS_ECG_DATA. A name holding two
         * prefixes gets whichever the map yields first.
         */
        public static EcgFileType fromFile(File file) {
            for (String prefix : prefixLookup.keySet()) {
                if (file.getName().contains(prefix)) {
                    return prefixLookup.get(prefix);
                }
            }
            return null;
        }

        /**
         * Runs the same scan as fromFile, so it is true exactly when fromFile would return a type.
         */
        public static boolean isKnownFile(File file) {
            for (String prefix : prefixLookup.keySet()) {
                if (file.getName().contains(prefix)) {
                    return true;
                }
            }
            return false;
        }

        public String getPrefix() {
            return prefix;
        }
    }


}
