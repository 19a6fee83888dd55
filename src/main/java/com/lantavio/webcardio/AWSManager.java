package com.lantavio.webcardio;

import android.util.Base64;

import com.lantavio.webcardio.aggregation.Aggregation;
import com.lantavio.webcardio.common.AWSConfig;
import com.lantavio.webcardio.logger.Log;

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
    static File workingFile;

    /**
     * Appends one JSON object and the platform line separator, so the file holds one object per
     * line. Returns false only if opening or writing throws; a failure in flush or close is logged
     * and still returns true.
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
     * Builds {timeKey: time, dataKey: Base64 of all queued chunks joined in queue order}. This
     * drains the deque. Returns null if either put fails.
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
            // The size is read once, so only the chunks present at this point are polled; chunks
            // added during the loop stay queued.
            final int size = byteArray.size();
            for (int i = 0; i < size; i++) {
                try {
                    // A chunk whose write throws is logged and skipped, and the remaining chunks
                    // are still appended.
                    outputStream.write(byteArray.poll());
                } catch (IOException e) {
                    Log.error("FILE_ERROR", e);
                    e.printStackTrace();
                }
            }
            final byte[] byteArrayFull = outputStream.toByteArray();
            // NO_WRAP leaves no line breaks in the Base64 text, so the object stays on the single
            // line that writeToFile gives it.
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
        return new AWSManager$1(this, filePath, rawDataList, callBack);
    }

    public final DataCompress.ICallBack onCompressed(ICallBack callBack) {
        return new AWSManager$2(this, callBack);
    }

    public interface ICallBack {
        void onSuccess();

        void onError(final String info);
    }

}
