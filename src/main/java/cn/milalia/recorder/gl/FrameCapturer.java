/*
 * Captures window frames through native code. A native graphic buffer is allocated once, wrapped
 * in an EGL image and attached to a GL texture, and each later call copies a frame into the
 * caller's ByteBuffer. The handles and flags are static, so all callers share one buffer and one
 * image. Setup runs inside copyWindow and is retried on later calls until it succeeds. readFromPbo
 * maps a pixel pack buffer filled by FrameBufferGles20 and copies its RGB565 bytes out.
 */
package cn.milalia.recorder.gl;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLES30;

import cn.milalia.core.biz.RecLogger;

import java.nio.ByteBuffer;

public class FrameCapturer {

    /**
     * Declared volatile so a flag written by requestRebind is seen by copyWindow on whichever
     * thread calls it.
     */
    private static volatile boolean sReady;
    private static volatile boolean sRebindEglImage;

    /**
     * Native handles, where 0 means not yet created. They survive failed setup attempts, so a
     * retry resumes at the step that failed.
     */
    private static long sGraphicBuffer;
    private static long sEGLImageKHR;

    public static void requestRebind() {
        // Before setup completes the request is ignored, because setup already attaches the image
        // to the texture it is given.
        if (sReady) {
            sRebindEglImage = true;
        }
    }

    public static void copyWindow(int width, int height, int textureId, boolean rgba, ByteBuffer buffer) {
        if (!sReady) {
            if (sGraphicBuffer == 0) {
                // width, height and rgba shape the buffer only when it is created; later calls
                // reuse it as it is.
                sGraphicBuffer = newGraphicBuffer(width, height, rgba);
                if (sGraphicBuffer == 0) {
                    int err = getErrno();
                    RecLogger.getLogger().d("newGraphicBuffer failed: " + getStrerror(err) + "(" + err + ")");
                    return;
                }
            }
            final int status = initCheck(sGraphicBuffer);
            if (status != 0) {
                try {
                    // initCheck's result is negated before the lookup; if the native lookup
                    // throws, the raw status is logged instead.
                    RecLogger.getLogger().d("Error: " + getStrerror(-status));
                } catch (Throwable e) {
                    RecLogger.getLogger().d("Error: " + status);
                }
                return;
            }
            if (sEGLImageKHR == 0) {
                sEGLImageKHR = newEGLImageKHR(sGraphicBuffer);
            }
            if (sEGLImageKHR == 0) {
                int err = getErrno();
                try {
                    RecLogger.getLogger().d(
                            "newEGLImageKHR failed: "
                                + getStrerror(err) + "(" + err + " - " + eglGetError() + ")"
                    );
                } catch (Throwable e) {
                    RecLogger.getLogger().d("Error: " + err + " - " + eglGetError());
                }
                return;
            }
            eglImageTargetTexture2DOES(sEGLImageKHR, textureId);
            int errCode = eglGetError();
            if (errCode != EGL14.EGL_SUCCESS) {
                RecLogger.getLogger().d("eglImageTargetTexture2DOES failed (" + errCode + ")");
                return;
            }
            // Set only after the image is attached without error, so a failure at any earlier step
            // repeats setup on the next call.
            sReady = true;
        } else if (sRebindEglImage) {
            // Re-attaches the existing image to this call's texture. On error the flag stays set,
            // so the next call tries again and this call's copy is skipped.
            eglImageTargetTexture2DOES(sEGLImageKHR, textureId);
            int errCode = eglGetError();
            if (errCode != EGL14.EGL_SUCCESS) {
                RecLogger.getLogger().d("eglImageTargetTexture2DOES failed (" + errCode + ")");
                return;
            }
            sRebindEglImage = false;
        }
        if (sReady) {
            // Once ready, every call copies a frame; a nonzero result is logged as a warning with
            // a stack trace.
            int err = cpyWindow(sGraphicBuffer, width, height, rgba, buffer);
            if (err != 0) {
                RecLogger.getLogger().w(new Throwable("cpyWindow error, after " + err));
            }
        }
    }

    public static void readFromPbo(int width, int height, int pbo, ByteBuffer dstBuffer) {
        if (dstBuffer == null) {
            return;
        }
        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo);
        // Assumes 2 bytes per pixel, e.g. 640 x 480 maps 614,400 bytes. dstBuffer needs that much
        // room from position 0, or put throws BufferOverflowException.
        int size = width * height * 2;
        ByteBuffer byteBuffer = (ByteBuffer) GlBufferMapper.mapBufferRange(
                GLES30.GL_PIXEL_PACK_BUFFER, 0, size, GLES30.GL_MAP_READ_BIT
        );
        // If mapping returns null nothing is copied, but the pack buffer is still unbound below.
        if (byteBuffer != null) {
            dstBuffer.position(0);
            dstBuffer.put(byteBuffer);
            GlBufferMapper.unmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        }
        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public static int[] getFrameSize(int width, int height) {
        int[] ref = new int[2];
        // On any nonzero result both entries are set to -1.
        int err = testFrameSize(width, height, ref);
        if (err != 0) {
            ref[0] = -1;
            ref[1] = -1;
        }
        return ref;
    }

    private static native long newGraphicBuffer(int width, int height, boolean rgba);
    private static native int getErrno();
    private static native String getStrerror(int errno);
    private static native int initCheck(long graphicBuffer);
    private static native long newEGLImageKHR(long graphicBuffer);
    private static native int eglGetError();
    private static native void eglImageTargetTexture2DOES(long eglImageKHR, int glTextureId);
    private static native int cpyWindow(long graphicBuffer, int width, int height, boolean rgba, ByteBuffer buffer);
    private static native int testFrameSize(int width, int height, int[] ref);
    /**
     * Takes no destination argument; FrameBufferGles20 calls it while a pixel pack buffer is
     * bound.
     */
    public static native void glReadPixels(int x, int y, int width, int height, int pixelFormat, int pixelType);
}
