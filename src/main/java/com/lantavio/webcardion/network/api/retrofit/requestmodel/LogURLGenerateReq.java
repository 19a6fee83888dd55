package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.lantavio.webcardio.FileMetadata;

/**
 * Body of the signed upload URL request for a log file: type 0 is the compressed log, 1 the database.
 */
public class LogURLGenerateReq extends FileMetadata {
}
