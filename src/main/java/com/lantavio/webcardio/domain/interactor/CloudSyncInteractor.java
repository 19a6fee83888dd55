/*
 * Contract for writing raw data to a file, compressing it, and uploading data or log files with an
 * id token; every operation reports back through ResponseCallback.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.common.models.FileFormatHeader;
import com.lantavio.webcardio.common.models.RawData;

import java.io.File;
import java.util.List;

public interface CloudSyncInteractor {

    int getRequestId();

    void saveToFile(File rootFile, List<RawData> compressedRawData, String headerInfo, String awsFileName, ResponseCallback callback);

    void compressFile(File rootFile, FileFormatHeader fileFormatHeader, String FOLDER_PATH, ResponseCallback callback);

    void uploadFileToPreSignedS3(File tempFile, String workingFilePath, String idToken, ResponseCallback callback);

    void logUploadToPreSignedS3(File logFile, String idToken, ResponseCallback callback);

    /**
     * All four operations share this callback: onError receives a text message and onSuccess
     * receives no data.
     */
    interface ResponseCallback {

        void onSuccess();

        void onError(String error);
    }
}
