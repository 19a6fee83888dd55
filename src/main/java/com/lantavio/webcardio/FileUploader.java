/*
 * Uploads the .gz files of a directory in name order, one at a time: for each file it asks
 * UploadService for a signed URL, sends the file with PresignedUrlUploader, renames it with a
 * "Compressed_" prefix, then moves to the next. The batch state (files, fileIndex, folderName,
 * listener) lives in the singleton and is shared by the callbacks, so each file starts only from
 * the previous file's success callback. The static uploading flag, guarded by lock, serializes
 * batches: upload waits while it is set, and it is cleared with notify when a batch is empty,
 * finishes or fails.
 */
package com.lantavio.webcardio;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton that uploads .gz files one at a time: it asks UploadService for an upload URL, sends
 * the file with PresignedUrlUploader, then moves on.
 */
public class FileUploader {

    private static final String TAG = "i";
    private static FileUploader instance;
    /**
     * Monitor for the uploading flag; waiting callers in upload block on it.
     */
    private final Object lock = new Object();
    /**
     * Current batch, sorted by name; fileIndex points at the file in flight.
     */
    private File[] files;
    private int fileIndex;
    /**
     * True while a file chain is active; set by uploadNextFile, cleared when the batch ends or
     * fails.
     */
    private boolean running;
    private String folderName;
    private UploadListener listener;
    /**
     * Set for a whole batch, from upload until completion or failure.
     */
    private static boolean uploading= false;

    private FileUploader() { }

    public static FileUploader getInstance() {
        if (instance == null) {
            instance = new FileUploader();
        }
        return instance;
    }

    /**
     * Maps a file-name prefix to a numeric category sent in the upload metadata; each Ls_ variant
     * of ECG and accelerometer data shares the category of the plain type (0 and 1).
     */
    public enum FileType{

        ECG_DATA("EcgData_", 0), LS_ECG_DATA("Ls_Ecg_Data_", 0),
        ACC_DATA("AccData_", 1), LS_ACC_DATA("Ls_Acc_Data_", 1),
        LS_RESP_DATA("Ls_Resp_Data_", 2),
        LS_TEMP_DATA("Ls_Temp_Data_", 3), BLE_DATA("Ble_Data_", 4);

        private static final HashMap<String, FileType> typesByPrefix = new HashMap<>(FileType.values().length);
        static  {
            for (FileType type : FileType.values()) typesByPrefix.put(type.prefix, type);
        }

        private final String prefix;
        private final int category;

        FileType(String prefix, int category) {
            this.prefix = prefix;
            this.category = category;
        }

        /**
         * Uses contains, so the prefix may appear anywhere in the name; returns null when no
         * prefix matches. HashMap iteration order is unspecified, which matters only if a name
         * holds two prefixes.
         */
        public static FileType fromFile(File file) {
            for (String prefix: typesByPrefix.keySet()) {
                if(file.getName().contains(prefix)) {
                    return typesByPrefix.get(prefix);
                }
            }
            return null;
        }

        public int getCategory() {
            return category;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * Blocks the calling thread while another batch is in progress; the flag is cleared when a
     * batch completes or fails. A caller interrupted while waiting is told the upload failed.
     */
    void upload(String organizationId,
                File filesDirectory,
                String folderName,
                UploadListener uploadListener) {

        synchronized (lock) {
            if(uploading) {
                Log.d(TAG,"Waiting For data upload in progress to finish");
                try {
                    // Rechecks the flag after each wakeup, since notify may wake a waiter while
                    // another batch has already claimed it.
                    while (uploading) {
                        lock.wait();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // An interrupted caller starts no batch of its own while the running one
                    // still holds the shared state.
                    Thread.currentThread().interrupt();
                    uploadListener.onUploadFailed(getErrorCode(), ex.toString());
                    return;
                }
            }
            // Claims the batch; every exit path below clears this flag again.
            uploading = true;

            listener = uploadListener;

            // listFiles returns null when the directory is missing or cannot be read.
            files = filesDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only compressed data files not yet marked as "Compressed_"
                    return name.toLowerCase().endsWith(".gz")
                            && !name.startsWith("Compressed_");
                }
            });
            if (files != null && files.length > 0) {
                // Sort it in ascending order
                Arrays.sort(files);
            }

            ArrayList<File> allpath = new ArrayList<>();
            if (files != null && files.length > 0) {
                allpath.addAll(Arrays.asList(files));
            }

            File[] allFiles = new File[allpath.size()];
            // After this copy files is never null, so a missing directory reaches the empty-batch
            // branch as a zero-length array.
            files = allpath.toArray(allFiles);

            // The listener runs while the lock is held and the flag is still set, so it must not
            // call upload synchronously from this callback; that call would wait on a flag nothing
            // will clear.
            if (files == null || files.length == 0) {
                listener.onUploadComplete(getErrorCode());
                uploading = false;
                lock.notify();
                return;
            }
            this.folderName = folderName;
            this.fileIndex = 0;
            // Starts the chain only when no previous chain is still marked running.
            if (!running) {
                uploadNextFile( organizationId);
            }
        }
    }

    /**
     * Walks files from fileIndex: names starting with "temp" in any case are skipped, others are
     * uploaded; past the end it reports completion and releases the flag.
     */
    public void uploadNextFile(String organizationId) {
        if (files != null && files.length > fileIndex) {
            running = true;
            if (files[fileIndex].getName().toLowerCase().startsWith("temp")){
                advanceToNextFile(organizationId);
            } else {
                uploadFile(organizationId, files[fileIndex]);
            }
        } else {
            running = false;

            if(listener != null) {
                // Completion is reported before the flag is cleared, so the same rule as in upload
                // holds: no synchronous new batch from this callback.
                listener.onUploadComplete(getErrorCode());

                synchronized (lock) {
                    uploading = false;
                    lock.notify();
                }
            }
        }
    }

    /**
     * Each listener call in this class passes this value, -1, whether the batch succeeded or
     * failed.
     */
    public int getErrorCode() {
        return -1;
    }

    /**
     * Strips the type prefix for the server-side name, e.g. "EcgData_001.gz" becomes "001.gz".
     * replaceAll treats the prefix as a regex, which matches literally here because prefixes hold
     * only letters and underscores; every occurrence is removed.
     */
    private String getFileNameWithoutPrefix(File file) {
        FileType fileType = FileType.fromFile(file);
        if (fileType == null) {
            Log.e(TAG, "FILE_PREFIX_NULL_ERROR");
            return file.getName();
        }
        return file.getName().replaceAll(fileType.getPrefix(), "");
    }

    /**
     * First step of a file upload: request a signed URL; the callback below performs the second
     * step.
     */
    private void uploadFile(String organizationId,
                            File file) {

        Log.d(TAG, "Upload Started File Name :" + file.getName());

        UploadService uploadService = new UploadService();

        Callback<UploadResponse> cb = new Callback<UploadResponse>() {

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable error) {
                onUploadFailed(null);
            }

            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                int errorCode = response.code();
                Log.d(TAG, "onResponse: " + errorCode);
                UploadResponse uploadResponse = response.body();
                // A URL is used only on HTTP 200 with result "success"; any other reply or a
                // network error fails the whole batch with the message "Failed URL generate".
                if (errorCode == 200 && uploadResponse != null
                        && uploadResponse.getResult() != null
                        && uploadResponse.getResult().equals("success")) {
                    String url = uploadResponse.getUploadUrl();
                    uploadToAws(organizationId, url, file);
                } else {
                    onUploadFailed(null);
                }
            }
        };

        if (!file.getName().startsWith("Compressed_")) {
            FileMetadata metadata = new FileMetadata();

            FileType fileType = FileType.fromFile(file);
            // Files with no recognised prefix are sent with a name but no file type.
            if(fileType != null) {
                metadata.setFileType(fileType.getCategory());
            }
            metadata.setFileName(getFileNameWithoutPrefix(file));

            // Asynchronous; the chain continues only when cb fires.
            uploadService.enqueueUpload(organizationId,
                    folderName,
                    metadata,
                    UploadConstants.signedUploadUrlName,
                    cb);
        }
    }

    /**
     * Reached after a successful upload or a skipped "temp" file; recurses through uploadNextFile.
     */
    private void advanceToNextFile(String organizationId) {
        fileIndex++;
        uploadNextFile(organizationId);
    }

    /**
     * Stops the batch at the current file. Files already sent keep their "Compressed_" name, while
     * this and later files keep theirs and are listed again by the next upload call.
     */
    private void onUploadFailed( String errorMessage) {
        running = false;
        if (listener != null) {
            String message = (errorMessage == null ? "Failed URL generate": errorMessage);
            listener.onUploadFailed(getErrorCode(), message);
        }
        synchronized (lock) {
            uploading = false;
            lock.notify();
        }
    }

    private void uploadToAws(String organizationId, String awsUrl,
            File file) {
        Log.d(TAG, "AWS Upload started : " + file.getName());

        PresignedUrlUploader awsUploader = new PresignedUrlUploader();
        awsUploader.startUpload(file, awsUrl, new PresignedUrlUploader.UploadCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "AWS Upload started : Success ");
                // The new name makes the directory filter in upload exclude this file from later
                // batches.
                file.renameTo(new File(file.getParentFile(), "Compressed_" + file.getName()));
                advanceToNextFile(organizationId);
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.d(TAG, "AWS Upload started : Failed :  " + errorMessage);
                onUploadFailed(errorMessage);
            }
        });
    }
}
