/*
 * JNI codec library: H.264 -> ARGB, AAC ADTS -> PCM, IMA ADPCM encoder and an MP4 muxer.
 * Codec work is done by FFmpeg (libavcodec, libavformat, libswscale, libswresample).
 *
 * Built as libhsnet.so for www.vscomm.net.jni.Native (default) or, with -DOSSERVICE, as
 * libnative.so for www.osservice.net.jni.Native. Only the thin JNI entry points differ.
 * Every handle is a pointer; a zero handle or bad arguments give 0 or a negative number.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>
#include <libavutil/channel_layout.h>

#ifdef OSSERVICE
#define JNI(name) Java_www_osservice_net_jni_Native_##name
#else
#define JNI(name) Java_www_vscomm_net_jni_Native_##name
#endif
#define PTR(h) ((void *)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))
#define PAD AV_INPUT_BUFFER_PADDING_SIZE

static char cache_dir[1024]; /* folder for temporary files (osservice setCacheFilePath) */

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    av_log_set_level(AV_LOG_FATAL); /* errors are reported through return values */
    return JNI_VERSION_1_6;
}

/* Copies in[off, off+len) into a zero-padded native buffer; NULL on bad range. */
static uint8_t *copy_in(JNIEnv *env, jbyteArray in, jint off, jint len)
{
    uint8_t *p;
    if (!in || off < 0 || len <= 0 || (jlong)off + len > (*env)->GetArrayLength(env, in)) return NULL;
    if (!(p = av_mallocz((size_t)len + PAD))) return NULL;
    (*env)->GetByteArrayRegion(env, in, off, len, (jbyte *)p);
    return p;
}

/* ---------- decoders (H.264 video and AAC audio share the same handle type) ---------- */

typedef struct {
    AVCodecContext *c;
    AVPacket *pkt;
    AVFrame *f;
    struct SwsContext *sws;
    SwrContext *swr;
    AVChannelLayout swr_in;  /* input parameters swr was set up for */
    int swr_rate, swr_fmt;
    uint8_t *buf;            /* converted output before it is copied to Java */
    unsigned buf_size;
} Decoder;

static void dec_close(Decoder *d)
{
    if (!d) return;
    avcodec_free_context(&d->c);
    av_packet_free(&d->pkt);
    av_frame_free(&d->f);
    sws_freeContext(d->sws);
    swr_free(&d->swr);
    av_channel_layout_uninit(&d->swr_in);
    av_free(d->buf);
    av_free(d);
}

static Decoder *dec_create(enum AVCodecID id)
{
    const AVCodec *codec = avcodec_find_decoder(id);
    Decoder *d = av_mallocz(sizeof(*d));
    if (!codec || !d || !(d->c = avcodec_alloc_context3(codec)) || !(d->pkt = av_packet_alloc())
        || !(d->f = av_frame_alloc())) goto fail;
    d->c->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(d->c, codec, NULL) < 0) goto fail;
    return d;
fail:
    dec_close(d);
    return NULL;
}

/* Sends one packet; afterwards avcodec_receive_frame(d->c, d->f) yields the frames. */
static int dec_send(Decoder *d, const uint8_t *data, int len)
{
    if (av_new_packet(d->pkt, len) < 0) return -1;
    memcpy(d->pkt->data, data, len);
    int ret = avcodec_send_packet(d->c, d->pkt);
    av_packet_unref(d->pkt);
    return ret;
}

/* Decodes one Annex-B access unit into pixels as ARGB ints; returns (width << 16) | height. */
static jint video_decode(JNIEnv *env, Decoder *d, jintArray pixels, jbyteArray in, jint off, jint len)
{
    uint8_t *data = d && pixels ? copy_in(env, in, off, len) : NULL;
    jint dim = 0;
    if (!data) return 0;
    if (dec_send(d, data, len) >= 0) {
        while (avcodec_receive_frame(d->c, d->f) >= 0) {
            int w = d->f->width, h = d->f->height;
            if (w <= 0 || h <= 0 || w > 0x7fff || h > 0x7fff
                || (jlong)w * h > (*env)->GetArrayLength(env, pixels)) continue;
            d->sws = sws_getCachedContext(d->sws, w, h, d->f->format, w, h, AV_PIX_FMT_RGB32,
                                          SWS_BILINEAR, NULL, NULL, NULL);
            av_fast_malloc(&d->buf, &d->buf_size, (size_t)w * h * 4);
            if (!d->sws || !d->buf) continue;
            uint8_t *dst[4] = { d->buf };
            int stride[4] = { w * 4 };
            if (sws_scale(d->sws, (const uint8_t *const *)d->f->data, d->f->linesize, 0, h, dst, stride) != h)
                continue;
            (*env)->SetIntArrayRegion(env, pixels, 0, w * h, (const jint *)d->buf);
            dim = (w << 16) | h;
        }
    }
    av_free(data);
    return dim;
}

/* ---------- AAC ---------- */

static const int aac_rates[13] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
                                   22050, 16000, 12000, 11025, 8000, 7350 };

typedef struct { int hdr, len, profile, rate_idx, channels; } Adts;

/* Parses the ADTS header at p (n bytes available); 0 if it is a whole, single-block frame. */
static int adts_parse(const uint8_t *p, int n, Adts *a)
{
    if (n < 7 || p[0] != 0xFF || (p[1] & 0xF6) != 0xF0 || (p[6] & 3)) return -1;
    a->hdr = (p[1] & 1) ? 7 : 9;
    a->profile = p[2] >> 6;
    a->rate_idx = (p[2] >> 2) & 15;
    a->channels = ((p[2] & 1) << 2) | (p[3] >> 6);
    a->len = ((p[3] & 3) << 11) | (p[4] << 3) | (p[5] >> 5);
    return a->rate_idx < 13 && a->len > a->hdr && a->len <= n ? 0 : -1;
}

/*
 * Decodes ADTS frame(s) into cap_bytes of interleaved native-endian s16 PCM, resampled to
 * out_rate with out_channels (0 keeps the stream's rate / channel layout).
 * Returns the samples per channel written (channels and kbps through the pointers), -1 on error.
 */
static int audio_decode(JNIEnv *env, Decoder *d, jbyteArray in, jint len, int cap_bytes,
                        int out_rate, int out_channels, int *channels, int *kbps)
{
    Adts a;
    uint8_t *data = d ? copy_in(env, in, 0, len) : NULL;
    int done = 0, ch = 1, ret = -1;
    if (!data || cap_bytes <= 0 || adts_parse(data, len, &a) < 0 || dec_send(d, data, len) < 0) goto out;
    av_fast_malloc(&d->buf, &d->buf_size, cap_bytes);
    if (!d->buf) goto out;
    ret = 0;
    while (avcodec_receive_frame(d->c, d->f) >= 0) {
        AVFrame *f = d->f;
        AVChannelLayout out_layout = { 0 };
        if (out_channels) av_channel_layout_default(&out_layout, out_channels);
        else if (av_channel_layout_copy(&out_layout, &f->ch_layout) < 0) { ret = -1; break; }
        if (!d->swr || f->sample_rate != d->swr_rate || f->format != d->swr_fmt
            || av_channel_layout_compare(&f->ch_layout, &d->swr_in)) {
            swr_free(&d->swr);
            av_channel_layout_uninit(&d->swr_in);
            if (swr_alloc_set_opts2(&d->swr, &out_layout, AV_SAMPLE_FMT_S16,
                                    out_rate ? out_rate : f->sample_rate, &f->ch_layout, f->format,
                                    f->sample_rate, 0, NULL) < 0 || swr_init(d->swr) < 0
                || av_channel_layout_copy(&d->swr_in, &f->ch_layout) < 0) {
                swr_free(&d->swr);
                av_channel_layout_uninit(&out_layout);
                ret = -1;
                break;
            }
            d->swr_rate = f->sample_rate;
            d->swr_fmt = f->format;
        }
        int prev = ch;
        ch = out_layout.nb_channels;
        av_channel_layout_uninit(&out_layout);
        if (done && ch != prev) { ch = prev; break; } /* layout changed inside one call */
        if (ch < 1) { ret = -1; break; }
        uint8_t *dst = d->buf + done * ch * 2;
        int n = swr_convert(d->swr, &dst, cap_bytes / (ch * 2) - done,
                            (const uint8_t **)f->extended_data, f->nb_samples);
        if (n < 0) { ret = -1; break; }
        done += n;
        int64_t rate = d->c->bit_rate > 0 ? d->c->bit_rate
                     : f->nb_samples > 0 ? (int64_t)len * 8 * f->sample_rate / f->nb_samples : 0;
        *kbps = rate / 1000 > 255 ? 255 : (int)(rate / 1000);
    }
    while (avcodec_receive_frame(d->c, d->f) >= 0) {} /* after a break: keep the decoder usable */
    if (ret == 0) ret = done;
    *channels = ch;
out:
    av_free(data);
    return ret;
}

/* ---------- IMA ADPCM encoder ---------- */

static const int16_t ima_steps[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
    73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
    449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
    2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
    9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};
static const int8_t ima_index[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

typedef struct { int index; } Adpcm;

/* One IMA/DVI mono block: header (first sample LE, step index, 0), then 4-bit codes, low nibble first. */
static jint adpcm_encode(JNIEnv *env, Adpcm *e, jbyteArray out, jshortArray in, jint count)
{
    if (!e || !out || !in) return -1;
    jint cap = (*env)->GetArrayLength(env, out);
    if (count > (*env)->GetArrayLength(env, in)) count = (*env)->GetArrayLength(env, in);
    if (count > (cap - 4) * 2 + 1) count = (cap - 4) * 2 + 1;
    if (count <= 0 || cap < 4) return -1;
    int16_t *s = malloc(count * sizeof(*s));
    uint8_t *b = calloc(4 + count / 2, 1);
    if (!s || !b) { free(s); free(b); return -1; }
    (*env)->GetShortArrayRegion(env, in, 0, count, s);
    int pred = s[0], idx = e->index;
    b[0] = pred & 0xff;
    b[1] = (pred >> 8) & 0xff;
    b[2] = idx;
    for (int i = 1; i < count; i++) {
        int step = ima_steps[idx], diff = s[i] - pred, code = 0, delta = step >> 3;
        if (diff < 0) { code = 8; diff = -diff; }
        if (diff >= step) { code |= 4; diff -= step; delta += step; }
        if (diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
        if (diff >= step >> 2) { code |= 1; delta += step >> 2; }
        pred += code & 8 ? -delta : delta;
        pred = pred < -32768 ? -32768 : pred > 32767 ? 32767 : pred;
        idx += ima_index[code];
        idx = idx < 0 ? 0 : idx > 88 ? 88 : idx;
        b[4 + (i - 1) / 2] |= (i & 1) ? code : code << 4;
    }
    e->index = idx;
    int n = 4 + count / 2;
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)b);
    free(s);
    free(b);
    return n;
}

/* ---------- MP4 mixer ---------- */

/* Frames are spooled as records (Rec + payload) to an unlinked temporary file, or to memory when
 * no folder is known yet. Video payloads are Annex-B access units, audio payloads raw AAC frames. */
typedef struct { uint8_t stream, key, pad[2]; int32_t size; } Rec;

typedef struct {
    char *path;
    FILE *fp;
    uint8_t *mem;
    size_t len, cap, pos;
    uint8_t *sps, *pps, *vextra; /* first SPS and PPS (with start code), then avcC source */
    int sps_size, pps_size, vextra_size, width, height, vkey;
    uint8_t asc[2];              /* AudioSpecificConfig from the first ADTS header */
    int arate, achannels;
    int64_t nvideo, naudio;
} Mixer;

static int spool_write(Mixer *m, const void *p, size_t n)
{
    if (m->fp) return fwrite(p, 1, n, m->fp) == n ? 0 : -1;
    if (m->len + n > m->cap) {
        size_t cap = (m->len + n) * 2;
        uint8_t *mem = realloc(m->mem, cap);
        if (!mem) return -1;
        m->mem = mem, m->cap = cap;
    }
    memcpy(m->mem + m->len, p, n);
    m->len += n;
    return 0;
}

static int spool_read(Mixer *m, void *p, size_t n)
{
    if (m->fp) return fread(p, 1, n, m->fp) == n ? 0 : -1;
    if (m->pos + n > m->len) return -1;
    memcpy(p, m->mem + m->pos, n);
    m->pos += n;
    return 0;
}

static int spool_put(Mixer *m, int stream, int key, const uint8_t *p, int n)
{
    if (!m->fp && !m->len) { /* first record: use a file when a folder is known */
        char tmpl[1200];
        const char *slash = m->path ? strrchr(m->path, '/') : NULL;
        if (cache_dir[0]) snprintf(tmpl, sizeof(tmpl), "%s/.mp4mix-XXXXXX", cache_dir);
        else if (slash) snprintf(tmpl, sizeof(tmpl), "%.*s/.mp4mix-XXXXXX", (int)(slash - m->path), m->path);
        else tmpl[0] = 0;
        int fd = tmpl[0] ? mkstemp(tmpl) : -1;
        if (fd >= 0) {
            unlink(tmpl); /* freed by the system when closed */
            if (!(m->fp = fdopen(fd, "w+b"))) close(fd);
        }
    }
    Rec r = { stream, key, { 0, 0 }, n };
    return spool_write(m, &r, sizeof(r)) < 0 || spool_write(m, p, n) < 0 ? -1 : 0;
}

/* Next Annex-B NAL unit at or after p: returns its start and sets *end (trailing zeros cut). */
static const uint8_t *nal_next(const uint8_t *p, const uint8_t *e, const uint8_t **end)
{
    while (p + 3 <= e && (p[0] || p[1] || p[2] != 1)) p++;
    if (p + 3 > e) return NULL;
    const uint8_t *n = p + 3, *q = n;
    while (q + 3 <= e && (q[0] || q[1] || q[2] != 1)) q++;
    *end = q + 3 <= e ? q : e;
    while (*end > n && !(*end)[-1]) (*end)--;
    return n;
}

static void keep_nal(uint8_t **dst, int *size, const uint8_t *n, const uint8_t *end)
{
    if (*dst || end <= n || !(*dst = av_mallocz(end - n + 4 + PAD))) return;
    (*dst)[3] = 1;
    memcpy(*dst + 4, n, end - n);
    *size = end - n + 4;
}

/* Width and height from the H.264 parser, fed with the parameter sets and one access unit. */
static void h264_size(Mixer *m, const uint8_t *au, int size)
{
    AVCodecParserContext *pc = av_parser_init(AV_CODEC_ID_H264);
    AVCodecContext *c = avcodec_alloc_context3(NULL);
    uint8_t *out;
    int out_size;
    if (pc && c) {
        pc->flags |= PARSER_FLAG_COMPLETE_FRAMES;
        av_parser_parse2(pc, c, &out, &out_size, m->vextra, m->vextra_size, 0, 0, 0);
        av_parser_parse2(pc, c, &out, &out_size, au, size, 0, 0, 0);
        m->width = pc->width;
        m->height = pc->height;
    }
    av_parser_close(pc);
    avcodec_free_context(&c);
}

static int mixer_add_video(Mixer *m, const uint8_t *p, int size, int key)
{
    const uint8_t *n, *end, *e = p + size;
    int vcl = 0, nals = 0;
    for (n = nal_next(p, e, &end); n; n = nal_next(end, e, &end)) {
        int type = end > n ? n[0] & 31 : 0;
        if (type == 7) keep_nal(&m->sps, &m->sps_size, n, end);
        if (type == 8) keep_nal(&m->pps, &m->pps_size, n, end);
        key |= type == 5;
        vcl |= type >= 1 && type <= 5;
        nals++;
    }
    if (!m->vextra && m->sps && m->pps && (m->vextra = av_mallocz(m->sps_size + m->pps_size + PAD))) {
        memcpy(m->vextra, m->sps, m->sps_size);
        memcpy(m->vextra + m->sps_size, m->pps, m->pps_size);
        m->vextra_size = m->sps_size + m->pps_size;
    }
    if (!vcl) return nals ? 0 : -1;     /* no picture (parameter sets go to the header); -1: not Annex-B */
    if (!m->vextra || !(key || m->vkey)) return 0;     /* skipped until SPS/PPS and a key frame */
    if (!m->width) h264_size(m, p, size);
    if (!m->width) return -1;
    m->vkey = 1;
    m->nvideo++;
    return spool_put(m, 0, key, p, size);
}

static int mixer_add_audio(Mixer *m, const uint8_t *p, int size)
{
    Adts a;
    int off = 0;
    while (off < size && adts_parse(p + off, size - off, &a) == 0 && a.channels) {
        if (!m->arate) {
            m->arate = aac_rates[a.rate_idx];
            m->achannels = a.channels;
            m->asc[0] = (a.profile + 1) << 3 | a.rate_idx >> 1;
            m->asc[1] = (a.rate_idx & 1) << 7 | a.channels << 3;
        }
        if (spool_put(m, 1, 1, p + off + a.hdr, a.len - a.hdr) < 0) return -1;
        m->naudio++;
        off += a.len;
    }
    return off ? 0 : -1;
}

static jint mixer_add(JNIEnv *env, Mixer *m, jbyte stream, jbyte type, jbyteArray data, jint size)
{
    uint8_t *p = m ? copy_in(env, data, 0, size) : NULL;
    int ret = !p ? -1 : stream == 0 ? mixer_add_video(m, p, size, type == 1)
                      : stream == 1 ? mixer_add_audio(m, p, size) : -1;
    av_free(p);
    return ret;
}

static AVStream *new_stream(AVFormatContext *oc, enum AVMediaType type, enum AVCodecID id,
                            const uint8_t *extra, int extra_size, AVRational tb)
{
    AVStream *st = avformat_new_stream(oc, NULL);
    if (!st || !(st->codecpar->extradata = av_mallocz(extra_size + PAD))) return NULL;
    memcpy(st->codecpar->extradata, extra, extra_size);
    st->codecpar->extradata_size = extra_size;
    st->codecpar->codec_type = type;
    st->codecpar->codec_id = id;
    st->time_base = tb;
    return st;
}

/* Writes everything added so far to m->path: 25 fps video, 1024 samples per AAC frame. */
static jint mixer_convert(Mixer *m)
{
    AVFormatContext *oc = NULL;
    AVStream *st[2] = { NULL, NULL };
    AVRational tb[2] = { { 1, 25 }, { 1, m ? m->arate : 1 } };
    int64_t next[2] = { 0, 0 };
    AVPacket *pkt = av_packet_alloc();
    Rec r;
    int ret = -3, opened = 0;
    if (!m || !m->path || !pkt) { ret = -1; goto done; }
    if (!m->nvideo && !m->naudio) { ret = -2; goto done; }
    if (avformat_alloc_output_context2(&oc, NULL, "mp4", m->path) < 0) goto done;
    if (m->nvideo) {
        if (!(st[0] = new_stream(oc, AVMEDIA_TYPE_VIDEO, AV_CODEC_ID_H264, m->vextra, m->vextra_size, tb[0])))
            goto done;
        st[0]->codecpar->width = m->width;
        st[0]->codecpar->height = m->height;
    }
    if (m->naudio) {
        if (!(st[1] = new_stream(oc, AVMEDIA_TYPE_AUDIO, AV_CODEC_ID_AAC, m->asc, 2, tb[1]))) goto done;
        st[1]->codecpar->sample_rate = m->arate;
        st[1]->codecpar->frame_size = 1024;
        av_channel_layout_default(&st[1]->codecpar->ch_layout, m->achannels);
    }
    if (avio_open(&oc->pb, m->path, AVIO_FLAG_WRITE) < 0) goto done;
    opened = 1;
    if (avformat_write_header(oc, NULL) < 0) goto done;
    m->pos = 0;
    if (m->fp && (fflush(m->fp) || fseek(m->fp, 0, SEEK_SET))) goto done;
    while (spool_read(m, &r, sizeof(r)) == 0) {
        int s = r.stream;
        if (r.size <= 0 || s > 1 || !st[s] || av_new_packet(pkt, r.size) < 0) goto done;
        if (spool_read(m, pkt->data, r.size) < 0) goto done;
        pkt->stream_index = st[s]->index;
        pkt->pts = pkt->dts = next[s];
        pkt->duration = s ? 1024 : 1;
        next[s] += pkt->duration;
        pkt->flags = r.key ? AV_PKT_FLAG_KEY : 0;
        av_packet_rescale_ts(pkt, tb[s], st[s]->time_base);
        if (av_interleaved_write_frame(oc, pkt) < 0) goto done;
    }
    if (av_write_trailer(oc) == 0 && avio_closep(&oc->pb) == 0) ret = 0;
done:
    if (m && m->fp) fseek(m->fp, 0, SEEK_END);
    if (oc && opened) avio_closep(&oc->pb);
    if (ret < 0 && opened) unlink(m->path);
    avformat_free_context(oc);
    av_packet_free(&pkt);
    return ret;
}

static void mixer_close(Mixer *m)
{
    if (!m) return;
    if (m->fp) fclose(m->fp);
    free(m->mem);
    free(m->path);
    av_free(m->sps);
    av_free(m->pps);
    av_free(m->vextra);
    free(m);
}

static char *get_string(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* ---------- JNI entry points ---------- */

JNIEXPORT jlong JNICALL JNI(AVCodecCreate)(JNIEnv *env, jclass cls)
{ return HANDLE(dec_create(AV_CODEC_ID_H264)); }

JNIEXPORT void JNICALL JNI(AVCodecClose)(JNIEnv *env, jclass cls, jlong h)
{ dec_close(PTR(h)); }

JNIEXPORT jint JNICALL JNI(AVCodecDecoderRGB)(JNIEnv *env, jclass cls, jlong h, jintArray pixels,
                                              jbyteArray in, jint off, jint len)
{ return video_decode(env, PTR(h), pixels, in, off, len); }

JNIEXPORT jlong JNICALL JNI(AACCodecCreate)(JNIEnv *env, jclass cls)
{ return HANDLE(dec_create(AV_CODEC_ID_AAC)); }

JNIEXPORT void JNICALL JNI(AACCodecClose)(JNIEnv *env, jclass cls, jlong h)
{ dec_close(PTR(h)); }

#ifdef OSSERVICE
/* PCM at the stream's rate and channels; returns channels << 24 | kbps << 16 | samples per channel. */
JNIEXPORT jint JNICALL JNI(AACCodecDecode)(JNIEnv *env, jclass cls, jlong h, jshortArray out,
                                           jbyteArray in, jint len)
{
    int ch = 0, kbps = 0;
    jint n = out ? audio_decode(env, PTR(h), in, len, (*env)->GetArrayLength(env, out) * 2, 0, 0, &ch, &kbps) : -1;
    if (n <= 0) return n;
    (*env)->SetShortArrayRegion(env, out, 0, n * ch, (const jshort *)((Decoder *)PTR(h))->buf);
    return ch << 24 | kbps << 16 | (n > 0xffff ? 0xffff : n);
}

JNIEXPORT void JNICALL JNI(setCacheFilePath)(JNIEnv *env, jclass cls, jstring path)
{
    char *p = get_string(env, path);
    snprintf(cache_dir, sizeof(cache_dir), "%s", p ? p : "");
    free(p);
}
#else
/* 16 kHz mono s16 PCM into out; returns the bytes written. */
JNIEXPORT jint JNICALL JNI(AACCodecDecode)(JNIEnv *env, jclass cls, jlong h, jbyteArray out,
                                           jbyteArray in, jint len)
{
    int ch = 0, kbps = 0;
    jint n = out ? audio_decode(env, PTR(h), in, len, (*env)->GetArrayLength(env, out), 16000, 1, &ch, &kbps) : -1;
    if (n <= 0) return n;
    (*env)->SetByteArrayRegion(env, out, 0, n * 2, (const jbyte *)((Decoder *)PTR(h))->buf);
    return n * 2;
}
#endif

JNIEXPORT jlong JNICALL JNI(ADPCMEncCreate)(JNIEnv *env, jclass cls)
{ return HANDLE(calloc(1, sizeof(Adpcm))); }

JNIEXPORT jint JNICALL JNI(ADPCMEncEncode)(JNIEnv *env, jclass cls, jlong h, jbyteArray out,
                                           jshortArray in, jint count)
{ return adpcm_encode(env, PTR(h), out, in, count); }

JNIEXPORT void JNICALL JNI(ADPCMEncReset)(JNIEnv *env, jclass cls, jlong h)
{ if (h) ((Adpcm *)PTR(h))->index = 0; }

JNIEXPORT void JNICALL JNI(ADPCMEncClose)(JNIEnv *env, jclass cls, jlong h)
{ free(PTR(h)); }

JNIEXPORT jlong JNICALL JNI(MP4MixerCreate)(JNIEnv *env, jclass cls)
{ return HANDLE(calloc(1, sizeof(Mixer))); }

JNIEXPORT jlong JNICALL JNI(MP4MixerSetFilePath)(JNIEnv *env, jclass cls, jlong h, jstring path)
{
    Mixer *m = PTR(h);
    char *p = m ? get_string(env, path) : NULL;
    if (!p) return -1;
    free(m->path);
    m->path = p;
    return 0;
}

JNIEXPORT jint JNICALL JNI(MP4MixerAddFrame)(JNIEnv *env, jclass cls, jlong h, jbyte stream,
                                             jbyte type, jbyteArray data, jint size)
{ return mixer_add(env, PTR(h), stream, type, data, size); }

JNIEXPORT jint JNICALL JNI(MP4MixerConvert)(JNIEnv *env, jclass cls, jlong h)
{ return mixer_convert(PTR(h)); }

JNIEXPORT void JNICALL JNI(MP4MixerClose)(JNIEnv *env, jclass cls, jlong h)
{ mixer_close(PTR(h)); }
