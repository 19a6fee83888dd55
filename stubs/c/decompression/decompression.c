/*
 * Stand-in for the patch's native "decompression" library: it lets BackupPatchDataConnectionCompressed
 * load. The patch's compression format is not known here, and the app never turns decompression on
 * (PatchConfig.decompressionEnabled), so decompressData only reports that it is not available.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_com_lantavio_webcardio_patch_BackupPatchDataConnectionCompressed_decompressData(JNIEnv *env, jobject self, jobject data) {
    jclass error = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    if (error != NULL) {
        (*env)->ThrowNew(env, error, "patch block decompression is not available");
    }
    return NULL;
}
