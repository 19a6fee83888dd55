package com.lantavio.webcardio;

/**
 * Public and non-final, so any class can reassign this name.
 */
public class UploadConstants {
    //for signed url
    public static String signedUploadUrlName = "getSignedUploadURL";


}
