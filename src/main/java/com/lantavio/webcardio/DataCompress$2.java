package com.lantavio.webcardio;

import com.lantavio.webcardio.common.models.FileFormatHeader;
import com.lantavio.webcardio.logger.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Compresses the ECG data files of a folder one by one, skipping the excluded file.
 */
public class DataCompress$2 implements Runnable {
    public DataCompress$2 (DataCompress compressor, File folder, String excludeFileName, FileFormatHeader header, DataCompress.ICallBack callBack) {
      super();
        this.compressor = compressor;
        this.folder = folder;
        this.excludeFileName = excludeFileName;
        this.header = header;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        File[] files = this.folder.listFiles();
        if(files != null && files.length > 0) {
            // Sorting by path processes the files in name order.
            Arrays.sort(files);

            for (File file : files) {
                // excludeFileName is compared with the absolute path, not the bare name; a null
                // value excludes nothing.
                if(this.excludeFileName == null || !this.excludeFileName.equals(file.getAbsolutePath())) {
                    // Only non-empty files whose name contains "EcgData_" are processed, which
                    // also skips the CompressedFolder directory.
                    if(!file.getName().contains("EcgData_") || file.length() <= 0L) {
                        Log.info(DataCompress.TAG, "Not an ECG File: " + file.getName() + ": Length :" + file.length());
                        continue;
                    }

                    // If a file with this millisecond-based name already exists, createNewFile
                    // returns false and the run stops with onError.
                    File compressedFile = new File(this.folder.getAbsolutePath() + "/CompressedFolder/compressed_" + this.header.patchId + "_" + System.currentTimeMillis() + ".gz");
                    File tempFile = new File(this.folder.getAbsolutePath() + "/CompressedFolder/Temp_" + this.header.patchId + "_" + System.currentTimeMillis() + ".txt");

                    Log.info(DataCompress.TAG, "txt file " + file.getAbsoluteFile());

                    try {
                        // The .gz is created empty because compressFile appends to it.
                        if(!compressedFile.createNewFile()) {
                            Log.info("FILE_ERROR", "failed to create compress file.");
                            this.callBack.onError("compress file creation failed");
                            return;
                        }
                    } catch (IOException e) {
                        Log.info("FILE_ERROR", "failed to create compress file." + e.getMessage());
                        this.callBack.onError("compress file creation IOException");
                        Log.error(DataCompress.TAG, e);
                        e.printStackTrace();
                        return;
                    }

                    if(!this.compressor.compressFile(file, compressedFile, tempFile, this.header)) {
                        Log.info("FILE_ERROR", "compression failed");
                        DataCompress.deleteFile(tempFile);
                        DataCompress.deleteFile(compressedFile);
                        this.callBack.onError("compression failed");
                        return;
                    }

                    DataCompress.deleteFile(tempFile);

                    // If the source cannot be deleted, the new .gz is removed so only the source
                    // copy remains. Files handled earlier in this run stay compressed.
                    if(!DataCompress.deleteFile(file)) {
                        Log.info("FILE_ERROR", "failed to delete raw data");
                        DataCompress.deleteFile(compressedFile);
                        this.callBack.onError("source file failed to delete");
                        return;
                    }
                }
            }

            this.callBack.onSuccess();
        } else {
            this.callBack.onSuccess();
        }

    }

    final String excludeFileName;
    final DataCompress compressor;
    final DataCompress.ICallBack callBack;
    final File folder;
    final FileFormatHeader header;
}
