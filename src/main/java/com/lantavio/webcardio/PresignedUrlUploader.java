/*
 * Sends one file as the body of an HTTP PUT to a given URL on a background thread and reports the
 * outcome through UploadCallback. startUpload stores the file, URL and callback in fields and
 * starts a thread on this object, whose run reads those fields, so a second call on the same
 * instance replaces what an earlier thread may still read. Only a 200 response counts as success;
 * every other path calls onFailure when a callback is set.
 */
package com.lantavio.webcardio;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;


public class PresignedUrlUploader implements Runnable {

    private String url;
    private File file;
    private UploadCallback callback;
    private static final String tag = PresignedUrlUploader.class.getSimpleName();

    /**
     * @param file     file to be uploaded
     * @param fileUrl  url to which the file is to be uploaded
     * @param callback upload callback to indicate success or failure of file
     */
    public void startUpload(File file, String fileUrl, UploadCallback callback) {
        this.file = file;
        this.url = fileUrl;
        this.callback = callback;
        new Thread(this).start();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fileInputStream = null;

        try {
            String fileName = file.getAbsolutePath();
            File sourceFile = new File(fileName);
            // A missing file fails at once, before any connection is opened.
            if (!sourceFile.exists()) {
                Log.d("TAG_FILE_ERROR", "[UPLOAD] not a file. file upload failed " + fileName);
                if (callback != null) {
                    callback.onFailure("File not exists");
                }
                return;
            }
            // failures while opening, sending or handling the response are reported as IO exceptions
            try {
                fileInputStream = new FileInputStream(sourceFile);
                URL mURL = new URL(url);
                conn = (HttpURLConnection) mURL.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("PUT");
                // Only the connect step has a 5-second limit; no read timeout is set here.
                conn.setConnectTimeout(5000);

                dos = new DataOutputStream(conn.getOutputStream());
                final int MAX_LENGTH = 100 * 1024;

                // Chunks are sized by available() and capped at 100 KiB, and the buffer keeps its
                // first size. A 250,000-byte file goes out as 102,400, 102,400 and 45,200 bytes;
                // then available() is 0, the zero-length read returns 0 and the loop stops. An
                // empty file sends no body.
                int bytesAvailable = fileInputStream.available();

                int bufferSize = Math.min(bytesAvailable, MAX_LENGTH);
                byte[] buffer = new byte[bufferSize];

                // read file and write it to the connection
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, MAX_LENGTH);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                // getResponseCode completes the request and reads the status; any other code, such
                // as 201 or 204, goes to onFailure with that code.
                int code = conn.getResponseCode();
                Log.d(tag, "Response Code : " + code);
                if (code == 200) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("Failed Upload. Response Code :" + code);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure("IO Exception" + e.getMessage());
                }
            }

        } catch (Exception e) {

            // Reached for exceptions from the steps outside the inner try, such as the file
            // checks.
            Log.d("TAG_FILE_ERROR", "[UPLOAD] file upload failed with exception " + e.getMessage());
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }

        } finally {
            // Each stream is closed in its own try, so a failure on one still lets the others
            // close.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e2) {
                    Log.d("error", "[UPLOAD] failed to close file input stream " + e2.getMessage());
                    e2.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.flush();
                } catch (IOException e2) {
                    Log.d("TAG_FILE_ERROR", "[UPLOAD] failed to flush data output stream " + e2.getMessage());
                    e2.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e2) {
                    Log.d("TAG_FILE_ERROR", "[UPLOAD] failed to close data output stream " + e2.getMessage());
                    e2.printStackTrace();
                }
            }
        }

    }

    public interface UploadCallback {

        void onSuccess();

        void onFailure(String error);

    }

}
