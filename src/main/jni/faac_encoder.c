/* JNI for cn.milalia.recorder.media.FAACEncoder: AAC-LC encoding with libavcodec's native "aac"
 * encoder. Input is interleaved signed 16-bit PCM, output is raw AAC frames (no ADTS). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>

typedef struct {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *pkt;
	int64_t next_pts;
} AacEncoder;

static AacEncoder *enc_of(jlong h) {
	return (AacEncoder *)(intptr_t)h;
}

static void enc_free(AacEncoder *e) {
	avcodec_free_context(&e->ctx);
	av_frame_free(&e->frame);
	av_packet_free(&e->pkt);
	free(e);
}

JNIEXPORT jlong JNICALL
Java_cn_milalia_recorder_media_FAACEncoder_open(JNIEnv *env, jobject obj, jint sample_rate,
		jint channels, jint bit_rate) {
	const AVCodec *codec = avcodec_find_encoder_by_name("aac");
	AacEncoder *e = calloc(1, sizeof(AacEncoder));
	if (codec == NULL || e == NULL || channels <= 0) {
		free(e);
		return 0;
	}
	e->ctx = avcodec_alloc_context3(codec);
	e->frame = av_frame_alloc();
	e->pkt = av_packet_alloc();
	if (!e->ctx || !e->frame || !e->pkt) {
		enc_free(e);
		return 0;
	}
	AVCodecContext *c = e->ctx;
	c->sample_fmt = AV_SAMPLE_FMT_FLTP;
	c->sample_rate = sample_rate;
	av_channel_layout_default(&c->ch_layout, channels);
	c->bit_rate = bit_rate; /* the encoder's default profile is AAC-LC */
	c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER; /* makes extradata hold the AudioSpecificConfig */
	if (avcodec_open2(c, codec, NULL) < 0) {
		enc_free(e);
		return 0;
	}
	e->frame->format = AV_SAMPLE_FMT_FLTP;
	e->frame->sample_rate = sample_rate;
	e->frame->nb_samples = c->frame_size;
	if (av_channel_layout_copy(&e->frame->ch_layout, &c->ch_layout) < 0
			|| av_frame_get_buffer(e->frame, 0) < 0) {
		enc_free(e);
		return 0;
	}
	return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_FAACEncoder_close(JNIEnv *env, jobject obj, jlong h) {
	AacEncoder *e = enc_of(h);
	if (e == NULL)
		return 0;
	enc_free(e);
	return 1;
}

/* Bytes of one input frame: frame_size samples per channel, 16-bit, interleaved. */
JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_FAACEncoder_getMaxPCMBufferSize(JNIEnv *env, jobject obj, jlong h) {
	AacEncoder *e = enc_of(h);
	return e ? e->ctx->frame_size * e->ctx->ch_layout.nb_channels * 2 : 0;
}

/* AAC caps a frame at 6144 bits per channel; 8192 bytes per channel leaves ample room. */
JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_FAACEncoder_getMaxACCBufferSize(JNIEnv *env, jobject obj, jlong h) {
	AacEncoder *e = enc_of(h);
	return e ? 8192 * e->ctx->ch_layout.nb_channels : 0;
}

JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_FAACEncoder_getDecoderSpecificInfo(JNIEnv *env, jobject obj, jlong h,
		jobject sink) {
	AacEncoder *e = enc_of(h);
	uint8_t *dst = sink ? (*env)->GetDirectBufferAddress(env, sink) : NULL;
	if (e == NULL || dst == NULL || e->ctx->extradata_size < 2)
		return 0;
	const uint8_t *x = e->ctx->extradata;
	int len = e->ctx->extradata_size;
	/* FFmpeg appends an explicit "no SBR" sync extension (0x2b7); for AAC-LC with an indexed
	 * sample rate the first 2 bytes are the complete AudioSpecificConfig, so send only those. */
	if ((x[0] >> 3) == 2 && (((x[0] & 7) << 1) | (x[1] >> 7)) != 15)
		len = 2;
	if ((*env)->GetDirectBufferCapacity(env, sink) < len)
		return 0;
	memcpy(dst, x, len);
	return len;
}

/* Encodes `length` bytes of PCM; returns the AAC frame length, 0 if none is ready yet, <0 on error. */
JNIEXPORT jint JNICALL
Java_cn_milalia_recorder_media_FAACEncoder_encode(JNIEnv *env, jobject obj, jlong h, jobject pcm,
		jint length, jobject aac) {
	AacEncoder *e = enc_of(h);
	const int16_t *src = pcm ? (*env)->GetDirectBufferAddress(env, pcm) : NULL;
	uint8_t *dst = aac ? (*env)->GetDirectBufferAddress(env, aac) : NULL;
	if (e == NULL || src == NULL || dst == NULL || length < 0
			|| (*env)->GetDirectBufferCapacity(env, pcm) < length)
		return -1;
	int ch = e->ctx->ch_layout.nb_channels;
	int n = length / (2 * ch);
	if (n > e->ctx->frame_size)
		n = e->ctx->frame_size;
	if (n == 0)
		return 0;
	if (av_frame_make_writable(e->frame) < 0)
		return -1;
	/* s16 interleaved to float planar */
	for (int c = 0; c < ch; c++) {
		float *out = (float *)e->frame->data[c];
		for (int i = 0; i < n; i++)
			out[i] = src[i * ch + c] / 32768.0f;
	}
	e->frame->nb_samples = n;
	e->frame->pts = e->next_pts;
	e->next_pts += n;
	if (avcodec_send_frame(e->ctx, e->frame) < 0)
		return -1;
	int ret = avcodec_receive_packet(e->ctx, e->pkt);
	if (ret == AVERROR(EAGAIN))
		return 0;
	if (ret < 0)
		return -1;
	int size = e->pkt->size;
	if ((*env)->GetDirectBufferCapacity(env, aac) < size)
		size = -1;
	else
		memcpy(dst, e->pkt->data, size);
	av_packet_unref(e->pkt);
	return size;
}
