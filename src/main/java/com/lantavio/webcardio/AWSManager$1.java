package com.lantavio.webcardio;

import com.lantavio.webcardio.aggregation.Aggregation;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

/**
 * Writes aggregated raw data as a JSON line to the working file and reports the result.
 */
public class AWSManager$1 implements Aggregation.IAggregateCallBack {
    public AWSManager$1 (AWSManager manager, String filePath, List rawDataList, AWSManager.ICallBack callBack) {
      super();
        this.awsManager = manager;
        this.rawDataList = rawDataList;
        this.filePath = filePath;
        this.callBack = callBack;
    }

    /**
     * Reports an aggregation failure to the caller and writes nothing.
     */
    @Override
    public final void onComplete() {
        Log.error(AWSManager.TAG, LogMessages.compose("aggregation", "fail"));
        this.callBack.onError("aggregation failure");
    }

    /**
     * Writes only when the path is non-null and the file already exists; it never creates the
     * file. Each call fires exactly one callback, onSuccess or onError.
     */
    @Override
    public final void onAggregated(LinkedBlockingDeque<byte[]> bytes) {
        if(this.filePath != null) {
            // Replaces the static workingFile shared by the whole class.
            AWSManager.workingFile = new File(this.filePath);
            if(AWSManager.workingFile.exists()) {
                // The record's time comes from the first raw data entry, so rawDataList must not
                // be empty or get(0) throws.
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
