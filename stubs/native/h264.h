/*
 * Stand-in support code (not the vendor's): the small part of H.264 that the native stand-ins
 * share. The camera stand-in (tschannel.c) writes Baseline streams made of I_PCM and P_Skip
 * macroblocks, the decoder stand-in (h264decoder.c) reads exactly that subset, and the recorder
 * stand-in (mp4v2.c) reads the picture size from the SPS.
 */
#ifndef STUB_H264_H
#define STUB_H264_H

#include <stdint.h>
#include <string.h>

/* ---- RBSP bit writer ---- */
typedef struct { uint8_t *buf; int cap; int bitpos; } bitw;

static void bw_put(bitw *w, uint32_t v, int n) {
	for (int i = n - 1; i >= 0; i--) {
		int byte = w->bitpos >> 3;
		if (byte >= w->cap) return;
		if ((w->bitpos & 7) == 0) w->buf[byte] = 0;
		if ((v >> i) & 1) w->buf[byte] |= 0x80 >> (w->bitpos & 7);
		w->bitpos++;
	}
}
static void bw_ue(bitw *w, uint32_t v) {
	int len = 0;
	v += 1;
	for (uint32_t t = v; t > 1; t >>= 1) len++;
	bw_put(w, 0, len);
	bw_put(w, v, len + 1);
}
static void bw_se(bitw *w, int v) { bw_ue(w, v <= 0 ? (uint32_t)(-2 * v) : (uint32_t)(2 * v - 1)); }
static void bw_align(bitw *w) { while (w->bitpos & 7) bw_put(w, 0, 1); }
static void bw_trailing(bitw *w) { bw_put(w, 1, 1); bw_align(w); }
static int bw_bytes(const bitw *w) { return (w->bitpos + 7) >> 3; }

/* Writes "00 00 00 01", the NAL header and the payload with emulation prevention bytes.
   Returns the bytes written, or -1 when dst is too small. */
static int nal_write(uint8_t *dst, int cap, uint8_t header, const uint8_t *rbsp, int len) {
	int o = 0, zeros = 0;
	if (cap < 5) return -1;
	dst[o++] = 0; dst[o++] = 0; dst[o++] = 0; dst[o++] = 1; dst[o++] = header;
	for (int i = 0; i < len; i++) {
		if (zeros >= 2 && rbsp[i] <= 3) {
			if (o >= cap) return -1;
			dst[o++] = 3;
			zeros = 0;
		}
		if (o >= cap) return -1;
		dst[o++] = rbsp[i];
		zeros = rbsp[i] == 0 ? zeros + 1 : 0;
	}
	return o;
}

/* ---- RBSP bit reader ---- */
typedef struct { const uint8_t *buf; int len; int bitpos; int error; } bitr;

static uint32_t br_get(bitr *r, int n) {
	uint32_t v = 0;
	while (n-- > 0) {
		int byte = r->bitpos >> 3;
		if (byte >= r->len) { r->error = 1; return 0; }
		v = (v << 1) | ((r->buf[byte] >> (7 - (r->bitpos & 7))) & 1);
		r->bitpos++;
	}
	return v;
}
static uint32_t br_ue(bitr *r) {
	int zeros = 0;
	while (!br_get(r, 1)) {
		if (r->error || ++zeros > 31) { r->error = 1; return 0; }
	}
	return ((1u << zeros) - 1) + br_get(r, zeros);
}
static int br_se(bitr *r) {
	uint32_t k = br_ue(r);
	return (k & 1) ? (int)((k + 1) / 2) : -(int)(k / 2);
}

/* Copies a NAL unit's payload (after the header byte) without emulation prevention bytes. */
static int nal_unescape(const uint8_t *src, int len, uint8_t *dst) {
	int o = 0, zeros = 0;
	for (int i = 0; i < len; i++) {
		if (zeros >= 2 && src[i] == 3) { zeros = 0; continue; }
		dst[o++] = src[i];
		zeros = src[i] == 0 ? zeros + 1 : 0;
	}
	return o;
}

/* Finds the next NAL unit of an Annex-B stream at or after *pos: sets *nal and *nal_len (header
   byte included, start code excluded) and moves *pos past it. Returns 0 when there is none. */
static int annexb_next(const uint8_t *b, int len, int *pos, const uint8_t **nal, int *nal_len) {
	int i = *pos, start = -1;
	for (; i + 2 < len; i++) {
		if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) { start = i + 3; break; }
	}
	if (start < 0 || start >= len) return 0;
	int end = len;
	for (i = start; i + 2 < len; i++) {
		if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (b[i + 2] == 0 && i + 3 < len && b[i + 3] == 1))) {
			end = i;
			break;
		}
	}
	*nal = b + start;
	*nal_len = end - start;
	*pos = end;
	return 1;
}

/* ---- sequence parameter set ---- */
typedef struct {
	int profile_idc, level_idc;
	int log2_max_frame_num, poc_type, log2_max_poc_lsb;
	int width_mbs, height_mbs;
	int crop_left, crop_right, crop_top, crop_bottom;
	int width, height;
} h264_sps;

/* Parses an unescaped SPS payload. Returns 0, or -2 for features outside the subset. */
static int h264_parse_sps(const uint8_t *p, int len, h264_sps *s) {
	bitr r = {p, len, 0, 0};
	memset(s, 0, sizeof(*s));
	s->profile_idc = br_get(&r, 8);
	br_get(&r, 8);
	s->level_idc = br_get(&r, 8);
	br_ue(&r); /* seq_parameter_set_id */
	switch (s->profile_idc) {
	case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128:
		if (br_ue(&r) != 1) return -2;      /* 4:2:0 only */
		if (br_ue(&r) || br_ue(&r)) return -2; /* 8 bits only */
		br_get(&r, 1);
		if (br_get(&r, 1)) return -2;        /* no scaling matrices */
		break;
	}
	s->log2_max_frame_num = br_ue(&r) + 4;
	s->poc_type = br_ue(&r);
	if (s->poc_type == 0) s->log2_max_poc_lsb = br_ue(&r) + 4;
	else if (s->poc_type == 1) return -2;
	br_ue(&r);                               /* max_num_ref_frames */
	br_get(&r, 1);                           /* gaps_in_frame_num_value_allowed_flag */
	s->width_mbs = br_ue(&r) + 1;
	s->height_mbs = br_ue(&r) + 1;
	if (!br_get(&r, 1)) return -2;           /* frames only */
	br_get(&r, 1);                           /* direct_8x8_inference_flag */
	if (br_get(&r, 1)) {
		s->crop_left = br_ue(&r); s->crop_right = br_ue(&r);
		s->crop_top = br_ue(&r); s->crop_bottom = br_ue(&r);
	}
	if (r.error) return -1;
	s->width = s->width_mbs * 16 - 2 * (s->crop_left + s->crop_right);
	s->height = s->height_mbs * 16 - 2 * (s->crop_top + s->crop_bottom);
	return 0;
}

#endif
