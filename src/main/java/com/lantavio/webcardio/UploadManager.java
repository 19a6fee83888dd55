/*
 * Compresses the app's data folder and then uploads the compressed folder. The chain runs
 * uploadDataFiles, which fixes the paths, then compressFiles and its listener, then uploadData and
 * its listener. The two path fields are the state shared between the steps. The promise is only
 * ever resolved, with "true", "false" or a message string, and is never rejected.
 */
package com.lantavio.webcardio;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lantavio.webcardio.common.PreferencesManager;

import java.io.File;

public class UploadManager extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;

    UploadManager(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "UploadBridge";
    }

    /**
     * Reassigned by each uploadDataFiles call before compressFiles runs, and read again later
     * inside the asynchronous callbacks.
     */
    String MAIN_FOLDER_PATH;
    String COMPRESSED_FOLDER_PATH;
    @ReactMethod
    public void uploadDataFiles(String name, Promise promise) {
        // The first call with no stored path saves the app data folder. Later calls reuse
        // the stored value.
        String dataStoragePath = PreferencesManager.getString(reactContext,"data_storage_path",null);
        // isEmpty covers both the null default and a stored empty string.
        if (TextUtils.isEmpty(dataStoragePath)) {
            PreferencesManager.putString(reactContext,"data_storage_path",reactContext.getApplicationInfo().dataDir);
            dataStoragePath = reactContext.getApplicationInfo().dataDir;
        }
        // With the default path this gives "/data/user/0/com.lantavio.webcardio/Webcardio", and the
        // compressed folder is ".../Webcardio/CompressedFolder".
        MAIN_FOLDER_PATH = dataStoragePath + "/" + "Webcardio";
        COMPRESSED_FOLDER_PATH = MAIN_FOLDER_PATH + "/" + "CompressedFolder";

        compressFiles(promise, name);
    }

    private void compressFiles(Promise promise,String name) {

        // Either value may be null when nothing was stored; they are passed on unchecked.
        String patchId = PreferencesManager.getString(reactContext,"patch_id",null);
        String token = PreferencesManager.getString(reactContext,"session_token",null);

        PatchCredentials patchCredentials = new PatchCredentials();
        patchCredentials.setPatchId(patchId);
        patchCredentials.setToken(token);

        File rootDir = new File(MAIN_FOLDER_PATH);
        EcgFileCompressor ecgFileCompressor = new EcgFileCompressor();
        // Compression writes into COMPRESSED_FOLDER_PATH, and only onSuccess leads on to the
        // upload step.
        ecgFileCompressor.compressFolder(rootDir, patchCredentials, COMPRESSED_FOLDER_PATH, new EcgFileCompressor.CompressionListener() {
            @Override
            public void onSuccess() {
                Log.e("compressFiles", "Old:compression success");
                uploadData(promise,name);
            }

            @Override
            public void onError(String message) {
                Log.e("compressFiles", "Old:compression failed");
                // A compression failure is reported as the string "false" so that the JS side
                // always receives a value.
                promise.resolve("false");
            }
        });
    }

    private void uploadData(Promise promise,String name) {
        // The token is read again here rather than passed in from compressFiles.
        String token = PreferencesManager.getString(reactContext,"session_token",null);

        FileUploader fileUploader = FileUploader.getInstance();
        File compressedFile = new File(COMPRESSED_FOLDER_PATH);
        // Only an existing directory with no entries ends the call early; a path that is missing
        // or not a directory still goes on to the upload.
        if (compressedFile.isDirectory() && compressedFile.listFiles().length == 0) {
            Log.e("compressFiles", "Old:no data to upload");
            promise.resolve("no list files in directory");
            return;
        }
        // The whole compressed folder is handed to the uploader along with the session token.
        fileUploader.upload(name, new File(COMPRESSED_FOLDER_PATH),
                token, new UploadListener() {
                    @Override
                    public void onUploadFailed(int errorCode, String message) {
                        Log.e("compressFiles", "Old:file upload failed");
                        promise.resolve("false");
                    }

                    @Override
                    public void onUploadComplete(int errorCode) {
                        Log.e("compressFiles", "Old:file upload success");
                        // The errorCode argument is not inspected; completion always resolves
                        // "true".
                        promise.resolve("true");
                    }
                });
    }

}
