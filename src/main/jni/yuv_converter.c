/* JNI for cn.milalia.recorder.media.YUVConverter: RGB565/RGBA (GL byte order) to I420/NV12/NV21
 * with libyuv. A negative height flips vertically; RGBA variants rotate by 90/180/270 degrees. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libyuv/convert.h>
#include <libyuv/convert_from.h>
#include <libyuv/convert_from_argb.h>
#include <libyuv/rotate.h>

static const char handle_tag = 1; /* no state is needed; the handle only has to be non-zero */

static size_t i420_size(int w, int h) {
	return (size_t)w * h + 2 * (size_t)((w + 1) / 2) * ((h + 1) / 2);
}

/* Returns the buffer address if it is direct and holds at least `need` bytes, else NULL. */
static uint8_t *buf_addr(JNIEnv *env, jobject buf, size_t need) {
	uint8_t *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	if (p == NULL || (*env)->GetDirectBufferCapacity(env, buf) < (jlong)need)
		return NULL;
	return p;
}

/* I420 of w x h written contiguously into dst with tightly packed planes. */
#define I420_PLANES(dst, w, h) \
	dst, w, dst + (size_t)(w) * (h), ((w) + 1) / 2, \
	dst + (size_t)(w) * (h) + (size_t)(((w) + 1) / 2) * (((h) + 1) / 2), ((w) + 1) / 2

static int is_rotation(int r) {
	return r == 90 || r == 180 || r == 270;
}

/* RGBA (libyuv ABGR) to contiguous I420 in dst, flipped if h < 0, then rotated. */
static void rgba_to_i420(const uint8_t *src, uint8_t *dst, int w, int h, int rotation) {
	int ah = abs(h);
	if (!is_rotation(rotation)) {
		ABGRToI420(src, w * 4, I420_PLANES(dst, w, ah), w, h);
		return;
	}
	uint8_t *tmp = malloc(i420_size(w, ah));
	if (tmp == NULL)
		return;
	ABGRToI420(src, w * 4, I420_PLANES(tmp, w, ah), w, h);
	int dw = rotation == 180 ? w : ah, dh = rotation == 180 ? ah : w;
	I420Rotate(I420_PLANES(tmp, w, ah), I420_PLANES(dst, dw, dh), w, ah, (enum RotationMode)rotation);
	free(tmp);
}

JNIEXPORT jlong JNICALL
Java_cn_milalia_recorder_media_YUVConverter_nativeNew(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)&handle_tag;
}

JNIEXPORT void JNICALL
Java_cn_milalia_recorder_media_YUVConverter_rgb565ToI420(JNIEnv *env, jclass cls, jlong handle,
		jobject in, jobject out, jint w, jint h) {
	int ah = abs(h);
	const uint8_t *src = buf_addr(env, in, (size_t)w * ah * 2);
	uint8_t *dst = buf_addr(env, out, i420_size(w, ah));
	if (src && dst && w > 0)
		RGB565ToI420(src, w * 2, I420_PLANES(dst, w, ah), w, h);
}

JNIEXPORT void JNICALL
Java_cn_milalia_recorder_media_YUVConverter_rgb565ToNv12(JNIEnv *env, jclass cls, jlong handle,
		jobject in, jobject out, jint w, jint h) {
	int ah = abs(h);
	const uint8_t *src = buf_addr(env, in, (size_t)w * ah * 2);
	uint8_t *dst = buf_addr(env, out, i420_size(w, ah));
	if (!src || !dst || w <= 0)
		return;
	/* libyuv has no direct RGB565 to NV12, so go through a temporary I420 frame */
	uint8_t *tmp = malloc(i420_size(w, ah));
	if (tmp == NULL)
		return;
	RGB565ToI420(src, w * 2, I420_PLANES(tmp, w, ah), w, h);
	I420ToNV12(I420_PLANES(tmp, w, ah), dst, w, dst + (size_t)w * ah, ((w + 1) / 2) * 2, w, ah);
	free(tmp);
}

JNIEXPORT void JNICALL
Java_cn_milalia_recorder_media_YUVConverter_rgbaToI420(JNIEnv *env, jclass cls, jlong handle,
		jobject in, jobject out, jint w, jint h, jint rotation) {
	int ah = abs(h);
	const uint8_t *src = buf_addr(env, in, (size_t)w * ah * 4);
	uint8_t *dst = buf_addr(env, out, i420_size(w, ah));
	if (src && dst && w > 0)
		rgba_to_i420(src, dst, w, h, rotation);
}

/* RGBA to NV21 (chroma as VU) or NV12 (as UV), flipped if h < 0, then rotated. */
static void rgba_to_nv(JNIEnv *env, jobject in, jobject out, jint w, jint h, jint rotation, int vu) {
	int ah = abs(h);
	const uint8_t *src = buf_addr(env, in, (size_t)w * ah * 4);
	uint8_t *dst = buf_addr(env, out, i420_size(w, ah));
	if (!src || !dst || w <= 0)
		return;
	if (!is_rotation(rotation)) {
		(vu ? ABGRToNV21 : ABGRToNV12)(src, w * 4, dst, w, dst + (size_t)w * ah, ((w + 1) / 2) * 2, w, h);
		return;
	}
	/* rotate as I420 first, then interleave the chroma */
	uint8_t *tmp = malloc(i420_size(w, ah));
	if (tmp == NULL)
		return;
	rgba_to_i420(src, tmp, w, h, rotation);
	int dw = rotation == 180 ? w : ah, dh = rotation == 180 ? ah : w;
	(vu ? I420ToNV21 : I420ToNV12)(I420_PLANES(tmp, dw, dh), dst, dw, dst + (size_t)dw * dh,
			((dw + 1) / 2) * 2, dw, dh);
	free(tmp);
}

JNIEXPORT void JNICALL
Java_cn_milalia_recorder_media_YUVConverter_rgbaToNv21(JNIEnv *env, jclass cls, jlong handle,
		jobject in, jobject out, jint w, jint h, jint rotation) {
	rgba_to_nv(env, in, out, w, h, rotation, 1);
}

JNIEXPORT void JNICALL
Java_cn_milalia_recorder_media_YUVConverter_rgbaToNv12(JNIEnv *env, jclass cls, jlong handle,
		jobject in, jobject out, jint w, jint h, jint rotation) {
	rgba_to_nv(env, in, out, w, h, rotation, 0);
}
