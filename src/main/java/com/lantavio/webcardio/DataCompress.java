/*
 * Turns newline-delimited raw data files into gzipped JSON documents and removes the originals.
 * FolderCompressor.run walks a folder in sorted order. For each non-empty file whose name contains
 * "EcgData_", it creates a timestamped .gz file in the CompressedFolder subfolder and calls
 * compressFile. compressFile first has writeJsonFile rewrite the raw lines as a single JSON
 * document in a temp file, then gzips that temp file into the .gz file. After success the temp and
 * raw files are deleted; the first failure stops the walk and is reported through
 * ICallBack.onError, otherwise onSuccess is called once.
 */
package com.lantavio.webcardio;

import com.lantavio.webcardio.common.AWSConfig;
import com.lantavio.webcardio.common.models.CloudSession;
import com.lantavio.webcardio.common.models.FileFormatHeader;
import com.lantavio.webcardio.logger.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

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
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compress files in the provide directory. Converts raw data files to gzipped json file and saves files.
 */
public class DataCompress {

    public static final String TAG = DataCompress.class.getSimpleName();

    /**
     * Converts raw data files to gzipped json file and saves files.
     */
    final boolean compressFile(File rawDataFile, File compressedFile,
                               File tempFile, FileFormatHeader header) {

        Log.info(TAG, "Compress File Name : " + compressedFile.getName());

        Log.info(TAG, "temp file " + tempFile.getAbsoluteFile());
        // The whole JSON document is built before compression starts, so a failure here leaves the
        // compressed file as it was.
        boolean isJsonWriteSuccess = writeJsonFile(rawDataFile, tempFile, header);
        if (!isJsonWriteSuccess) {
            Log.info("FILE_ERROR", "write temp file failed");
            return false;
        }

        int len;
        byte[] buffer = new byte[2048];
        FileInputStream inputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        // Any failure, including failing to close a stream, marks the compression as failed
        boolean isCompressed = false;
        try {
            Log.info(TAG, "Compress File Name Start writing file : " + compressedFile.getName());
            // The output is opened in append mode; FolderCompressor passes a file it has just
            // created empty, so the result is a single gzip stream.
            gzipOutputStream = new GZIPOutputStream(new FileOutputStream(compressedFile, true));
            inputStream = new FileInputStream(tempFile);

            // read returns -1 at end of file, which ends the loop; each chunk of up to 2048 bytes
            // is passed on with its real length, so the last, shorter chunk carries no stale
            // bytes.
            while ((len = inputStream.read(buffer)) > 0) {
                gzipOutputStream.write(buffer, 0, len);
            }

            Log.info(TAG, "Compress File Name End writing file : " + compressedFile.getName());

            isCompressed = true;
        } catch (IOException e) {
            Log.error("FILE_ERROR", "failed compression with io exception " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.error("FILE_ERROR", "failed to close in stream " + e.getMessage());
                    isCompressed = false;
                }
            }
            if (gzipOutputStream != null) {
                try {
                    // finish writes the remaining compressed data and the gzip trailer before the
                    // stream, and the file under it, is closed.
                    gzipOutputStream.finish();
                    gzipOutputStream.flush();
                    gzipOutputStream.close();
                } catch (IOException e) {
                    Log.error("FILE_ERROR", "failed to close giz out stream " + e.getMessage());
                    isCompressed = false;
                }
            }
        }
        return isCompressed;
    }

    /**
     * Writes {deviceIdKey: patchId, "token": sessionToken, "data": [{time, data}, ...]}, plus
     * "session": [{id, start, end}, ...] when a session line exists. Returns false only on
     * IOException, also when closing the writer fails; malformed lines are skipped.
     */
    private boolean writeJsonFile(File rawDataFile, File jsonFileLocal, FileFormatHeader header) {
        FileOutputStream tempOutStream = null;
        BufferedWriter bufferedWriter = null;
        JsonWriter jsonWriter = null;
        boolean isSuccess = true;
        try {
            tempOutStream = new FileOutputStream(jsonFileLocal);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(tempOutStream));
            jsonWriter = new JsonWriter(bufferedWriter);
            jsonWriter.beginObject();
            jsonWriter.name(AWSConfig.deviceIdKey);
            jsonWriter.value(header.patchId);
            jsonWriter.name("token");
            jsonWriter.value(header.sessionToken);
            jsonWriter.name("data").beginArray();

            String jsonLine;
            JSONObject jsonObject;
            // Holds the most recent line starting with "[", so only the last session line in the
            // file is used and any earlier one is overwritten.
            String mLine = "";
            BufferedReader mReader = new BufferedReader(new InputStreamReader(new FileInputStream(rawDataFile)));
            // -1 marks that no entry has been read yet, and the first valid entry's time is logged
            // as the start. Because the value is then reassigned for every entry, after the loop
            // it holds the last entry's time, logged as the end, or stays -1 if no line was valid.
            long fileStartDate = -1;
            // Lines are sorted by their first character: "{" lines become data entries, "[" lines
            // are kept as the session line, and any other line, such as a blank one, is ignored.
            // For example, raw lines with times 5 and then 9 yield a data array of two entries, 5
            // then 9, in file order.
            while (((jsonLine = mReader.readLine()) != null)) {
                try {
                    if (jsonLine.startsWith("{")) {
                        jsonObject = new JSONObject(jsonLine);
                        // Both values are read before the entry is opened, so a line lacking
                        // either key is skipped whole.
                        long time = jsonObject.getLong(AWSConfig.timeKey);
                        String data = jsonObject.getString(AWSConfig.dataKey);
                        jsonWriter.beginObject();
                        jsonWriter.name(AWSConfig.timeKey);
                        if (fileStartDate == -1) {
                            fileStartDate = jsonObject.getLong(AWSConfig.timeKey);
                            Log.info(TAG, "File Start Time: " + fileStartDate);
                        }
                        fileStartDate = jsonObject.getLong(AWSConfig.timeKey);
                        jsonWriter.value(time);
                        jsonWriter.name(AWSConfig.dataKey);
                        jsonWriter.value(data);
                        jsonWriter.endObject();

                    } else if (jsonLine.startsWith("[")) {
                        mLine = jsonLine;
                        Log.debug("CRASH_TEST", "Session Array : " + mLine);
                    }
                } catch (JSONException e) {
                    Log.error("FILE_ERROR", "JSON Exception " + e.getMessage());
                }
            }
            Log.info(TAG, "File end Time: " + fileStartDate);
            mReader.close();
            jsonWriter.endArray();
            if (mLine != null && mLine.startsWith("[")) {
                /*
                 *  Inserting session array
                 */
                jsonWriter.name("session").beginArray();
                TypeToken<List<CloudSession>> token = new TypeToken<List<CloudSession>>() {
                };
                List<CloudSession> cloudSessionList;
                try {
                    cloudSessionList = new Gson().fromJson(mLine, token.getType());
                } catch (JsonSyntaxException e) {
                    // If the line does not parse, the text from the last "[" onward is parsed
                    // instead; for example "[{..}][{..}]" becomes the second "[{..}]". If that
                    // fails too, the line is skipped like any malformed line and the session
                    // array stays empty.
                    String substring = mLine.substring(mLine.lastIndexOf("["));
                    Log.error("FILE_ERROR", "JsonSyntaxException:Hence taking last session:" + substring);
                    try {
                        cloudSessionList = new Gson().fromJson(substring, token.getType());
                    } catch (JsonSyntaxException lastSessionError) {
                        cloudSessionList = new ArrayList<>();
                    }
                }

                for (int i = 0; i < cloudSessionList.size(); i++) {
                    CloudSession cloudSession = cloudSessionList.get(i);
                    jsonWriter.beginObject();
                    jsonWriter.name("id").value(cloudSession.id);
                    jsonWriter.name("start").value(cloudSession.connectTime);
                    jsonWriter.name("end").value(cloudSession.disconnectTime);
                    jsonWriter.endObject();
                }
                jsonWriter.endArray();
                /*
                *  Session Array ends here
                */
            }
            // Closes the top-level object; reaching it means every begin has its matching end, and
            // closing the buffered writer then writes out the buffered text.
            jsonWriter.endObject();

        } catch (IOException e) {
            Log.error("FILE_ERROR", "temp file write failed " + e.getMessage());
            isSuccess = false;
        } finally {
            // Close failures are logged; only the buffered writer's, whose close writes the last
            // buffered text, makes the result false.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.info("FILE_ERROR", "buffered writer failed to close " + e.getMessage());
                    isSuccess = false;
                }
            }
            // On the normal path this stream is already closed through the buffered writer;
            // closing it here also covers the case where the buffered writer is null.
            if (tempOutStream != null) {
                try {
                    tempOutStream.close();
                } catch (IOException e) {
                    Log.info("FILE_ERROR", "output stream failed to close " + e.getMessage());
                }
            }
            // Closed last, after the buffered writer it wraps; a failure here is only logged and
            // does not change the result.
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException e) {
                    Log.info("FILE_ERROR", "json writer failed to close " + e.getMessage());
                }
            }
        }
        return isSuccess;
    }

    /**
     * Deletes the given file and logs the result.
     */
    static boolean deleteFile(File file) {
        Log.info(TAG, "deleting file name " + file.getAbsoluteFile());
        boolean isDeleted = file.delete();
        Log.info(TAG, "file deleted " + isDeleted);
        return isDeleted;
    }

    public interface ICallBack {
        void onSuccess();

        void onError(final String info);
    }

    /**
     * Compresses the ECG data files of a folder one by one, skipping the excluded file.
     */
    public static class FolderCompressor implements Runnable {
        public FolderCompressor(DataCompress compressor, File folder, String excludeFileName, FileFormatHeader header, DataCompress.ICallBack callBack) {
            super();
            this.compressor = compressor;
            this.folder = folder;
            this.excludeFileName = excludeFileName;
            this.header = header;
            this.callBack = callBack;
        }

        @Override
        public void run() {
            // listFiles returns null when the folder is missing or unreadable; that case, like an
            // empty folder, reports success without doing anything.
            File[] files = this.folder.listFiles();
            if(files != null && files.length > 0) {
                // File compares by path name, so files are handled in lexicographic name order.
                Arrays.sort(files);

                for (File file : files) {
                    // excludeFileName is compared with the absolute path, so it must be given as a
                    // full path to match; null excludes nothing.
                    if(this.excludeFileName == null || !this.excludeFileName.equals(file.getAbsolutePath())) {
                        // This also skips the CompressedFolder subfolder and any other entry whose
                        // name lacks the prefix, as well as empty raw files, which stay in place.
                        if(!file.getName().contains("EcgData_") || file.length() <= 0L) {
                            Log.info(DataCompress.TAG, "Not an ECG File: " + file.getName() + ": Length :" + file.length());
                            continue;
                        }

                        // Each name takes its own timestamp, so the temp and .gz names can differ
                        // by a millisecond; the CompressedFolder subfolder must already exist, or
                        // creating the file throws.
                        File compressedFile = new File(this.folder.getAbsolutePath() + "/CompressedFolder/compressed_" + this.header.patchId + "_" + System.currentTimeMillis() + ".gz");
                        File tempFile = new File(this.folder.getAbsolutePath() + "/CompressedFolder/Temp_" + this.header.patchId + "_" + System.currentTimeMillis() + ".txt");

                        Log.info(DataCompress.TAG, "txt file " + file.getAbsoluteFile());

                        try {
                            // createNewFile returns false when the name is already taken, for
                            // example by a second raw file handled within the same millisecond for
                            // the same patchId. The walk then stops, leaving that raw file and all
                            // later ones unprocessed.
                            if(!compressedFile.createNewFile()) {
                                Log.info("FILE_ERROR", "failed to create compress file.");
                                this.callBack.onError("compress file creation failed");
                                return;
                            }
                        } catch (IOException e) {
                            Log.info("FILE_ERROR", "failed to create compress file." + e.getMessage());
                            this.callBack.onError("compress file creation IOException");
                            Log.error(DataCompress.TAG, e);
                            e.printStackTrace();
                            return;
                        }

                        // On failure both outputs are removed so no partial .gz file stays; files
                        // handled earlier in the walk are already compressed and deleted.
                        if(!this.compressor.compressFile(file, compressedFile, tempFile, this.header)) {
                            Log.info("FILE_ERROR", "compression failed");
                            DataCompress.deleteFile(tempFile);
                            DataCompress.deleteFile(compressedFile);
                            this.callBack.onError("compression failed");
                            return;
                        }

                        DataCompress.deleteFile(tempFile);

                        // If the raw file survives, the .gz copy is deleted so the data exists
                        // once, in the raw file, rather than in both.
                        if(!DataCompress.deleteFile(file)) {
                            Log.info("FILE_ERROR", "failed to delete raw data");
                            DataCompress.deleteFile(compressedFile);
                            this.callBack.onError("source file failed to delete");
                            return;
                        }
                    }
                }

                // Reached only when every eligible file was compressed and its raw file deleted;
                // each run calls the callback exactly once.
                this.callBack.onSuccess();
            } else {
                this.callBack.onSuccess();
            }

        }

        final String excludeFileName;
        final DataCompress compressor;
        final DataCompress.ICallBack callBack;
        final File folder;
        final FileFormatHeader header;
    }
}
