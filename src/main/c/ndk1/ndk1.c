/*
 * ndk1: native side of ECGPlottingView. Decodes the ECG samples of a live patch packet (the
 * 1024-byte layout PacketData reads) and hands them back to the view, one call per packet:
 * dataFromJni(frameCount, 0, channel 0 samples, channel 1 samples), preceded by
 * dataFromJni(frameCount, 1, ...) (a break) when the packet comes later than one packet interval
 * after the previous one, or given alone for a packet that holds no channel data.
 * With respiration thresholds set (upper > lower), heartFromJni reports where lead I
 * (channel 1 - channel 0) went in the packet.
 */
#include <jni.h>
#include <stdint.h>

#define PACKET_LENGTH 1024
#define TIME_OFFSET 20
#define COUNT_OFFSET 4
#define START_OFFSET 28

static jint respUpperThreshold;
static jint respLowerThreshold;
/* Time between two packets in ms. */
static jint packetInterval;
/* Time of the last packet handed over; 0 = none since the reset. */
static int64_t lastPacketTimestamp;
/* Packets handed over since the library was loaded. */
static jint frameCount;

/* Little-endian 16-bit count or offset with bit 15 masked off, as PacketData reads them. */
static int readCount(const jbyte *data, int offset) {
    return ((data[offset + 1] & 0x7F) << 8) | (data[offset] & 0xFF);
}

static int64_t readTime(const jbyte *data) {
    int64_t value = 0;
    for (int i = 7; i >= 0; i--) {
        value = (value << 8) | (data[TIME_OFFSET + i] & 0xFF);
    }
    return value;
}

/* Samples of a channel: 244 or 245 (one packet) that lie inside the packet, else 0. */
static int channelSamples(const jbyte *data, int channel) {
    int count = readCount(data, COUNT_OFFSET + 2 * channel);
    int start = readCount(data, START_OFFSET + 2 * channel);
    if ((count != 244 && count != 245) || start + 2 * count > PACKET_LENGTH) {
        return 0;
    }
    return count;
}

/* Channel samples are signed little-endian 16-bit values; a missing channel reads as zeros. */
static void decodeChannel(const jbyte *data, int channel, int valid, jint *out, int count) {
    int start = readCount(data, START_OFFSET + 2 * channel);
    for (int i = 0; i < count; i++) {
        out[i] = valid ? (int16_t) ((data[start + 2 * i] & 0xFF) | ((data[start + 2 * i + 1] & 0xFF) << 8)) : 0;
    }
}

static jboolean sendData(JNIEnv *env, jobject self, jint value, const jint *ch0, const jint *ch1, int count) {
    jclass viewClass = (*env)->GetObjectClass(env, self);
    jmethodID dataFromJni = (*env)->GetMethodID(env, viewClass, "dataFromJni", "(II[I[I)V");
    if (dataFromJni == NULL) {
        return JNI_FALSE;
    }
    jintArray duData0 = (*env)->NewIntArray(env, count);
    jintArray duData1 = (*env)->NewIntArray(env, count);
    if (duData0 == NULL || duData1 == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, duData0, 0, count, ch0);
    (*env)->SetIntArrayRegion(env, duData1, 0, count, ch1);
    (*env)->CallVoidMethod(env, self, dataFromJni, frameCount, value, duData0, duData1);
    (*env)->DeleteLocalRef(env, duData0);
    (*env)->DeleteLocalRef(env, duData1);
    (*env)->DeleteLocalRef(env, viewClass);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

static void sendRespirationStatus(JNIEnv *env, jobject self, const jint *ch0, const jint *ch1, int count) {
    const char *status = "resp normal";
    for (int i = 0; i < count; i++) {
        jint lead = ch1[i] - ch0[i];
        if (lead > respUpperThreshold) {
            status = "resp high";
            break;
        }
        if (lead < respLowerThreshold) {
            status = "resp low";
        }
    }
    jclass viewClass = (*env)->GetObjectClass(env, self);
    jmethodID heartFromJni = (*env)->GetMethodID(env, viewClass, "heartFromJni", "(Ljava/lang/String;)V");
    if (heartFromJni == NULL) {
        return;
    }
    jstring text = (*env)->NewStringUTF(env, status);
    (*env)->CallVoidMethod(env, self, heartFromJni, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, viewClass);
}

JNIEXPORT void JNICALL
Java_com_lantavio_webcardio_plotting_ECGPlottingView_initialize(JNIEnv *env, jobject self,
        jint respUpperTh, jint respLowerTh, jint timeinterval) {
    respUpperThreshold = respUpperTh;
    respLowerThreshold = respLowerTh;
    packetInterval = timeinterval;
}

JNIEXPORT void JNICALL
Java_com_lantavio_webcardio_plotting_ECGPlottingView_resetLastPacketTimestamp(JNIEnv *env, jobject self) {
    lastPacketTimestamp = 0;
}

JNIEXPORT void JNICALL
Java_com_lantavio_webcardio_plotting_ECGPlottingView_receivePacket(JNIEnv *env, jobject self, jbyteArray packet) {
    jint samples0[PACKET_LENGTH / 2];
    jint samples1[PACKET_LENGTH / 2];
    jbyte data[PACKET_LENGTH];
    jsize length = (*env)->GetArrayLength(env, packet);
    int64_t time = 0;
    int count0 = 0, count1 = 0;
    if (length == PACKET_LENGTH) {
        (*env)->GetByteArrayRegion(env, packet, 0, PACKET_LENGTH, data);
        time = readTime(data);
        count0 = channelSamples(data, 0);
        count1 = channelSamples(data, 1);
    }
    frameCount++;
    if (time == 0 || (count0 == 0 && count1 == 0)) {
        sendData(env, self, 1, samples0, samples1, 0);
        return;
    }
    int count = count0 == 0 ? count1 : count1 == 0 ? count0 : count0 < count1 ? count0 : count1;
    decodeChannel(data, 0, count0 != 0, samples0, count);
    decodeChannel(data, 1, count1 != 0, samples1, count);
    jboolean late = lastPacketTimestamp != 0 && time - lastPacketTimestamp > packetInterval;
    lastPacketTimestamp = time;
    if (late && !sendData(env, self, 1, samples0, samples1, 0)) {
        return;
    }
    if (sendData(env, self, 0, samples0, samples1, count) && respUpperThreshold > respLowerThreshold) {
        sendRespirationStatus(env, self, samples0, samples1, count);
    }
}
