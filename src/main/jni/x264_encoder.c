/* JNI for cn.milalia.recorder.media.X264Encoder: live H.264 encoding with libx264 (ultrafast,
 * zerolatency, baseline, Annex-B). Each encode leaves up to two pending chunks for readFrame:
 * the SPS/PPS config (before the first picture only) and the picture, both with 4-byte start codes. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

enum { FLAG_NONE = 0, FLAG_KEY_FRAME = 1, FLAG_CODEC_CONFIG = 2 };

typedef struct {
	x264_t *x264;
	int width, height;
	uint8_t *config;        /* SPS + PPS, Annex-B */
	int config_len;
	int config_sent;        /* config chunk already queued once */
	uint8_t *pic;           /* last encoded picture, Annex-B */
	int pic_len, pic_cap, pic_key;
	int64_t pic_pts_ms, first_pts_ms;
	int have_first;
	int pending_config, pending_pic;
} Encoder;

static Encoder *enc_of(jlong h) {
	return (Encoder *)(intptr_t)h;
}

/* Appends the NALs to *buf with 4-byte start codes; returns the new length or -1. */
static int append_nals(uint8_t **buf, int *cap, int len, const x264_nal_t *nal, int n, int only_ps) {
	for (int i = 0; i < n; i++) {
		if (only_ps && nal[i].i_type != NAL_SPS && nal[i].i_type != NAL_PPS)
			continue;
		const uint8_t *p = nal[i].p_payload;
		int sc = (nal[i].i_payload > 3 && p[2] == 1) ? 3 : 4; /* start code x264 used */
		int body = nal[i].i_payload - sc;
		if (len + 4 + body > *cap) {
			int ncap = (len + 4 + body) * 2;
			uint8_t *nb = realloc(*buf, ncap);
			if (nb == NULL)
				return -1;
			*buf = nb;
			*cap = ncap;
		}
		memcpy(*buf + len, "\0\0\0\1", 4);
		memcpy(*buf + len + 4, p + sc, body);
		len += 4 + body;
	}
	return len;
}

JNIEXPORT jlong JNICALL
Java_cn_milalia_recorder_media_X264Encoder_open(JNIEnv *env, jobject obj, jint bitrate, jint fps,
		jint width, jint height, jint max_frame_interval) {
	x264_param_t p;
	if (x264_param_default_preset(&p, "ultrafast", "zerolatency") < 0)
		return 0;
	p.i_log_level = X264_LOG_WARNING;
	p.i_csp = X264_CSP_I420;
	p.i_width = width;
	p.i_height = height;
	p.i_fps_num = fps > 0 ? fps : 1;
	p.i_fps_den = 1;
	p.i_keyint_max = p.i_fps_num * (max_frame_interval > 0 ? max_frame_interval : 1);
	p.rc.i_rc_method = X264_RC_ABR;
	p.rc.i_bitrate = bitrate / 1000;
	p.b_repeat_headers = 0;
	p.b_annexb = 1;
	/* One slice a picture: the RTMP path sends a picture as one length-prefixed NAL unit. */
	p.b_sliced_threads = 0;
	p.i_threads = 1;
	p.i_slice_count = 1;
	if (x264_param_apply_profile(&p, "baseline") < 0)
		return 0;

	Encoder *e = calloc(1, sizeof(Encoder));
	if (e == NULL)
		return 0;
	e->width = width;
	e->height = height;
	e->x264 = x264_encoder_open(&p);
	x264_nal_t *nal;
	int n, cap = 0;
	if (e->x264 == NULL || x264_encoder_headers(e->x264, &nal, &n) < 0
			|| (e->config_len = append_nals(&e->config, &cap, 0, nal, n, 1)) <= 0) {
		if (e->x264)
			x264_encoder_close(e->x264);
		free(e->config);
		free(e);
		return 0;
	}
	return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_X264Encoder_start(JNIEnv *env, jobject obj, jlong h) {
	return enc_of(h) ? 1 : 0;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_X264Encoder_encode(JNIEnv *env, jobject obj, jlong h, jobject in,
		jlong pts_usec) {
	Encoder *e = enc_of(h);
	if (e == NULL)
		return -1;
	int ysize = e->width * e->height;
	uint8_t *src = in ? (*env)->GetDirectBufferAddress(env, in) : NULL;
	if (src == NULL || (*env)->GetDirectBufferCapacity(env, in) < (jlong)ysize * 3 / 2)
		return -1;

	x264_picture_t pic_in, pic_out;
	x264_picture_init(&pic_in);
	pic_in.img.i_csp = X264_CSP_I420;
	pic_in.img.i_plane = 3;
	pic_in.img.plane[0] = src;
	pic_in.img.plane[1] = src + ysize;
	pic_in.img.plane[2] = src + ysize + ysize / 4;
	pic_in.img.i_stride[0] = e->width;
	pic_in.img.i_stride[1] = pic_in.img.i_stride[2] = e->width / 2;
	pic_in.i_pts = pts_usec;

	x264_nal_t *nal;
	int n;
	e->pending_config = e->pending_pic = 0;
	int size = x264_encoder_encode(e->x264, &nal, &n, &pic_in, &pic_out);
	if (size < 0)
		return -1;
	if (size == 0 || n == 0)
		return 0;
	int len = append_nals(&e->pic, &e->pic_cap, 0, nal, n, 0);
	if (len <= 0)
		return -1;
	e->pic_len = len;
	e->pic_key = pic_out.b_keyframe ? FLAG_KEY_FRAME : FLAG_NONE;
	e->pic_pts_ms = pic_out.i_pts / 1000;
	if (!e->have_first) {
		e->have_first = 1;
		e->first_pts_ms = e->pic_pts_ms;
	}
	e->pending_pic = 1;
	if (!e->config_sent) {
		e->config_sent = 1;
		e->pending_config = 1;
	}
	return len;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_X264Encoder_readFlag(JNIEnv *env, jobject obj, jlong h) {
	Encoder *e = enc_of(h);
	if (e && e->pending_config)
		return FLAG_CODEC_CONFIG;
	if (e && e->pending_pic)
		return e->pic_key;
	return FLAG_NONE;
}

JNIEXPORT jlong JNICALL
Java_cn_milalia_recorder_media_X264Encoder_readPresentation(JNIEnv *env, jobject obj, jlong h) {
	Encoder *e = enc_of(h);
	return e ? e->pic_pts_ms - e->first_pts_ms : 0;
}

/* Copies the next pending chunk to out at offset 0. Returns the config chunk's length (the picture
 * still follows), 0 after copying the picture, -1 if nothing is pending or out is unusable. */
JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_X264Encoder_readFrame(JNIEnv *env, jobject obj, jlong h, jobject out,
		jint len) {
	Encoder *e = enc_of(h);
	uint8_t *dst = out ? (*env)->GetDirectBufferAddress(env, out) : NULL;
	if (e == NULL || dst == NULL)
		return -1;
	jlong cap = (*env)->GetDirectBufferCapacity(env, out);
	if (e->pending_config) {
		e->pending_config = 0;
		memcpy(dst, e->config, e->config_len < cap ? e->config_len : cap);
		return e->config_len;
	}
	if (e->pending_pic) {
		e->pending_pic = 0;
		memcpy(dst, e->pic, e->pic_len < cap ? e->pic_len : cap);
		return 0;
	}
	return -1;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_X264Encoder_stop(JNIEnv *env, jobject obj, jlong h) {
	return 1;
}

/* Encodes one delayed frame (discarded) and returns how many remain; 0 when drained. */
JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_X264Encoder_flush(JNIEnv *env, jobject obj, jlong h) {
	Encoder *e = enc_of(h);
	if (e == NULL || x264_encoder_delayed_frames(e->x264) <= 0)
		return 0;
	x264_nal_t *nal;
	int n;
	x264_picture_t pic_out;
	e->pending_config = e->pending_pic = 0;
	if (x264_encoder_encode(e->x264, &nal, &n, NULL, &pic_out) < 0)
		return 0;
	return x264_encoder_delayed_frames(e->x264);
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_X264Encoder_close(JNIEnv *env, jobject obj, jlong h) {
	Encoder *e = enc_of(h);
	if (e == NULL)
		return 0;
	x264_encoder_close(e->x264);
	free(e->config);
	free(e->pic);
	free(e);
	return 1;
}
