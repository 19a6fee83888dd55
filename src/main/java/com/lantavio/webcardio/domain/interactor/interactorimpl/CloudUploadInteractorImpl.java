/*
 * Uploads every .gz file in a CompressedFolder one at a time, each through a presigned URL fetched
 * from the backend, and deletes each file once its upload succeeds. syncFile lets only one batch
 * run at a time across callers by waiting on a monitor while a static in-progress flag is set. It
 * then lists and sorts the files and starts execute. execute, generateURL, uploadFile and
 * moveToNextFile call one another from the network callbacks, advancing position until the list
 * ends, which reports success, or until any step fails, which reports an error. Both endings clear
 * the flag and wake one waiting caller.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.support.annotation.NonNull;

import com.lantavio.webcardio.PresignedUrlUploader;
import com.lantavio.webcardio.domain.interactor.CloudUploadInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardion.network.api.model.URLGenerateDate;
import com.lantavio.webcardion.network.api.retrofit.implementation.FileUploadRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.URLGenerateReq;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudUploadInteractorImpl implements CloudUploadInteractor {
    private static final String TAG = CloudUploadInteractorImpl.class.getSimpleName();
    /**
     * Static and guarded by uploadSynchronizer. It is true from the moment syncFile claims a batch
     * until execute or sendFailedMessage ends that batch.
     */
    private static boolean isDataUploadInProgress = false;
    private static CloudUploadInteractorImpl mInstance;
    private final Object uploadSynchronizer = new Object();
    private ResponseCallback mCallback;
    /**
     * mFiles, position, workingFile, token and mCallback describe the current batch, and each
     * syncFile call replaces them.
     */
    private File mFiles[];
    private int position;
    private boolean isWorking;
    private String workingFile;
    private String token;

    private CloudUploadInteractorImpl() {
    }

    public static CloudUploadInteractorImpl getInstance() {
        if (mInstance == null) mInstance = new CloudUploadInteractorImpl();
        return mInstance;
    }

    @Override
    public int getRequestId() {
        return -1;
    }

    void syncFile(File outputFile, String workingFilePath, String idToken, ResponseCallback callback) {
        synchronized (uploadSynchronizer) {
            if (isDataUploadInProgress) {
                //wait for current upload to finish
                Log.info(TAG, "Waiting For data upload in progress to finish");
                // The wait sits in a loop that re-checks the flag after each wake-up, so a woken
                // caller proceeds only once the flag is actually clear.
                try {
                    while (isDataUploadInProgress) uploadSynchronizer.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The running batch is left as it is; this call ends as failed.
                    Thread.currentThread().interrupt();
                    if (null != callback) {
                        callback.onError(getRequestId(), "Upload interrupted");
                    }
                    return;
                }
            }
            isDataUploadInProgress = true;
            mCallback = callback;
            File compressFolderPath = new File(outputFile.getAbsoluteFile() + "/" + "CompressedFolder");
            // listFiles returns null when the path is not a directory or cannot be read. That case
            // flows into execute, which logs it and reports success.
            mFiles = compressFolderPath.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".gz");
                }
            });

            if (mFiles != null && mFiles.length > 0) {
                // Sorting by path fixes the upload order: a.gz, b.gz and temp1.gz are handled in
                // that order.
                Arrays.sort(mFiles);
            }

            if (mFiles != null) {
                postInfoToLoggly("Uploading " + mFiles.length + " file(s)", "Started", null, null);
            }

            this.workingFile = workingFilePath;
            this.token = idToken;
            // Restarts at 0. Files uploaded by earlier batches were deleted, so they are not in
            // the new list.
            position = 0;
            if (!isWorking) {
                execute();
            }
        }
    }


    public void execute() {
        // position walks the sorted array. With a.gz, b.gz and temp1.gz, positions 0 and 1 upload,
        // 2 is skipped, and 3 ends the batch with onSuccess.
        if (mFiles != null && mFiles.length > position) {
            isWorking = Boolean.TRUE;
            File currentFile = mFiles[position];
            String fileName = currentFile.getName();
            // The file still being written, and any file whose name starts with temp in any letter
            // case, are skipped without upload or deletion. They stay on disk for a later batch.
            if (currentFile.getAbsolutePath().equals(workingFile) || fileName.toLowerCase().startsWith("temp")) {
                moveToNextFile();
            } else {
                generateURL(mFiles[position]);
            }
        } else {
            // A null or empty listing still reports success; only a failed URL or upload step
            // reports an error.
            if (mFiles == null) {
                final String message = "File is NULL: Skipping upload in class :" + CloudUploadInteractorImpl.class.getSimpleName();
                Log.error("FILE_ERROR", message);
                WebcardioLoggly.logEvent("Exception", message);
            }
            isWorking = Boolean.FALSE;
            if (null != mCallback) {
                mCallback.onSuccess(getRequestId());
            }
            // Clearing the flag under the monitor pairs with the wait loop in syncFile. notify
            // wakes one waiting caller, which then claims the next batch.
            synchronized (uploadSynchronizer) {
                isDataUploadInProgress = false;
                uploadSynchronizer.notify();
            }
        }
    }

    private void generateURL(final File file) {
        Log.info(TAG, "Upload Started File Name :" + file.getName());
        FileUploadRepository fileUploadRepository = new FileUploadRepository();
        URLGenerateReq urlGenerateReq = new URLGenerateReq();
        urlGenerateReq.setFileName(file.getName());
        fileUploadRepository.generateUrl(token, urlGenerateReq, new Callback<URLGenerateDate>() {
            @Override
            public void onResponse(@NonNull Call<URLGenerateDate> call, @NonNull Response<URLGenerateDate> response) {
                int code = response.code();
                Log.info(TAG, "onResponse: " + code);
                URLGenerateDate urlGenerateResponse = response.body();
                // Any status other than 200 ends the whole batch before the body is examined, and
                // the remaining files stay on disk.
                if (code != 200) {
                    postInfoToLoggly("Generate Url", "Failed", file, urlGenerateResponse);
                    sendFailedMessage(null);
                    return;
                }
                if (null != urlGenerateResponse && null != urlGenerateResponse.getResult()) {
                    // Only the exact, case-sensitive result success moves on to the upload. Any
                    // other result, or a missing body or result, fails the batch.
                    if (urlGenerateResponse.getResult().equals("success")) {
                        final String url = urlGenerateResponse.getUploadUrl();
                        Log.info(TAG, "onResponse: URL : " + url);
                        postInfoToLoggly("Generate Url", "Success", file, null);
                        uploadFile(url, file);
                    } else {
                        postInfoToLoggly("Generate Url", "Failed", file, urlGenerateResponse);
                        sendFailedMessage(null);
                    }
                } else {
                    postInfoToLoggly("Generate Url", "Failed", file, response);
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
     * Ends the batch at the current file. A null message becomes the URL-generation text, while
     * upload failures pass their own message.
     */
    private void sendFailedMessage(String errorMessage) {
        isWorking = Boolean.FALSE;
        if (null != mCallback) {
            mCallback.onError(getRequestId(), errorMessage == null ? "Failed URL generate" : errorMessage);
        }
        synchronized (uploadSynchronizer) {
            isDataUploadInProgress = false;
            uploadSynchronizer.notify();
        }
    }


    private void uploadFile(final String url, final File file) {
        Log.info(TAG, "AWS Upload started : " + file.getName());
        PresignedUrlUploader fileUploader = new PresignedUrlUploader();
        fileUploader.startUpload(file, url, new PresignedUrlUploader.UploadCallback() {

            @Override
            public void onSuccess() {
                Log.info(TAG, "AWS Upload started : Success ");
                // A failed delete below is only logged and the walk continues, so that file is
                // listed and uploaded again by a later syncFile call.
                postInfoToLoggly("Upload", "Success", file, null);
                //delete uploaded file
                if (!file.delete()) {
                    Log.info("FILE_ERROR", "failed to delete uploaded file " + file.getName());
                }
                moveToNextFile();
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.info(TAG, "AWS Upload started : Failed :  " + errorMessage);
                postInfoToLoggly("Upload", "Failed", file, errorMessage);
                sendFailedMessage(errorMessage);
            }
        });
    }

    private void moveToNextFile() {
        position++;
        execute();
    }


    /**
     * Builds one JSON event holding the operation, the status and, when given, the file name and
     * message.toString(). message may be a response object, a throwable's text or a string. Any
     * exception is caught and logged so that reporting never breaks the upload chain.
     */
    private void postInfoToLoggly(String operation, String status, File file, Object message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Operation", operation);
            jsonObject.put("Status", status);
            if (null != file) {
                jsonObject.put("File_Name", file.getName());
            }
            if (null != message) {
                jsonObject.put("Message", message.toString());
            }

            WebcardioLoggly.logEvent("Data_Upload", jsonObject);
        } catch (Exception e) {
            Log.error("Loggly_Error", e.getMessage());
            e.printStackTrace();
        }
    }
}
