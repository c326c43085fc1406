/*
 * Stand-in for libmp4v2 as com.melraro.va.Mp4Recorder calls it, written for this project from
 * that class and VAHelper: it records the H.264 video frames of a stream (each with its 40-byte
 * head) into an MP4 file with one avc1 track, timed by the head's millisecond tick. It keeps no
 * audio track: pumpAudioFrame answers -4. Results: 0 OK, -1 bad handle, -2 bad frame,
 * -3 file error, -4 not recorded.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "h264.h"

#define MAX_RECORDERS 8

struct recorder {
	FILE *f;
	long mdat;              /* offset of the mdat box */
	uint32_t *size, *offset, *tick;
	uint8_t *key;
	int n, cap;
	uint8_t sps[256], pps[256];
	int sps_len, pps_len, width, height;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct recorder recorders[MAX_RECORDERS];

/* ---- a growable buffer of boxes ---- */
typedef struct { uint8_t *b; int len, cap; } buf;
static void put(buf *o, const void *p, int n) {
	if (o->len + n > o->cap) { o->cap = (o->len + n) * 2 + 256; o->b = realloc(o->b, o->cap); }
	memcpy(o->b + o->len, p, n);
	o->len += n;
}
static void u8(buf *o, uint32_t v) { uint8_t c = v; put(o, &c, 1); }
static void u16(buf *o, uint32_t v) { u8(o, v >> 8); u8(o, v); }
static void u32(buf *o, uint32_t v) { u16(o, v >> 16); u16(o, v); }
static void zeros(buf *o, int n) { while (n--) u8(o, 0); }
static int box(buf *o, const char *type) { int at = o->len; u32(o, 0); put(o, type, 4); return at; }
static int fullbox(buf *o, const char *type, uint32_t flags) { int at = box(o, type); u32(o, flags); return at; }
static void end(buf *o, int at) {
	uint32_t n = o->len - at;
	o->b[at] = n >> 24; o->b[at + 1] = n >> 16; o->b[at + 2] = n >> 8; o->b[at + 3] = n;
}
static void matrix(buf *o) {
	static const uint32_t m[9] = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
	for (int i = 0; i < 9; i++) u32(o, m[i]);
}

static uint32_t duration_of(struct recorder *r, int i) {
	if (i + 1 < r->n) return r->tick[i + 1] - r->tick[i];
	return i > 0 ? r->tick[i] - r->tick[i - 1] : 100;
}

static void write_moov(struct recorder *r, buf *o) {
	uint32_t total = 0;
	for (int i = 0; i < r->n; i++) total += duration_of(r, i);
	int moov = box(o, "moov");
	int b = fullbox(o, "mvhd", 0);
	u32(o, 0); u32(o, 0); u32(o, 1000); u32(o, total);
	u32(o, 0x00010000); u16(o, 0x0100); zeros(o, 10); matrix(o); zeros(o, 24); u32(o, 2);
	end(o, b);
	int trak = box(o, "trak");
	b = fullbox(o, "tkhd", 3);
	u32(o, 0); u32(o, 0); u32(o, 1); u32(o, 0); u32(o, total); zeros(o, 8);
	u16(o, 0); u16(o, 0); u16(o, 0); u16(o, 0); matrix(o); u32(o, r->width << 16); u32(o, r->height << 16);
	end(o, b);
	int mdia = box(o, "mdia");
	b = fullbox(o, "mdhd", 0);
	u32(o, 0); u32(o, 0); u32(o, 1000); u32(o, total); u16(o, 0x55C4); u16(o, 0);
	end(o, b);
	b = fullbox(o, "hdlr", 0);
	u32(o, 0); put(o, "vide", 4); zeros(o, 12); put(o, "VideoHandler", 13);
	end(o, b);
	int minf = box(o, "minf");
	b = fullbox(o, "vmhd", 1); zeros(o, 8); end(o, b);
	int dinf = box(o, "dinf");
	b = fullbox(o, "dref", 0); u32(o, 1);
	int url = fullbox(o, "url ", 1); end(o, url);
	end(o, b);
	end(o, dinf);
	int stbl = box(o, "stbl");
	b = fullbox(o, "stsd", 0); u32(o, 1);
	int avc1 = box(o, "avc1");
	zeros(o, 6); u16(o, 1); zeros(o, 16); u16(o, r->width); u16(o, r->height);
	u32(o, 0x00480000); u32(o, 0x00480000); u32(o, 0); u16(o, 1); zeros(o, 32); u16(o, 0x18); u16(o, 0xFFFF);
	int avcc = box(o, "avcC");
	u8(o, 1); u8(o, r->sps_len > 3 ? r->sps[1] : 66); u8(o, r->sps_len > 3 ? r->sps[2] : 0); u8(o, r->sps_len > 3 ? r->sps[3] : 30);
	u8(o, 0xFF); u8(o, 0xE1); u16(o, r->sps_len); put(o, r->sps, r->sps_len);
	u8(o, 1); u16(o, r->pps_len); put(o, r->pps, r->pps_len);
	end(o, avcc);
	end(o, avc1);
	end(o, b);
	b = fullbox(o, "stts", 0);
	int count_at = o->len, entries = 0;
	u32(o, 0);
	for (int i = 0; i < r->n;) {
		uint32_t d = duration_of(r, i);
		int j = i;
		while (j < r->n && duration_of(r, j) == d) j++;
		u32(o, j - i); u32(o, d);
		entries++;
		i = j;
	}
	o->b[count_at] = entries >> 24; o->b[count_at + 1] = entries >> 16; o->b[count_at + 2] = entries >> 8; o->b[count_at + 3] = entries;
	end(o, b);
	b = fullbox(o, "stss", 0);
	int keys = 0;
	for (int i = 0; i < r->n; i++) keys += r->key[i];
	u32(o, keys);
	for (int i = 0; i < r->n; i++) if (r->key[i]) u32(o, i + 1);
	end(o, b);
	b = fullbox(o, "stsc", 0); u32(o, 1); u32(o, 1); u32(o, 1); u32(o, 1); end(o, b);
	b = fullbox(o, "stsz", 0); u32(o, 0); u32(o, r->n);
	for (int i = 0; i < r->n; i++) u32(o, r->size[i]);
	end(o, b);
	b = fullbox(o, "stco", 0); u32(o, r->n);
	for (int i = 0; i < r->n; i++) u32(o, r->offset[i]);
	end(o, b);
	end(o, stbl);
	end(o, minf);
	end(o, mdia);
	end(o, trak);
	end(o, moov);
}

static void finish(struct recorder *r) {
	buf o = {0};
	long end_of_mdat = ftell(r->f);
	uint32_t n = (uint32_t)(end_of_mdat - r->mdat);
	uint8_t be[4] = {n >> 24, n >> 16, n >> 8, n};
	write_moov(r, &o);
	fwrite(o.b, 1, o.len, r->f);
	fseek(r->f, r->mdat, SEEK_SET);
	fwrite(be, 1, 4, r->f);
	fclose(r->f);
	free(o.b); free(r->size); free(r->offset); free(r->tick); free(r->key);
	memset(r, 0, sizeof(*r));
}

static struct recorder *recorder_of(jint h) {
	return h >= 1 && h <= MAX_RECORDERS && recorders[h - 1].f ? &recorders[h - 1] : NULL;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_startup(JNIEnv *env, jclass cls) {
	return 0;
}

/* closes the recordings still open */
JNIEXPORT void JNICALL Java_com_melraro_va_Mp4Recorder_cleanup(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_RECORDERS; i++)
		if (recorders[i].f) finish(&recorders[i]);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_open(JNIEnv *env, jclass cls, jstring path, jintArray out) {
	static const uint8_t ftyp[] = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
	                               'i', 's', 'o', 'm', 'a', 'v', 'c', '1'};
	static const uint8_t mdat[] = {0, 0, 0, 8, 'm', 'd', 'a', 't'};
	if (!path) return -3;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "wb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f) return -3;
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < MAX_RECORDERS && recorders[i].f) i++;
	if (i == MAX_RECORDERS) {
		pthread_mutex_unlock(&lock);
		fclose(f);
		return -1;
	}
	struct recorder *r = &recorders[i];
	memset(r, 0, sizeof(*r));
	r->f = f;
	fwrite(ftyp, 1, sizeof(ftyp), f);
	r->mdat = ftell(f);
	fwrite(mdat, 1, sizeof(mdat), f);
	pthread_mutex_unlock(&lock);
	jint h = i + 1;
	(*env)->SetIntArrayRegion(env, out, 0, 1, &h);
	return 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_Mp4Recorder_close(JNIEnv *env, jclass cls, jint h) {
	pthread_mutex_lock(&lock);
	struct recorder *r = recorder_of(h);
	if (r) finish(r);
	pthread_mutex_unlock(&lock);
}

/* data[off..off+len): the 40-byte head (tick at bytes 4..7) and an Annex-B picture */
JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_pumpVideoFrame(JNIEnv *env, jclass cls, jint h, jbyteArray data,
		jint off, jint len) {
	if (len <= 40) return -2;
	uint8_t *frame = malloc(len), *rbsp = malloc(len);
	(*env)->GetByteArrayRegion(env, data, off, len, (jbyte *)frame);
	pthread_mutex_lock(&lock);
	struct recorder *r = recorder_of(h);
	int result = r ? 0 : -1, pos = 40, nlen, key = 0, slices = 0;
	const uint8_t *nal;
	buf sample = {0};
	while (r && annexb_next(frame, len, &pos, &nal, &nlen)) {
		int type = nal[0] & 0x1F;
		if (type == 7 && nlen <= (int)sizeof(r->sps)) {
			h264_sps s;
			if (h264_parse_sps(rbsp, nal_unescape(nal + 1, nlen - 1, rbsp), &s) == 0 && !r->sps_len) {
				memcpy(r->sps, nal, nlen);
				r->sps_len = nlen;
				r->width = s.width;
				r->height = s.height;
			}
		} else if (type == 8 && nlen <= (int)sizeof(r->pps)) {
			if (!r->pps_len) { memcpy(r->pps, nal, nlen); r->pps_len = nlen; }
		} else {
			uint8_t be[4] = {nlen >> 24, nlen >> 16, nlen >> 8, nlen};
			put(&sample, be, 4);
			put(&sample, nal, nlen);
			key |= type == 5;
			slices |= type == 1 || type == 5;
		}
	}
	if (r && !slices) result = -2;
	/* a recording starts at a key frame */
	if (r && slices && (key || r->n > 0) && r->sps_len && r->pps_len) {
		if (r->n == r->cap) {
			r->cap = r->cap * 2 + 64;
			r->size = realloc(r->size, r->cap * sizeof(uint32_t));
			r->offset = realloc(r->offset, r->cap * sizeof(uint32_t));
			r->tick = realloc(r->tick, r->cap * sizeof(uint32_t));
			r->key = realloc(r->key, r->cap);
		}
		r->offset[r->n] = (uint32_t)ftell(r->f);
		r->size[r->n] = sample.len;
		r->tick[r->n] = (uint32_t)frame[4] | (uint32_t)frame[5] << 8 | (uint32_t)frame[6] << 16 | (uint32_t)frame[7] << 24;
		r->key[r->n] = key;
		if (fwrite(sample.b, 1, sample.len, r->f) != (size_t)sample.len) result = -3;
		else r->n++;
	}
	pthread_mutex_unlock(&lock);
	free(sample.b);
	free(frame);
	free(rbsp);
	return result;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_pumpAudioFrame(JNIEnv *env, jclass cls, jint h, jbyteArray data,
		jint off, jint len) {
	pthread_mutex_lock(&lock);
	int r = recorder_of(h) ? -4 : -1;
	pthread_mutex_unlock(&lock);
	return r;
}
