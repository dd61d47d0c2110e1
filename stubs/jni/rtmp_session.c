/* Stand-in for the RTMP client library's native part (libscreenrecorderrtmp): JNI for
 * net.yrom.screenrecorder.rtmp.RtmpSessionManager, publishing through Debian's librtmp. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <librtmp/rtmp.h>

typedef struct {
    RTMP *rtmp;
    char *url; /* librtmp keeps pointers into the URL it was set up with */
} Session;

static void session_free(Session *s)
{
    if (s->rtmp) {
        RTMP_Close(s->rtmp);
        RTMP_Free(s->rtmp);
    }
    free(s->url);
    free(s);
}

JNIEXPORT jlong JNICALL
Java_net_yrom_screenrecorder_rtmp_RtmpSessionManager_nativeOpen(JNIEnv *env, jclass cls,
                                                               jstring jurl, jint timeout)
{
    const char *url;
    Session *s;

    (void) cls;
    if (jurl == NULL)
        return 0;
    s = calloc(1, sizeof *s);
    if (s == NULL)
        return 0;
    url = (*env)->GetStringUTFChars(env, jurl, NULL);
    if (url == NULL) {
        free(s);
        return 0;
    }
    s->url = strdup(url);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    s->rtmp = RTMP_Alloc();
    if (s->url == NULL || s->rtmp == NULL) {
        session_free(s);
        return 0;
    }
    RTMP_Init(s->rtmp);
    if (!RTMP_SetupURL(s->rtmp, s->url)) {
        session_free(s);
        return 0;
    }
    s->rtmp->Link.timeout = timeout;
    RTMP_EnableWrite(s->rtmp);
    if (!RTMP_Connect(s->rtmp, NULL) || !RTMP_ConnectStream(s->rtmp, 0)) {
        session_free(s);
        return 0;
    }
    return (jlong) (intptr_t) s;
}

JNIEXPORT jint JNICALL
Java_net_yrom_screenrecorder_rtmp_RtmpSessionManager_nativeSend(JNIEnv *env, jclass cls,
                                                               jlong handle, jint type,
                                                               jbyteArray data, jint length,
                                                               jint timestamp)
{
    Session *s = (Session *) (intptr_t) handle;
    RTMPPacket packet;
    int ok;

    (void) cls;
    if (s == NULL || data == NULL || length <= 0 || !RTMP_IsConnected(s->rtmp))
        return 0;
    memset(&packet, 0, sizeof packet);
    if (!RTMPPacket_Alloc(&packet, (uint32_t) length))
        return 0;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) packet.m_body);
    if ((*env)->ExceptionCheck(env)) {
        RTMPPacket_Free(&packet);
        return 0;
    }
    packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet.m_packetType = (uint8_t) type;
    packet.m_nChannel = type == RTMP_PACKET_TYPE_AUDIO ? 0x04 : 0x06;
    packet.m_nTimeStamp = (uint32_t) timestamp;
    packet.m_hasAbsTimestamp = 1;
    packet.m_nInfoField2 = s->rtmp->m_stream_id;
    packet.m_nBodySize = (uint32_t) length;
    ok = RTMP_SendPacket(s->rtmp, &packet, 0);
    RTMPPacket_Free(&packet);
    return ok ? 1 : 0;
}

JNIEXPORT void JNICALL
Java_net_yrom_screenrecorder_rtmp_RtmpSessionManager_nativeClose(JNIEnv *env, jclass cls,
                                                                jlong handle)
{
    (void) env;
    (void) cls;
    if (handle != 0)
        session_free((Session *) (intptr_t) handle);
}
