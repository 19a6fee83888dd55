/*
 * Turns aggregated raw byte chunks into one JSON line and appends it to an existing file,
 * reporting the outcome through ICallBack. onAggregated builds an AggregateFileWriter. When
 * aggregation hands that writer a deque of byte chunks, it drains the deque into one Base64
 * string, stamps it with the first RawData's time, and appends it plus a line separator via
 * writeToFile. Each call adds one line, so the file becomes newline-delimited JSON, the form
 * DataCompress.writeJsonFile reads back. CompressionCallBack relays DataCompress results to the
 * same callback type.
 */
package com.lantavio.webcardio;

import android.util.Base64;

import com.lantavio.webcardio.aggregation.Aggregation;
import com.lantavio.webcardio.common.AWSConfig;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Raw Data to JSON conversions. This also handles File writing.
 */
public class AWSManager {

    static final String TAG = AWSManager.class.getSimpleName();

    private static AWSConfig config = new AWSConfig();
    /**
     * Shared by every writer: each onAggregated call with a non-null path replaces it with the
     * file it is about to append to, so it names the file of the most recent such call.
     */
    static File workingFile;

    /**
     * Opens the file in append mode, so earlier lines are kept and a missing file is created; the
     * line separator puts each object on its own line. Returns false only when opening or writing
     * throws; a failure while flushing or closing is logged but still returns true.
     */
    static boolean writeToFile(JSONObject jsonObject, File workingFile) {
        boolean isSaved = true;
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(workingFile, true);
            fileWriter.write(jsonObject.toString());
            fileWriter.write(System.getProperty("line.separator"));
            Log.error(workingFile.length() + "File Size: ", "" + workingFile.getAbsolutePath());
        } catch (IOException e) {
            Log.error("FILE_ERROR", "save raw data exception : " + e.getMessage());
            e.printStackTrace();
            isSaved = false;
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    Log.error("FILE_ERROR", "save raw file exception in close stream :" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return isSaved;
    }

    /**
     * The time is put first, and a JSONException there returns null. The method then polls exactly
     * as many chunks as the deque held when the loop began and concatenates them, so this call
     * drains the deque. For example, chunks of 4, 4 and 2 bytes become 10 bytes, encoded as 16
     * Base64 characters. NO_WRAP keeps the string free of line breaks, so the object stays on one
     * line of the file.
     */
    static JSONObject buildJsonObject(long timeInMillisecond, LinkedBlockingDeque<byte[]> byteArray) {
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put(AWSConfig.timeKey, timeInMillisecond);
        } catch (JSONException e) {
            Log.error("FILE_ERROR", e.getMessage());
            e.printStackTrace();
            return null;
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final int size = byteArray.size();
            for (int i = 0; i < size; i++) {
                try {
                    outputStream.write(byteArray.poll());
                } catch (IOException e) {
                    Log.error("FILE_ERROR", e);
                    e.printStackTrace();
                }
            }
            final byte[] byteArrayFull = outputStream.toByteArray();
            dataObject.put(AWSConfig.dataKey, Base64.encodeToString(byteArrayFull, Base64.NO_WRAP));
        } catch (JSONException e) {
            Log.error("FILE_ERROR", e.getMessage());
            e.printStackTrace();
            return null;
        }

        return dataObject;
    }

    /**
     * The aggregated bytes of rawDataList are written as one JSON line to filePath.
     */
    public final Aggregation.IAggregateCallBack onAggregated(String filePath, List rawDataList, ICallBack callBack) {
        return new AggregateFileWriter(this, filePath, rawDataList, callBack);
    }

    public final DataCompress.ICallBack onCompressed(ICallBack callBack) {
        return new CompressionCallBack(this, callBack);
    }

    /**
     * Receives one call per write attempt, either from AggregateFileWriter or relayed by
     * CompressionCallBack.
     */
    public interface ICallBack {
        void onSuccess();

        void onError(final String info);
    }

    /**
     * Writes aggregated raw data as a JSON line to the working file and reports the result.
     */
    public static class AggregateFileWriter implements Aggregation.IAggregateCallBack {
        public AggregateFileWriter(AWSManager manager, String filePath, List rawDataList, AWSManager.ICallBack callBack) {
            super();
            this.awsManager = manager;
            this.rawDataList = rawDataList;
            this.filePath = filePath;
            this.callBack = callBack;
        }

        /**
         * Always reports failure and writes nothing; only onAggregated writes to the file.
         */
        @Override
        public final void onComplete() {
            Log.error(AWSManager.TAG, LogMessages.compose("aggregation", "fail"));
            this.callBack.onError("aggregation failure");
        }

        @Override
        public final void onAggregated(LinkedBlockingDeque<byte[]> bytes) {
            // The outcome is reported exactly once: null path, missing file, failed JSON build,
            // failed write, or success.
            if(this.filePath != null) {
                AWSManager.workingFile = new File(this.filePath);
                if(AWSManager.workingFile.exists()) {
                    // The entry is stamped with the first element's time, so rawDataList must be
                    // non-empty and hold a RawData at index 0.
                    JSONObject dataObject = AWSManager.buildJsonObject(((RawData) this.rawDataList.get(0)).time, bytes);
                    if(dataObject == null) {
                        Log.info("FILE_ERROR", "json conversion failed");
                        this.callBack.onError("json conversion failed");
                    } else if(AWSManager.writeToFile(dataObject, AWSManager.workingFile)) {
                        Log.info(AWSManager.TAG, "onSuccess: Saved To File");
                        this.callBack.onSuccess();
                    } else {
                        this.callBack.onError("Unable to save to file");
                    }
                } else {
                    Log.info("FILE_ERROR", "not a file : " + this.filePath);
                    this.callBack.onError("not a file");
                }
            } else {
                this.callBack.onError("working file is null");
            }
        }

        final String filePath;
        final List rawDataList;
        final AWSManager awsManager;
        final AWSManager.ICallBack callBack;
    }

    /**
     * Forwards compression results to an {@link AWSManager.ICallBack}.
     */
    public static class CompressionCallBack implements DataCompress.ICallBack {
        public CompressionCallBack(AWSManager manager, AWSManager.ICallBack callBack) {
            super();
            this.awsManager = manager;
            this.callBack = callBack;
        }

        @Override
        public final void onSuccess() {
            this.callBack.onSuccess();
        }

        @Override
        public final void onError(String message) {
            this.callBack.onError(message);
        }

        final AWSManager.ICallBack callBack;
        final AWSManager awsManager;
    }

}
