/*
 * Stand-in for the H264Decoder native library behind com.melraro.va.libs.H264Decoder (the
 * vendor's software decoder), written for this project from its Java callers. It decodes the
 * subset of H.264 that the platform stand-in sends (Baseline, CAVLC, one slice group, I_PCM and
 * skipped macroblocks, one reference picture) into RGB565, and refuses other streams with -2.
 * Results: 0 decoded; -1 no picture in the data; -2 unsupported; -3 output too small;
 * -4 no parameter sets yet; -5 P picture without a reference; -6 bad handle.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "h264.h"

#define MAX_DECODERS 16

struct decoder {
	int used;
	h264_sps sps;
	int have_sps, have_pps, have_picture;
	int entropy, bottom_field_pic_order, deblocking_present, redundant_present, weighted_pred;
	uint8_t *y, *u, *v; /* the current (and reference) picture, whole macroblocks */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct decoder decoders[MAX_DECODERS];

static int parse_pps(struct decoder *d, const uint8_t *p, int len) {
	bitr r = {p, len, 0, 0};
	br_ue(&r); br_ue(&r);
	d->entropy = br_get(&r, 1);
	d->bottom_field_pic_order = br_get(&r, 1);
	if (br_ue(&r) != 0) return -2; /* slice groups */
	br_ue(&r); br_ue(&r);
	d->weighted_pred = br_get(&r, 1);
	br_get(&r, 2);
	br_se(&r); br_se(&r); br_se(&r);
	d->deblocking_present = br_get(&r, 1);
	br_get(&r, 1);
	d->redundant_present = br_get(&r, 1);
	if (r.error) return -1;
	if (d->entropy) return -2;
	d->have_pps = 1;
	return 0;
}

static void read_pcm(struct decoder *d, bitr *r, int mb) {
	int wmbs = d->sps.width_mbs, stride = wmbs * 16, cstride = wmbs * 8;
	int mx = mb % wmbs, my = mb / wmbs;
	while (r->bitpos & 7) br_get(r, 1);
	for (int j = 0; j < 16; j++)
		for (int i = 0; i < 16; i++)
			d->y[(my * 16 + j) * stride + mx * 16 + i] = br_get(r, 8);
	for (int j = 0; j < 8; j++)
		for (int i = 0; i < 8; i++)
			d->u[(my * 8 + j) * cstride + mx * 8 + i] = br_get(r, 8);
	for (int j = 0; j < 8; j++)
		for (int i = 0; i < 8; i++)
			d->v[(my * 8 + j) * cstride + mx * 8 + i] = br_get(r, 8);
}

static int decode_slice(struct decoder *d, int nal_type, int nal_ref_idc, const uint8_t *p, int len) {
	bitr r = {p, len, 0, 0};
	int total = d->sps.width_mbs * d->sps.height_mbs;
	int idr = nal_type == 5;
	if (!d->have_sps || !d->have_pps) return -4;
	int mb = br_ue(&r);
	int type = br_ue(&r) % 5;
	if (type != 0 && type != 2) return -2;
	if (type == 0 && !d->have_picture) return -5;
	br_ue(&r);
	br_get(&r, d->sps.log2_max_frame_num);
	if (idr) br_ue(&r);
	if (d->sps.poc_type == 0) {
		br_get(&r, d->sps.log2_max_poc_lsb);
		if (d->bottom_field_pic_order) br_se(&r);
	}
	if (d->redundant_present) br_ue(&r);
	if (type == 0) {
		if (br_get(&r, 1)) br_ue(&r);
		if (br_get(&r, 1)) return -2;      /* reordering */
		if (d->weighted_pred) return -2;
	}
	if (nal_ref_idc) {
		if (idr) {
			br_get(&r, 2);
		} else if (br_get(&r, 1)) {
			for (int op = br_ue(&r); op && !r.error; op = br_ue(&r)) {
				if (op == 1 || op == 2 || op == 4 || op == 6) br_ue(&r);
				else if (op == 3) { br_ue(&r); br_ue(&r); }
			}
		}
	}
	br_se(&r);
	if (d->deblocking_present && br_ue(&r) != 1) { br_se(&r); br_se(&r); }
	while (mb < total && !r.error) {
		if (type == 0) {
			mb += br_ue(&r);                /* skipped: the reference stays in place */
			if (mb >= total) break;
			if (br_ue(&r) != 30) return -2; /* I_PCM in a P slice */
		} else if (br_ue(&r) != 25) {
			return -2;
		}
		read_pcm(d, &r, mb++);
	}
	if (r.error) return -1;
	d->have_picture = 1;
	return 0;
}

static uint8_t clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

static void to_rgb565(struct decoder *d, uint8_t *out) {
	int stride = d->sps.width_mbs * 16, cstride = d->sps.width_mbs * 8;
	int x0 = d->sps.crop_left * 2, y0 = d->sps.crop_top * 2;
	for (int j = 0; j < d->sps.height; j++) {
		for (int i = 0; i < d->sps.width; i++) {
			int x = x0 + i, y = y0 + j;
			int c = d->y[y * stride + x] - 16, e = d->u[(y / 2) * cstride + x / 2] - 128, f = d->v[(y / 2) * cstride + x / 2] - 128;
			int r = clamp((298 * c + 409 * f + 128) >> 8);
			int g = clamp((298 * c - 100 * e - 208 * f + 128) >> 8);
			int b = clamp((298 * c + 516 * e + 128) >> 8);
			uint16_t px = (uint16_t)((r >> 3) << 11 | (g >> 2) << 5 | (b >> 3));
			out[2 * (j * d->sps.width + i)] = px & 0xFF;
			out[2 * (j * d->sps.width + i) + 1] = px >> 8;
		}
	}
}

static void free_picture(struct decoder *d) {
	free(d->y); free(d->u); free(d->v);
	d->y = d->u = d->v = NULL;
	d->have_picture = 0;
}

static int handle_sps(struct decoder *d, const uint8_t *p, int len) {
	h264_sps s;
	int r = h264_parse_sps(p, len, &s);
	if (r) return r;
	if (!d->have_sps || s.width_mbs != d->sps.width_mbs || s.height_mbs != d->sps.height_mbs) {
		free_picture(d);
		d->y = calloc(s.width_mbs * s.height_mbs, 256);
		d->u = calloc(s.width_mbs * s.height_mbs, 64);
		d->v = calloc(s.width_mbs * s.height_mbs, 64);
	}
	d->sps = s;
	d->have_sps = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_libs_H264Decoder_create(JNIEnv *env, jclass cls, jint maxW, jint maxH, jintArray out) {
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < MAX_DECODERS && decoders[i].used) i++;
	if (i < MAX_DECODERS) {
		memset(&decoders[i], 0, sizeof(decoders[i]));
		decoders[i].used = 1;
	}
	pthread_mutex_unlock(&lock);
	if (i == MAX_DECODERS) return -6;
	jint h = i + 1;
	(*env)->SetIntArrayRegion(env, out, 0, 1, &h);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_libs_H264Decoder_decode(JNIEnv *env, jclass cls, jint h, jbyteArray in,
		jint off, jint len, jbyteArray rgb, jint outOff, jint outLen, jintArray size) {
	if (h < 1 || h > MAX_DECODERS || !decoders[h - 1].used || !in || !rgb) return -6;
	struct decoder *d = &decoders[h - 1];
	uint8_t *data = malloc(len > 0 ? len : 1), *rbsp = malloc(len > 0 ? len : 1);
	(*env)->GetByteArrayRegion(env, in, off, len, (jbyte *)data);
	int pos = 0, nlen, result = -1;
	const uint8_t *nal;
	while (annexb_next(data, len, &pos, &nal, &nlen)) {
		if (nlen < 2) continue;
		int type = nal[0] & 0x1F, ref = (nal[0] >> 5) & 3, r = 0;
		int n = nal_unescape(nal + 1, nlen - 1, rbsp);
		if (type == 7) r = handle_sps(d, rbsp, n);
		else if (type == 8) r = parse_pps(d, rbsp, n);
		else if (type == 1 || type == 5) r = result = decode_slice(d, type, ref, rbsp, n);
		if (r && r != -1) { result = r; break; }
	}
	if (result == 0) {
		int need = d->sps.width * d->sps.height * 2;
		if (outLen < need) {
			result = -3;
		} else {
			uint8_t *out = malloc(need);
			to_rgb565(d, out);
			(*env)->SetByteArrayRegion(env, rgb, outOff, need, (jbyte *)out);
			free(out);
			jint wh[2] = {d->sps.width, d->sps.height};
			(*env)->SetIntArrayRegion(env, size, 0, 2, wh);
		}
	}
	free(data);
	free(rbsp);
	return result;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_H264Decoder_close(JNIEnv *env, jclass cls, jint h) {
	if (h < 1 || h > MAX_DECODERS) return;
	pthread_mutex_lock(&lock);
	free_picture(&decoders[h - 1]);
	decoders[h - 1].used = 0;
	pthread_mutex_unlock(&lock);
}
