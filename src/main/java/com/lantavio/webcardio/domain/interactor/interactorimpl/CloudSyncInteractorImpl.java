/*
 * Turns recorded sample batches and compressed folders into cloud uploads by wiring local helpers
 * to AWSManager callbacks. saveToFile decodes a Base64 header and patches three things into it: a
 * rate value, the first sample's time and the per-channel sample counts. It then hands the queued
 * data to the aggregate callback that AWSManager built for the target file name. compressFile
 * makes sure a CompressedFolder exists under the root and compresses on a new thread. The two
 * upload methods forward to the upload singletons and turn their request-id callbacks into plain
 * success or error calls.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.util.Base64;
import android.util.Log;

import com.lantavio.webcardio.AWSManager;
import com.lantavio.webcardio.DataCompress;
import com.lantavio.webcardio.aggregation.Aggregation;
import com.lantavio.webcardio.common.models.FileFormatHeader;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.domain.interactor.CloudSyncInteractor;
import com.lantavio.webcardio.domain.interactor.CloudUploadInteractor;
import com.lantavio.webcardio.domain.interactor.LogFileUploadInteractor;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.File;
import java.util.List;

public class CloudSyncInteractorImpl implements CloudSyncInteractor {
    private ResponseCallback callback;

    @Override
    public int getRequestId() {
        return -1;
    }

    @Override
    public void saveToFile(File rootFile, List<RawData> compressedRawData, String headerInfo, String awsFileName, ResponseCallback callback) {
        // The caller's callback must be non-null, since AWSManager's outcome is relayed to it
        // without a check.
        AWSManager awsManager = new AWSManager();
        AWSManager.ICallBack awsManagerICallBack = new AWSManager.ICallBack() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        // Header decoding below throws IllegalArgumentException on malformed Base64, before either
        // aggregate callback is triggered.
        final Aggregation aggregation = new Aggregation();
        // The returned callback is bound to the file name, the list and the relay above. It fires
        // below either with the aggregated data or with onComplete.
        Aggregation.IAggregateCallBack iAggregateCallBack = awsManager.onAggregated(awsFileName, compressedRawData, awsManagerICallBack);
        // decode the Base64 Encoded Header
        aggregation.header = Base64.decode(headerInfo, Base64.DEFAULT);
        // With a non-empty list, the decoded header must hold at least 41 +
        // Constants.TIMESTAMP_LENGTH bytes, or the writes below throw
        // ArrayIndexOutOfBoundsException.
        if (compressedRawData != null && !compressedRawData.isEmpty()) {
            //Setting  CNT Value
            byte[] data = Utils.intToBytes((int) (64 * PatchUtils.getSampleFrequency(PatchConfig.channelFrequency)));
            // Offsets 11 to 14 receive the bytes of 64 times the sample frequency, in the order
            // Utils.intToBytes returns them. A frequency of 250 gives 16000, and the cast drops
            // any fractional part.
            aggregation.header[11] = data[0];
            aggregation.header[12] = data[1];
            aggregation.header[13] = data[2];
            aggregation.header[14] = data[3];

            //Setting RTX Time Value
            byte[] rawData_time = Utils.longToBytes(compressedRawData.get(0).time);
            // The first list entry's time is taken as the start, so the list order decides which
            // timestamp lands at offset 41.
            System.arraycopy(rawData_time, 0, aggregation.header, 41, Constants.TIMESTAMP_LENGTH);

            // Count...
            RawData last = null;
            for (RawData rawData : compressedRawData) {
                if (null == last) {
                    android.util.Log.v(Aggregation.logTag, "Aggregation Start Time : " + rawData.time);
                }
                short count;
                Log.d(Aggregation.logTag, "Time : " + rawData.time);
                byte[] dataCount = new byte[2];
                if (PatchConfig.activeCh0) {
                    // Reads the channel 0 total with byte 30 first, its top bit cleared, then byte
                    // 29. It adds this entry's count and writes the first byte of
                    // Utils.shortToBytes back at 29. The short += keeps only the low 16 bits of
                    // the sum.
                    dataCount[0] = aggregation.header[30];
                    dataCount[0] &= 0x7F;
                    dataCount[1] = aggregation.header[29];
                    count = Utils.bytesToShort(dataCount);
                    count += rawData.ch0Count;
                    byte[] newCountBytes = Utils.shortToBytes(count);
                    aggregation.header[29] = newCountBytes[0];
                    aggregation.header[30] = newCountBytes[1];
                }
                if (PatchConfig.activeCh1) {
                    // Same accumulation for channel 1 in bytes 31 and 32. A channel whose
                    // PatchConfig flag is off keeps its decoded header value.
                    dataCount[0] = aggregation.header[32];
                    dataCount[0] &= 0x7F;
                    dataCount[1] = aggregation.header[31];
                    count = Utils.bytesToShort(dataCount);
                    count += rawData.ch1Count;
                    byte[] newCountBytes = Utils.shortToBytes(count);
                    aggregation.header[31] = newCountBytes[0];
                    aggregation.header[32] = newCountBytes[1];
                }
                last = rawData;
            }
            if (null != last) {
                android.util.Log.v(Aggregation.logTag, "End Time" + last.time);
            }
            // onAggregated receives aggregation.pendingData as it stands after enqueueRawData has
            // processed the list.
            aggregation.enqueueRawData(compressedRawData);
            iAggregateCallBack.onAggregated(aggregation.pendingData);
        } else {
            // A null or empty list still decodes the header, but nothing is patched or aggregated.
            // It goes straight to onComplete.
            iAggregateCallBack.onComplete();
        }
    }

    @Override
    public void compressFile(File rootFile, FileFormatHeader fileFormatHeader, String FOLDER_PATH, ResponseCallback callback) {
        // As in saveToFile, the caller's callback must be non-null because AWSManager's outcome is
        // passed straight through.
        AWSManager awsManager = new AWSManager();
        AWSManager.ICallBack awsManagerCallBack = new AWSManager.ICallBack() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };


        DataCompress dataCompress = new DataCompress();
        DataCompress.ICallBack iCallBack = awsManager.onCompressed(awsManagerCallBack);

        // To create the compressed folder
        File compressedFolder = new File(rootFile.getAbsolutePath() + "/CompressedFolder");
        // This is the same CompressedFolder path where CloudUploadInteractorImpl looks for .gz
        // files to upload.
        if (!compressedFolder.exists()) {
            com.lantavio.webcardio.logger.Log.debug(DataCompress.TAG,
                    LogMessages.compose("creating", "compressed", "folder"),
                    "CompressedFolder");
            // create folder
            if (!compressedFolder.mkdir()) {
                com.lantavio.webcardio.logger.Log.debug("FILE_ERROR",
                        LogMessages.compose("creating", "compressed", "folder", "fail"));
                // mkdir creates only the last path element, so a missing rootFile also ends here.
                // The error goes out through the compression callback and no thread starts.
                iCallBack.onError("compressed folder creation failed");
                return;
            }
        }

        // compressFile returns at once; completion or failure is reported later through iCallBack.
        Thread thread = new Thread(new DataCompress.FolderCompressor(dataCompress, rootFile, FOLDER_PATH, fileFormatHeader, iCallBack));
        thread.start();
    }

    @Override
    public void uploadFileToPreSignedS3(File tempFile, String workingFilePath, String idToken, ResponseCallback callback) {
        // Uploads the .gz files in tempFile's CompressedFolder and skips workingFilePath. This
        // call may block while an earlier batch is still uploading. The request id is dropped, and
        // a null callback is allowed.
        CloudUploadInteractorImpl.getInstance().syncFile(tempFile, workingFilePath, idToken, new CloudUploadInteractor.ResponseCallback() {
            @Override
            public void onSuccess(int requestId) {
                com.lantavio.webcardio.logger.Log.info("WBC-961", "Uploaded File : " + tempFile.getName());
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int requestId, String errorMessage) {
                com.lantavio.webcardio.logger.Log.info("WBC-961", "Uploaded File Failed : " + tempFile.getName());
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }

    @Override
    public void logUploadToPreSignedS3(File logFile, String idToken, ResponseCallback callback) {
        // Same bridging for a single log file: the request id is dropped and a null callback is
        // allowed.
        LogFileUploadInteractorImpl.getInstance().syncFile(logFile, idToken, new LogFileUploadInteractor.ResponseCallback() {
            @Override
            public void onSuccess(int requestId) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int requestId, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }
}
