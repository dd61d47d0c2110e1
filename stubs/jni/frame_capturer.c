/* Stand-in for librecapturer, the natives of cn.milalia.recorder.gl.FrameCapturer (Android's
 * GraphicBuffer and EGLImageKHR). A desktop has neither, so every call fails the way a device
 * without them would: ENOSYS, no EGL image, EGL_NOT_INITIALIZED. */
#include <jni.h>
#include <errno.h>
#include <string.h>

#define EGL_NOT_INITIALIZED 0x3001

/* errno is per thread and the VM may change it between two native calls, so keep a copy. */
static int last_errno;

static jlong fail_enosys(void)
{
    errno = ENOSYS;
    last_errno = ENOSYS;
    return 0;
}

JNIEXPORT jlong JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_newGraphicBuffer(JNIEnv *env, jclass cls, jint width,
                                                          jint height, jboolean rgba)
{
    (void) env; (void) cls; (void) width; (void) height; (void) rgba;
    return fail_enosys();
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_getErrno(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return last_errno;
}

JNIEXPORT jstring JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_getStrerror(JNIEnv *env, jclass cls, jint err)
{
    (void) cls;
    return (*env)->NewStringUTF(env, strerror(err));
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_initCheck(JNIEnv *env, jclass cls, jlong graphicBuffer)
{
    (void) env; (void) cls; (void) graphicBuffer;
    return -ENOSYS;
}

JNIEXPORT jlong JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_newEGLImageKHR(JNIEnv *env, jclass cls,
                                                        jlong graphicBuffer)
{
    (void) env; (void) cls; (void) graphicBuffer;
    return fail_enosys();
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_eglGetError(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return EGL_NOT_INITIALIZED;
}

JNIEXPORT void JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_eglImageTargetTexture2DOES(JNIEnv *env, jclass cls,
                                                                    jlong eglImageKHR,
                                                                    jint glTextureId)
{
    (void) env; (void) cls; (void) eglImageKHR; (void) glTextureId;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_cpyWindow(JNIEnv *env, jclass cls, jlong graphicBuffer,
                                                   jint width, jint height, jboolean rgba,
                                                   jobject buffer)
{
    (void) env; (void) cls; (void) graphicBuffer; (void) width; (void) height; (void) rgba;
    (void) buffer;
    return -ENOSYS;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_testFrameSize(JNIEnv *env, jclass cls, jint width,
                                                       jint height, jintArray ref)
{
    (void) env; (void) cls; (void) width; (void) height; (void) ref;
    return -1;
}

JNIEXPORT void JNICALL
Java_cn_milalia_recorder_gl_FrameCapturer_glReadPixels(JNIEnv *env, jclass cls, jint x, jint y,
                                                      jint width, jint height, jint pixelFormat,
                                                      jint pixelType)
{
    (void) env; (void) cls; (void) x; (void) y; (void) width; (void) height;
    (void) pixelFormat; (void) pixelType;
}
