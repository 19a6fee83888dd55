package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.support.annotation.NonNull;

import com.lantavio.webcardio.PresignedUrlUploader;
import com.lantavio.webcardio.domain.interactor.LogFileUploadInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardion.network.api.model.URLGenerateDate;
import com.lantavio.webcardion.network.api.retrofit.implementation.FileUploadRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.LogURLGenerateReq;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Responsible for providing implementation for log file upload interactor and provide methods for starting file sync
 */
public class LogFileUploadInteractorImpl implements LogFileUploadInteractor {

    /**
     * The single shared instance holds all upload state: the file list, the current position, the
     * token and the callback. It is created lazily on the first getInstance call.
     */
    private static LogFileUploadInteractorImpl mInstance;

    private static final String TAG = LogFileUploadInteractorImpl.class.getSimpleName();
    private ResponseCallback mCallback;
    /**
     * This is true while a file is being uploaded. syncFile starts a new chain only when it is
     * false, so at most one chain runs at a time.
     */
    private boolean isWorking;
    private File[] mFiles;
    private int position;
    private String token;

    private LogFileUploadInteractorImpl() {

    }

    /**
     * To get instance of LogFileUploadInteractorImpl
     *
     * @return LogFileUploadInteractorImpl
     */
    public static LogFileUploadInteractorImpl getInstance() {
        if (mInstance == null) {
            mInstance = new LogFileUploadInteractorImpl();
        }
        return mInstance;
    }

    /**
     * Initiate log file upload to AWS s3
     *
     * @param dir      - File Directory
     * @param token    - Access Token
     * @param callback - Callback
     */
    void syncFile(File dir, String token, ResponseCallback callback) {
        this.mCallback = callback;
        this.token = token;
        // While a chain is running, only the fields above are replaced: its file list and position
        // stay, and no second chain is started.
        if (!isWorking) {
            // listFiles returns null when dir is not a directory or cannot be read. execute treats
            // null like an empty list and reports success.
            this.mFiles = dir.listFiles();
            position = 0;
            execute();
        }

    }

    @Override
    public int getRequestId() {
        return -1;
    }

    /**
     * Entry point for upload all log files
     */

    @Override
    public void execute() {
        // Files go up one at a time. Each success advances position and re-enters here, so
        // onSuccess fires only after the last file. A null or empty list reports success
        // immediately.
        if (mFiles != null && mFiles.length > position) {
            {
                // file exist and run uploader
                isWorking = Boolean.TRUE;
                generateURL(mFiles[position]);
            }
        } else {
            // no files left, report completion
            {
                isWorking = Boolean.FALSE;
                if (mCallback != null) {
                    mCallback.onSuccess(getRequestId());
                }
            }
        }

    }

    /**
     * To generate upload url to upload files
     *
     * @param file - File to upload
     */
    private void generateURL(final File file) {
        Log.debug("LOG_UPLOADER", "Upload Started File Name :" + file.getName());
        FileUploadRepository fileUploadRepository = new FileUploadRepository();
        LogURLGenerateReq urlGenerateReq = new LogURLGenerateReq();
        urlGenerateReq.setFileName(file.getName());
        // Names starting with "Compressed_" are sent with file type 0, and all others with type 1.
        urlGenerateReq.setFileType(file.getName().startsWith("Compressed_") ? 0 : 1);
        fileUploadRepository.generateLogUrl(token, urlGenerateReq, new Callback<URLGenerateDate>() {
            @Override
            public void onResponse(@NonNull Call<URLGenerateDate> call, @NonNull Response<URLGenerateDate> response) {
                int responseCode = response.code();
                Log.debug("LOG_UPLOADER", "onResponse: " + responseCode);
                URLGenerateDate responseData = response.body();

                //Verify response code and success
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A 200 response with no body or no result still counts as a failure and stops
                    // the queue.
                    if (responseData == null || responseData.getResult() == null) {
                        postInfoToLoggly("Generate Url", "Failed", file, response);
                        sendFailedMessage(null);
                        return;
                    }
                    if (responseData.getResult().equals("success")) {
                        String url = responseData.getUploadUrl();
                        Log.debug(TAG, "onResponse: URL : " + url);
                        postInfoToLoggly("Generate Url", "Success", file, null);
                        // upload url is ready start uploading to aws s3 cloud
                        uploadFile(url, file);


                    } else {
                        postInfoToLoggly("Generate Url", "Failed", file, responseData);
                        sendFailedMessage(null);
                    }
                } else {
                    postInfoToLoggly("Generate Url", "Failed", file, responseData);
                    sendFailedMessage(null);
                }

            }

            @Override
            public void onFailure(@NonNull Call<URLGenerateDate> call, @NonNull Throwable t) {
                postInfoToLoggly("Generate Url", "Failed", file, t.getMessage());
                sendFailedMessage(null);
            }
        });
    }


    /**
     * Any failure ends the whole chain: isWorking is cleared and the remaining files stay on disk.
     * A null message is reported as "Failed URL generate".
     */
    private void sendFailedMessage(String message) {
        isWorking = Boolean.FALSE;
        if (mCallback != null) {
            mCallback.onError(getRequestId(), message == null ? "Failed URL generate" : message);
        }
    }

    /**
     * Upload file to AWS s3
     *
     * @param url  - Upload url
     * @param file - File to upload
     */
    private void uploadFile(String url, final File file) {
        // start upload
        Log.debug("LOG_UPLOADER", "AWS Upload started : " + file.getName());
        PresignedUrlUploader fileUploader = new PresignedUrlUploader();
        fileUploader.startUpload(file, url, new PresignedUrlUploader.UploadCallback() {
            @Override
            public void onSuccess() {
                postInfoToLoggly("Upload", "Success", file, null);
                Log.debug("LOG_UPLOADER", "AWS Upload started : Success ");
                // The file is removed only after its upload succeeds, so a failed file is still
                // present on the next sync.
                file.delete();// delete the file
                moveToNextFile();
            }

            @Override
            public void onFailure(String message) {
                postInfoToLoggly("Upload", "Failed", file, message);
                Log.debug("LOG_UPLOADER", "AWS Upload started : Failed :  " + message);
                // failed on error; cancel all queue and send failed state
                sendFailedMessage(message);
            }
        });
    }

    /**
     * Position must advance before execute, or the same file would be uploaded again.
     */
    private void moveToNextFile() {
        position++;
        execute();
    }


    /**
     * To post file upload information to Loggly
     *
     * @param operation - upload operation
     * @param status    - status of upload
     * @param file      - File
     * @param message   - Message
     */
    private void postInfoToLoggly(String operation, String status, File file, Object message) {
        // All exceptions are caught here, so a Loggly problem never interrupts the upload chain.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("Operation", operation);
            jsonObject.put("Status", status);
            if (file != null) {
                jsonObject.put("File_Name", file.getName());
            }
            if (message != null) {
                jsonObject.put("Message", message.toString());
            }
            WebcardioLoggly.logEvent("Log_Upload", jsonObject);
        } catch (Exception e) {
            Log.error("Loggly_Error", e.getMessage());
            e.printStackTrace();
        }

    }
}
