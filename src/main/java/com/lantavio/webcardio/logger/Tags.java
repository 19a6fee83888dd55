/*
 * String constants used as Loggly tags and sticky-info keys by the logging code.
 */
package com.lantavio.webcardio.logger;

public class Tags {

    public static final String FCM_WRONG_PATCH_ID = "FCM_Wrong_Patch_ID";

    public static final String LOGGLY_ERROR = "Loggly_Error";

    public static final String PATCHID = "PatchID";

    public static final String PROCEDURE_INSTANCE = "Procedure Instance";

}
