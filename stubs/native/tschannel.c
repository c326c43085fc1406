/*
 * Stand-in for libTSChannel (the melraro video platform's client library), written for this
 * project from the Java callers in com.melraro.channel (MC, DTC) and com.melraro.client.MCHelper.
 * The platform and its cameras are servers that command other machines; they are not rebuilt.
 * This library answers in-process instead and makes no network connection:
 *  - MC: logs in to one platform account, answers the XML requests MCHelper writes (domain,
 *    camera units, their resources, stream tokens, token pairs and stored files to play, PTZ,
 *    key frame requests);
 *  - DTC: a stream opened with an issued token delivers the camera's frames, 10 per second:
 *    a 40-byte head (12-byte storage head + 28) and an Annex-B H.264 picture (I_PCM key frames,
 *    all-skip P frames) of a scene that moves when the camera is turned or zoomed. A stored
 *    file's stream ends after FILE_FRAMES frames; a stream opened with Token2 of a token pair
 *    given for an upload (C_CSS_UploadFile) takes the client's frames and its closing empty frame.
 * Result codes follow the Java wrappers: 0 OK, 1 would block, other values errors (the wrappers
 * add 3000 for MC and 4000 for DTC).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "h264.h"

#define R_OK_ 0
#define R_WOULDBLOCK 1
#define R_SMALL_BUFFER 2
#define R_END 3
#define R_NO_SLOT 4
#define R_UNKNOWN_TRANS 5
#define R_AUTH_FAILED 17
#define R_BAD_HANDLE (-1)
#define R_BAD_TOKEN (-10)
#define R_CLOSED (-11)
#define R_RECV_ONLY (-12)

/* platform answers (Error attribute of a reply) */
#define P_NOT_SUPPORTED 20001
#define P_NO_SUCH_RES 20002
#define P_OFFLINE 20003

/* ------------------------------------------------------------------ the platform's data */
static const struct account { const char *epid, *user, *md5hex; } ACCOUNTS[] = {
	{"system", "admin", "4ef62f3ef91bfc8b0474b1bf81c5f4cb"},
};
static const char *DOMAIN_NAME = "示范幼儿园";
static const char *DOMAIN_DESC = "幼儿园视频平台";
#define STREAM_PORT 9990
#define FRAME_INTERVAL_MS 100
#define GOP 10
#define FILE_FRAMES 20 /* a stored file plays 2 s of the camera's picture */
#define W 176
#define H 144

static struct camera {
	const char *puid, *name, *model, *type, *iv_name;
	int online;
	double pan, tilt, zoom;    /* degrees, degrees, times */
	double vpan, vtilt, vzoom; /* per second */
	long long updated_ms;
} CAMERAS[] = {
	{"201115201829765514", "大厅摄像机", "TS-IPC-100", "WENC", "大厅", 1, 0, 0, 1, 0, 0, 0, 0},
};
#define NCAMERAS ((int)(sizeof(CAMERAS) / sizeof(CAMERAS[0])))

/* ------------------------------------------------------------------ state */
#define MAX_SESSIONS 16
#define MAX_RESPONSES 32
#define MAX_TOKENS 64
#define MAX_CONNS 16

struct session {
	int used, polls, status; /* status: 1 connecting, 0 logged in, other: failure */
	char addr[128], user[64], epid[64];
	int port, index;
	unsigned char key[16];
	int next_trans;
	struct { int trans; char *body; } rsp[MAX_RESPONSES];
};
struct token { int used, session, camera, taken, frames, pair, upload; char value[48]; }; /* frames: a stored file's, 0 live */
struct conn {
	int used, session, camera, token, polls, frame_no, frame_num, idr_id, key_req, end_frame;
	long long start_ms;
	double pan, tilt, zoom;
	unsigned char *pending; int pending_len, pending_key; /* a frame that did not fit */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct session sessions[MAX_SESSIONS];
static struct token tokens[MAX_TOKENS];
static struct conn conns[MAX_CONNS];
static unsigned token_seq;

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static struct session *session_of(jint h) {
	if (h < 1 || h > MAX_SESSIONS || !sessions[h - 1].used) return NULL;
	return &sessions[h - 1];
}
static struct conn *conn_of(jint h) {
	if (h < 1 || h > MAX_CONNS || !conns[h - 1].used) return NULL;
	return &conns[h - 1];
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, int cap) {
	dst[0] = 0;
	if (!s) return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(dst, cap, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}
static void set_int_out(JNIEnv *env, jintArray a, jint v) { (*env)->SetIntArrayRegion(env, a, 0, 1, &v); }
static void set_string_out(JNIEnv *env, jobjectArray a, const char *s) {
	(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, s));
}

/* ------------------------------------------------------------------ camera */
static void camera_update(struct camera *c) {
	long long t = now_ms();
	if (c->updated_ms) {
		double dt = (t - c->updated_ms) / 1000.0;
		c->pan += c->vpan * dt;
		c->tilt += c->vtilt * dt;
		c->zoom += c->vzoom * dt;
		if (c->pan < -170) c->pan = -170; else if (c->pan > 170) c->pan = 170;
		if (c->tilt < -40) c->tilt = -40; else if (c->tilt > 40) c->tilt = 40;
		if (c->zoom < 1) c->zoom = 1; else if (c->zoom > 4) c->zoom = 4;
	}
	c->updated_ms = t;
}

static int find_camera(const char *puid) {
	for (int i = 0; i < NCAMERAS; i++)
		if (!strcmp(CAMERAS[i].puid, puid)) return i;
	return -1;
}

/* The scene is a wall of 10-degree tiles around the camera; a pixel shows the tile it points at. */
static void scene_sample(const struct conn *k, int x, int y, uint8_t *py, uint8_t *pu, uint8_t *pv) {
	double scale = 60.0 / k->zoom / W;
	int cx = (int)floor((k->pan + (x - W / 2) * scale) / 10.0);
	int cy = (int)floor((k->tilt + (y - H / 2) * scale) / 10.0);
	int m = ((cx % 3) + 3) % 3, n = ((cy % 3) + 3) % 3;
	*py = ((cx + cy) & 1) ? 180 : 70;
	*pu = (uint8_t)(88 + 40 * m);
	*pv = (uint8_t)(88 + 40 * n);
}

static int write_sps_pps(uint8_t *dst, int cap) {
	uint8_t rbsp[64];
	bitw w = {rbsp, sizeof(rbsp), 0};
	bw_put(&w, 66, 8); bw_put(&w, 0xC0, 8); bw_put(&w, 30, 8); /* Baseline, level 3 */
	bw_ue(&w, 0);            /* sps id */
	bw_ue(&w, 0);            /* log2_max_frame_num - 4 */
	bw_ue(&w, 2);            /* pic_order_cnt_type */
	bw_ue(&w, 1);            /* max_num_ref_frames */
	bw_put(&w, 0, 1);
	bw_ue(&w, W / 16 - 1);
	bw_ue(&w, H / 16 - 1);
	bw_put(&w, 1, 1);        /* frame_mbs_only */
	bw_put(&w, 1, 1);        /* direct_8x8_inference */
	bw_put(&w, 0, 1);        /* no cropping */
	bw_put(&w, 0, 1);        /* no VUI */
	bw_trailing(&w);
	int n = nal_write(dst, cap, 0x67, rbsp, bw_bytes(&w));
	if (n < 0) return -1;
	w.bitpos = 0;
	bw_ue(&w, 0); bw_ue(&w, 0);   /* pps id, sps id */
	bw_put(&w, 0, 1);             /* CAVLC */
	bw_put(&w, 0, 1);
	bw_ue(&w, 0);                 /* one slice group */
	bw_ue(&w, 0); bw_ue(&w, 0);   /* one reference */
	bw_put(&w, 0, 1); bw_put(&w, 0, 2);
	bw_se(&w, 0); bw_se(&w, 0); bw_se(&w, 0);
	bw_put(&w, 1, 1);             /* deblocking_filter_control_present */
	bw_put(&w, 0, 1); bw_put(&w, 0, 1);
	bw_trailing(&w);
	int m = nal_write(dst + n, cap - n, 0x68, rbsp, bw_bytes(&w));
	return m < 0 ? -1 : n + m;
}

/* Writes one picture: an IDR of I_PCM macroblocks, or a P slice that skips every macroblock. */
static int write_picture(struct conn *k, int idr, uint8_t *dst, int cap) {
	static uint8_t rbsp[W * H * 2];
	bitw w = {rbsp, sizeof(rbsp), 0};
	int mbs = (W / 16) * (H / 16);
	bw_ue(&w, 0);                       /* first_mb_in_slice */
	bw_ue(&w, idr ? 7 : 5);             /* I or P, all slices */
	bw_ue(&w, 0);                       /* pps id */
	bw_put(&w, k->frame_num, 4);
	if (idr) {
		bw_ue(&w, k->idr_id);
		bw_put(&w, 0, 1); bw_put(&w, 0, 1); /* dec_ref_pic_marking */
	} else {
		bw_put(&w, 0, 1);               /* num_ref_idx_active_override_flag */
		bw_put(&w, 0, 1);               /* ref_pic_list_modification_flag_l0 */
		bw_put(&w, 0, 1);               /* adaptive_ref_pic_marking_mode_flag */
	}
	bw_se(&w, 0);                       /* slice_qp_delta */
	bw_ue(&w, 1);                       /* deblocking off */
	if (idr) {
		for (int mb = 0; mb < mbs; mb++) {
			int mx = (mb % (W / 16)) * 16, my = (mb / (W / 16)) * 16;
			uint8_t y[256], u[64], v[64], cu, cv;
			bw_ue(&w, 25);              /* I_PCM */
			bw_align(&w);
			for (int j = 0; j < 16; j++)
				for (int i = 0; i < 16; i++)
					scene_sample(k, mx + i, my + j, &y[j * 16 + i], &cu, &cv);
			for (int j = 0; j < 8; j++)
				for (int i = 0; i < 8; i++)
					scene_sample(k, mx + 2 * i, my + 2 * j, &cu, &u[j * 8 + i], &v[j * 8 + i]);
			for (int i = 0; i < 256; i++) bw_put(&w, y[i], 8);
			for (int i = 0; i < 64; i++) bw_put(&w, u[i], 8);
			for (int i = 0; i < 64; i++) bw_put(&w, v[i], 8);
		}
	} else {
		bw_ue(&w, mbs);                 /* mb_skip_run */
	}
	bw_trailing(&w);
	return nal_write(dst, cap, idr ? 0x65 : 0x41, rbsp, bw_bytes(&w));
}

static void put_le32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static void put_le16(uint8_t *p, uint16_t v) { p[0] = v; p[1] = v >> 8; }

/* Builds the next frame of connection k into a new buffer. */
static uint8_t *build_frame(struct conn *k, int *len, int *key) {
	struct camera *c = &CAMERAS[k->camera];
	camera_update(c);
	int moved = c->pan != k->pan || c->tilt != k->tilt || c->zoom != k->zoom;
	int idr = k->frame_no % GOP == 0 || k->key_req || moved;
	int cap = 40 + 64 + W * H * 2;
	uint8_t *f = calloc(1, cap);
	int n = 40;
	if (idr) {
		k->pan = c->pan; k->tilt = c->tilt; k->zoom = c->zoom;
		k->key_req = 0;
		k->frame_num = 0;
		n += write_sps_pps(f + n, cap - n);
	}
	n += write_picture(k, idr, f + n, cap - n);
	if (idr) k->idr_id = (k->idr_id + 1) & 0xFFFF;
	k->frame_num = (k->frame_num + 1) & 15;
	put_le32(f, (uint32_t)time(NULL));
	put_le32(f + 4, (uint32_t)(k->frame_no * FRAME_INTERVAL_MS));
	f[8] = 1;
	f[12] = 1;                       /* video */
	f[13] = idr;
	put_le16(f + 14, W);
	put_le16(f + 16, H);
	put_le32(f + 18, (uint32_t)k->frame_no);
	*len = n;
	*key = idr;
	return f;
}

/* ------------------------------------------------------------------ XML */
/* Value of attribute name in the start tag beginning at tag (unescaped into out). */
static int attr(const char *tag, const char *name, char *out, int cap) {
	char pat[64];
	const char *end = strchr(tag, '>');
	snprintf(pat, sizeof(pat), " %s=\"", name);
	const char *p = strstr(tag, pat);
	out[0] = 0;
	if (!p || (end && p > end)) return 0;
	p += strlen(pat);
	int o = 0;
	while (*p && *p != '"' && o < cap - 1) {
		if (*p == '&') {
			const char *ents[] = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
			const char chars[] = "&<>\"'";
			int hit = 0;
			for (int i = 0; i < 5 && !hit; i++)
				if (!strncmp(p, ents[i], strlen(ents[i]))) { out[o++] = chars[i]; p += strlen(ents[i]); hit = 1; }
			if (hit) continue;
		}
		out[o++] = *p++;
	}
	out[o] = 0;
	return 1;
}
static int attr_int(const char *tag, const char *name, int def) {
	char v[32];
	return attr(tag, name, v, sizeof(v)) && v[0] ? atoi(v) : def;
}
/* Start of the first element <name ...> at or after from, or NULL. */
static const char *elem(const char *from, const char *name) {
	char pat[32];
	int n = snprintf(pat, sizeof(pat), "<%s", name);
	for (const char *p = strstr(from, pat); p; p = strstr(p + 1, pat))
		if (p[n] == ' ' || p[n] == '>' || p[n] == '/') return p;
	return NULL;
}

typedef struct { char *s; int len, cap; } sbuf;
static void sb_printf(sbuf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
#include <stdarg.h>
static void sb_printf(sbuf *b, const char *fmt, ...) {
	va_list ap;
	for (;;) {
		va_start(ap, fmt);
		int n = vsnprintf(b->s + b->len, b->cap - b->len, fmt, ap);
		va_end(ap);
		if (n < b->cap - b->len) { b->len += n; return; }
		b->cap = b->cap * 2 + n + 64;
		b->s = realloc(b->s, b->cap);
	}
}

static void reply_begin(sbuf *b, const char *id, int error) {
	sb_printf(b, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Msg Name=\"CUCommonMsgRsp\">"
	             "<Cmd Type=\"C\" ID=\"%s\" Error=\"%d\">", id, error);
}
static void reply_end(sbuf *b) { sb_printf(b, "</Cmd></Msg>"); }

static void res_list(sbuf *b, const struct camera *c) {
	sb_printf(b, "<PU PUID=\"%s\"><Res Type=\"IV\" Idx=\"0\" Name=\"%s\" Enable=\"1\" Usable=\"1\"/>"
	             "<Res Type=\"PTZ\" Idx=\"0\" Name=\"%s\" Enable=\"1\" Usable=\"1\"/></PU>", c->puid, c->iv_name, c->iv_name);
}

/* Issues a stream token of session s for camera cam (-1: none yet); returns its index or -1. */
static int new_token(struct session *s, int cam) {
	int t = 0;
	while (t < MAX_TOKENS && tokens[t].used) t++;
	if (t == MAX_TOKENS) return -1;
	struct token *tk = &tokens[t];
	memset(tk, 0, sizeof(*tk));
	tk->used = 1; tk->camera = cam; tk->session = (int)(s - sessions);
	snprintf(tk->value, sizeof(tk->value), "%08X%04X%04X", ++token_seq, (unsigned)rand() & 0xFFFF, t);
	return t;
}

/* Handles one request of session s; returns the reply document (malloc'd). */
static char *handle_request(struct session *s, const char *xml) {
	sbuf b = {malloc(512), 0, 512};
	const char *cmd = elem(xml, "Cmd");
	char id[64] = "", puid[64] = "", restype[16] = "";
	if (!cmd) {
		reply_begin(&b, "", P_NOT_SUPPORTED);
		reply_end(&b);
		return b.s;
	}
	attr(cmd, "ID", id, sizeof(id));
	attr(cmd, "PUID", puid, sizeof(puid));
	attr(cmd, "ResType", restype, sizeof(restype));
	int residx = attr_int(cmd, "ResIdx", 0);
	const char *param = elem(cmd, "Param");
	static const char empty[] = "<Param>";
	if (!param) param = empty;
	int cam = find_camera(puid);

	if (!strcmp(id, "C_CAS_QueryDomainRoad")) {
		reply_begin(&b, id, 0);
		sb_printf(&b, "<Param Name=\"%s\" Desc=\"%s\"/>", DOMAIN_NAME, DOMAIN_DESC);
	} else if (!strcmp(id, "C_CAS_QueryPUIDSets")) {
		char road[128];
		attr(param, "DomainRoad", road, sizeof(road));
		int offset = attr_int(param, "Offset", 0), count = attr_int(param, "Count", NCAMERAS);
		if (road[0]) {
			reply_begin(&b, id, P_NO_SUCH_RES);
		} else {
			reply_begin(&b, id, 0);
			sb_printf(&b, "<Param>");
			for (int i = offset; i < NCAMERAS && i < offset + count; i++) {
				const struct camera *c = &CAMERAS[i];
				sb_printf(&b, "<PU PUID=\"%s\" Name=\"%s\" Desc=\"\" Model=\"%s\" Type=\"%s\" Online=\"%d\" Enable=\"1\"/>",
				          c->puid, c->name, c->model, c->type, c->online);
			}
			sb_printf(&b, "</Param>");
		}
	} else if (!strcmp(id, "C_CAS_QueryPUIDRes")) {
		reply_begin(&b, id, 0);
		sb_printf(&b, "<Param>");
		const char *end = strstr(param, "</Param>");
		char p[64];
		for (const char *pu = elem(param, "PU"); pu && (!end || pu < end); pu = elem(pu + 1, "PU")) {
			attr(pu, "PUID", p, sizeof(p));
			int i = find_camera(p);
			if (i >= 0) res_list(&b, &CAMERAS[i]);
		}
		sb_printf(&b, "</Param>");
	} else if (!strcmp(id, "C_SCHEDULER_StartStream")) {
		if (cam < 0 || strcmp(restype, "IV") || residx != 0) {
			reply_begin(&b, id, P_NO_SUCH_RES);
		} else if (!CAMERAS[cam].online) {
			reply_begin(&b, id, P_OFFLINE);
		} else {
			int t = new_token(s, cam);
			if (t < 0) {
				reply_begin(&b, id, P_NOT_SUPPORTED);
			} else {
				reply_begin(&b, id, 0);
				sb_printf(&b, "<Param IP=\"%s\" Port=\"%d\" Token=\"%s\"/>", s->addr, STREAM_PORT, tokens[t].value);
			}
		}
	} else if (!strcmp(id, "C_SCHEDULER_RequestTokenPair")) {
		/* Token1 hands a stored file or an upload to the storage side (C_CSS_VODFile, C_CSS_UploadFile), Token2 opens its stream */
		int t1 = new_token(s, -1), t2 = t1 < 0 ? -1 : new_token(s, -1);
		if (t2 < 0) {
			if (t1 >= 0) tokens[t1].used = 0;
			reply_begin(&b, id, P_NOT_SUPPORTED);
		} else {
			tokens[t1].pair = t2;
			reply_begin(&b, id, 0);
			sb_printf(&b, "<Param IP=\"%s\" Port=\"%d\" Token1=\"%s\" Token2=\"%s\"/>", s->addr, STREAM_PORT,
			          tokens[t1].value, tokens[t2].value);
		}
	} else if (!strcmp(id, "C_CSS_VODFile") || !strcmp(id, "C_CSS_UploadFile")) {
		/* every stored file of a camera is FILE_FRAMES of its picture; an upload's file is new, nothing of it stored yet */
		char value[48];
		attr(param, "Token", value, sizeof(value));
		int t = 0;
		while (t < MAX_TOKENS && !(tokens[t].used && tokens[t].session == (int)(s - sessions) && !strcmp(tokens[t].value, value))) t++;
		if (t < MAX_TOKENS && !strcmp(id, "C_CSS_UploadFile")) {
			tokens[tokens[t].pair].upload = 1;
			tokens[t].used = 0;
			reply_begin(&b, id, 0);
			sb_printf(&b, "<Param ID=\"F%08X\" Length=\"0\"/>", ++token_seq);
		} else if (t == MAX_TOKENS || cam < 0 || strcmp(restype, "IV") || residx != 0) {
			reply_begin(&b, id, P_NO_SUCH_RES);
		} else {
			tokens[tokens[t].pair].camera = cam;
			tokens[tokens[t].pair].frames = FILE_FRAMES;
			tokens[t].used = 0;
			reply_begin(&b, id, 0);
		}
	} else if (!strncmp(id, "C_PTZ_", 6)) {
		if (cam < 0 || strcmp(restype, "PTZ") || residx != 0) {
			reply_begin(&b, id, P_NO_SUCH_RES);
		} else {
			struct camera *c = &CAMERAS[cam];
			camera_update(c);
			int ok = 1;
			if (!strcmp(id, "C_PTZ_StartTurnUp")) { c->vtilt = -20; c->vpan = 0; }
			else if (!strcmp(id, "C_PTZ_StartTurnDown")) { c->vtilt = 20; c->vpan = 0; }
			else if (!strcmp(id, "C_PTZ_StartTurnLeft")) { c->vpan = -30; c->vtilt = 0; }
			else if (!strcmp(id, "C_PTZ_StartTurnRight")) { c->vpan = 30; c->vtilt = 0; }
			else if (!strcmp(id, "C_PTZ_StopTurn")) { c->vpan = 0; c->vtilt = 0; }
			else if (!strcmp(id, "C_PTZ_ZoomInPicture")) c->vzoom = 1;
			else if (!strcmp(id, "C_PTZ_ZoomOutPicture")) c->vzoom = -1;
			else if (!strcmp(id, "C_PTZ_StopPictureZoom")) c->vzoom = 0;
			else ok = 0;
			reply_begin(&b, id, ok ? 0 : P_NOT_SUPPORTED);
		}
	} else if (!strcmp(id, "C_IV_StartKeyFrame")) {
		/* applies to the streams this session opened */
		for (int i = 0; i < MAX_CONNS; i++)
			if (conns[i].used && conns[i].session == (int)(s - sessions)) conns[i].key_req = 1;
		reply_begin(&b, id, 0);
	} else {
		reply_begin(&b, id, P_NOT_SUPPORTED);
	}
	reply_end(&b);
	return b.s;
}

/* ------------------------------------------------------------------ MC natives */
static int hexval(char c) { return c <= '9' ? c - '0' : (c | 0x20) - 'a' + 10; }

JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llCreate(JNIEnv *env, jclass cls, jstring addr, jint port,
		jstring usr, jbyteArray authkey, jstring epid, jstring sendable, jstring equipType, jstring equipClass,
		jint maxLinks, jint connectDirect, jstring loginTimeout, jintArray out) {
	if (!addr || !usr || !authkey || (*env)->GetArrayLength(env, authkey) < 16) return R_BAD_HANDLE;
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < MAX_SESSIONS && sessions[i].used) i++;
	if (i == MAX_SESSIONS) { pthread_mutex_unlock(&lock); return R_NO_SLOT; }
	struct session *s = &sessions[i];
	memset(s, 0, sizeof(*s));
	s->used = 1;
	s->status = 1;
	s->port = port;
	s->index = i + 1;
	copy_jstring(env, addr, s->addr, sizeof(s->addr));
	copy_jstring(env, usr, s->user, sizeof(s->user));
	copy_jstring(env, epid, s->epid, sizeof(s->epid));
	(*env)->GetByteArrayRegion(env, authkey, 0, 16, (jbyte *)s->key);
	pthread_mutex_unlock(&lock);
	set_int_out(env, out, i + 1);
	return R_OK_;
}

JNIEXPORT void JNICALL Java_com_melraro_channel_MC_Delete(JNIEnv *env, jclass cls, jint h) {
	pthread_mutex_lock(&lock);
	struct session *s = session_of(h);
	if (s) {
		for (int i = 0; i < MAX_RESPONSES; i++) free(s->rsp[i].body);
		for (int i = 0; i < MAX_TOKENS; i++)
			if (tokens[i].used && tokens[i].session == h - 1) tokens[i].used = 0;
		memset(s, 0, sizeof(*s));
	}
	pthread_mutex_unlock(&lock);
}

/* The first poll finds the login under way; the next one checks the account. */
JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llGetConnectStatus(JNIEnv *env, jclass cls, jint h) {
	pthread_mutex_lock(&lock);
	struct session *s = session_of(h);
	int r = R_BAD_HANDLE;
	if (s) {
		if (s->status == 1 && s->polls++ > 0) {
			s->status = R_AUTH_FAILED;
			for (unsigned a = 0; a < sizeof(ACCOUNTS) / sizeof(ACCOUNTS[0]); a++) {
				const struct account *acc = &ACCOUNTS[a];
				if (strcmp(acc->epid, s->epid) || strcmp(acc->user, s->user)) continue;
				int same = 1;
				for (int k = 0; k < 16; k++)
					if (s->key[k] != (hexval(acc->md5hex[2 * k]) << 4 | hexval(acc->md5hex[2 * k + 1]))) same = 0;
				if (same) s->status = R_OK_;
			}
		}
		r = s->status;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

static struct session *logged_in(jint h) {
	struct session *s = session_of(h);
	return s && s->status == R_OK_ ? s : NULL;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llGetIsPlatform(JNIEnv *env, jclass cls, jint h, jbooleanArray out) {
	jboolean yes = JNI_TRUE;
	if (!logged_in(h)) return R_BAD_HANDLE;
	(*env)->SetBooleanArrayRegion(env, out, 0, 1, &yes);
	return R_OK_;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llGetPriority(JNIEnv *env, jclass cls, jint h, jintArray out) {
	if (!logged_in(h)) return R_BAD_HANDLE;
	set_int_out(env, out, 1);
	return R_OK_;
}

/* in network byte order: the Java side swaps it */
JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llGetUserIndex(JNIEnv *env, jclass cls, jint h, jintArray out) {
	struct session *s = logged_in(h);
	if (!s) return R_BAD_HANDLE;
	set_int_out(env, out, (jint)__builtin_bswap32((uint32_t)s->index));
	return R_OK_;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llGetCUID(JNIEnv *env, jclass cls, jint h, jobjectArray out) {
	char cuid[160];
	struct session *s = logged_in(h);
	if (!s) return R_BAD_HANDLE;
	snprintf(cuid, sizeof(cuid), "%s.%s.%d", s->epid, s->user, s->index);
	set_string_out(env, out, cuid);
	return R_OK_;
}

static int send_request(JNIEnv *env, jint h, jstring req, int keep, jint *trans) {
	pthread_mutex_lock(&lock);
	struct session *s = logged_in(h);
	if (!s || !req) { pthread_mutex_unlock(&lock); return R_BAD_HANDLE; }
	int slot = -1;
	if (keep) {
		for (int i = 0; i < MAX_RESPONSES && slot < 0; i++)
			if (!s->rsp[i].body) slot = i;
		if (slot < 0) { pthread_mutex_unlock(&lock); return R_NO_SLOT; }
	}
	const char *xml = (*env)->GetStringUTFChars(env, req, NULL);
	char *body = handle_request(s, xml);
	(*env)->ReleaseStringUTFChars(env, req, xml);
	if (keep) {
		s->rsp[slot].trans = ++s->next_trans;
		s->rsp[slot].body = body;
		*trans = s->next_trans;
	} else {
		free(body);
	}
	pthread_mutex_unlock(&lock);
	return R_OK_;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llSendRequest(JNIEnv *env, jclass cls, jint h, jbyte dst,
		jstring dstID, jstring req, jintArray trans) {
	jint t = 0;
	int r = send_request(env, h, req, 1, &t);
	if (r == R_OK_) set_int_out(env, trans, t);
	return r;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llSendRequestNoResponse(JNIEnv *env, jclass cls, jint h, jbyte dst,
		jstring dstID, jstring req) {
	jint t;
	return send_request(env, h, req, 0, &t);
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llRecvResponse(JNIEnv *env, jclass cls, jint h, jint trans, jobjectArray out) {
	pthread_mutex_lock(&lock);
	struct session *s = logged_in(h);
	int r = s ? R_UNKNOWN_TRANS : R_BAD_HANDLE;
	for (int i = 0; s && i < MAX_RESPONSES; i++) {
		if (s->rsp[i].body && s->rsp[i].trans == trans) {
			set_string_out(env, out, s->rsp[i].body);
			free(s->rsp[i].body);
			s->rsp[i].body = NULL;
			r = R_OK_;
		}
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/* The platform raises no events in this stand-in: the channel stays quiet while the login lives. */
JNIEXPORT jint JNICALL Java_com_melraro_channel_MC_llRecvNotify(JNIEnv *env, jclass cls, jint h, jobjectArray out) {
	pthread_mutex_lock(&lock);
	int r = logged_in(h) ? R_WOULDBLOCK : R_CLOSED;
	pthread_mutex_unlock(&lock);
	return r;
}

/* ------------------------------------------------------------------ DTC natives */
JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_llCreate(JNIEnv *env, jclass cls, jstring ip, jint port,
		jstring token, jintArray out) {
	char addr[128], value[48];
	copy_jstring(env, ip, addr, sizeof(addr));
	copy_jstring(env, token, value, sizeof(value));
	pthread_mutex_lock(&lock);
	int r = R_BAD_TOKEN, t, c = 0;
	for (t = 0; t < MAX_TOKENS; t++)
		if (tokens[t].used && !tokens[t].taken && !strcmp(tokens[t].value, value)) break;
	if (t < MAX_TOKENS && (tokens[t].camera >= 0 || tokens[t].upload) && port == STREAM_PORT && !strcmp(sessions[tokens[t].session].addr, addr)) {
		while (c < MAX_CONNS && conns[c].used) c++;
		if (c == MAX_CONNS) {
			r = R_NO_SLOT;
		} else {
			struct conn *k = &conns[c];
			memset(k, 0, sizeof(*k));
			k->used = 1;
			k->session = tokens[t].session;
			k->camera = tokens[t].camera;
			k->token = t;
			k->end_frame = tokens[t].frames;
			tokens[t].taken = 1;
			r = R_OK_;
		}
	}
	pthread_mutex_unlock(&lock);
	if (r == R_OK_) set_int_out(env, out, c + 1);
	return r;
}

static int conn_alive(struct conn *k) { return k && sessions[k->session].used; }

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_llGetConnectStatus(JNIEnv *env, jclass cls, jint h) {
	pthread_mutex_lock(&lock);
	struct conn *k = conn_of(h);
	int r = !k ? R_BAD_HANDLE : !conn_alive(k) ? R_CLOSED : k->polls++ == 0 ? R_WOULDBLOCK : R_OK_;
	if (r == R_OK_ && !k->start_ms) k->start_ms = now_ms();
	pthread_mutex_unlock(&lock);
	return r;
}

static void set_field(JNIEnv *env, jobject o, jclass c, const char *name, jint v) {
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_llRecvFrame(JNIEnv *env, jclass cls, jint h, jbyteArray dst,
		jint off, jint capacity, jobject info) {
	pthread_mutex_lock(&lock);
	struct conn *k = conn_of(h);
	int r = R_OK_;
	if (!k) r = R_BAD_HANDLE;
	else if (!conn_alive(k) || !k->start_ms || k->camera < 0) r = R_CLOSED;
	else if (!k->pending && now_ms() < k->start_ms + (long long)k->frame_no * FRAME_INTERVAL_MS) r = R_WOULDBLOCK;
	else if (k->end_frame && k->frame_no >= k->end_frame) r = R_END; /* at the time a next frame would come */
	if (r != R_OK_) { pthread_mutex_unlock(&lock); return r; }
	if (!k->pending) k->pending = build_frame(k, &k->pending_len, &k->pending_key);
	jclass c = (*env)->GetObjectClass(env, info);
	set_field(env, info, c, "mFrameLen", k->pending_len);
	if (k->pending_len > capacity) { pthread_mutex_unlock(&lock); return R_SMALL_BUFFER; }
	(*env)->SetByteArrayRegion(env, dst, off, k->pending_len, (jbyte *)k->pending);
	set_field(env, info, c, "mFrameType", 1);
	set_field(env, info, c, "mFrameNO", k->frame_no);
	set_field(env, info, c, "mKeyFrame", k->pending_key);
	set_field(env, info, c, "mTimestampMillis", k->frame_no * FRAME_INTERVAL_MS);
	set_field(env, info, c, "mVideoWidth", W);
	set_field(env, info, c, "mVideoHeight", H);
	free(k->pending);
	k->pending = NULL;
	k->frame_no++;
	pthread_mutex_unlock(&lock);
	return R_OK_;
}

/* A camera stream only sends; an upload stream takes the frames (src NULL: the empty frame that ends them). */
JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_llSendFrame(JNIEnv *env, jclass cls, jint h, jbyteArray src,
		jint off, jint len, jint type, jint no, jint key) {
	pthread_mutex_lock(&lock);
	struct conn *k = conn_of(h);
	int r = !k ? R_BAD_HANDLE : k->camera >= 0 ? R_RECV_ONLY : !conn_alive(k) ? R_CLOSED : R_OK_;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_llRun(JNIEnv *env, jclass cls, jint h) {
	pthread_mutex_lock(&lock);
	struct conn *k = conn_of(h);
	int r = !k ? R_BAD_HANDLE : conn_alive(k) ? R_OK_ : R_CLOSED;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT void JNICALL Java_com_melraro_channel_DTC_llClose(JNIEnv *env, jclass cls, jint h) {
	pthread_mutex_lock(&lock);
	struct conn *k = conn_of(h);
	if (k) {
		if (tokens[k->token].session == k->session) tokens[k->token].used = 0;
		free(k->pending);
		memset(k, 0, sizeof(*k));
	}
	pthread_mutex_unlock(&lock);
}
