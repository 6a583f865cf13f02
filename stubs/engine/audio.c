/* Stand-in for the app's native audio engine (a renderer and device driver that is not rebuilt):
 * the file work. Raw, WAV and MP3 reading and writing (libmpg123, libmp3lame), the Audio clip
 * natives, resampling (libsamplerate), time-stretch and pitch shift (librubberband), reverse,
 * gain, tempo detection and the offline export mix. Recording writes a short silent take. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <mpg123.h>
#include <lame/lame.h>
#include <samplerate.h>
#include <rubberband/rubberband-c.h>
#include "engine.h"

/* 0 = read, 1 = cannot open or empty */
int read_file(const char *path, unsigned char **buf, long *len) {
  FILE *f = fopen(path, "rb");
  if (!f) return 1;
  fseek(f, 0, SEEK_END);
  *len = ftell(f);
  fseek(f, 0, SEEK_SET);
  *buf = malloc(*len + 1);
  long got = fread(*buf, 1, *len, f);
  fclose(f);
  if (got == *len && *len > 0) return 0;
  free(*buf);
  return 1;
}

static int write_file(const char *path, const void *head, long hlen, const short *pcm, long frames) {
  FILE *f = fopen(path, "wb");
  if (!f) return 1;
  int bad = fwrite(head, 1, hlen, f) != (size_t) hlen || fwrite(pcm, 4, frames, f) != (size_t) frames;
  return fclose(f) || bad;
}

static int write_raw(const char *path, const Clip *c) { return write_file(path, "", 0, c->pcm, c->frames); }

static int read_raw(const char *path, Clip *c) {
  unsigned char *b;
  long n;
  if (read_file(path, &b, &n)) return 1;
  c->pcm = (short *) b;
  c->frames = n / 4;
  return 0;
}

static unsigned le(const unsigned char *p, int n) {
  unsigned v = 0;
  while (n--) v = v << 8 | p[n];
  return v;
}

/* Any PCM (8 to 32 bit) or 32-bit float WAV, to stereo 16-bit at its own rate; returns the rate or -1. */
static int parse_wav(const unsigned char *b, long n, Clip *c) {
  int fmt = 0, ch = 0, rate = 0, bits = 0;
  const unsigned char *data = NULL;
  long dlen = 0;
  if (n < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return -1;
  for (long p = 12; p + 8 <= n; p += 8 + ((le(b + p + 4, 4) + 1) & ~1u)) {
    long sz = le(b + p + 4, 4);
    if (sz > n - p - 8) sz = n - p - 8;
    if (!memcmp(b + p, "fmt ", 4) && sz >= 16) {
      fmt = le(b + p + 8, 2); ch = le(b + p + 10, 2); rate = le(b + p + 12, 4); bits = le(b + p + 22, 2);
      if (fmt == 0xFFFE && sz >= 26) fmt = le(b + p + 32, 2);
    } else if (!memcmp(b + p, "data", 4)) {
      data = b + p + 8;
      dlen = sz;
    }
  }
  int bps = bits / 8;
  if (!data || ch < 1 || rate < 1 || bits % 8 || !((fmt == 1 && bps >= 1 && bps <= 4) || (fmt == 3 && bits == 32))) return -1;
  c->frames = dlen / (bps * ch);
  c->pcm = malloc(c->frames * 4 + 4);
  for (long i = 0; i < c->frames; i++)
    for (int k = 0; k < 2; k++) {
      const unsigned char *s = data + (i * ch + (k < ch ? k : 0)) * bps;
      unsigned v = le(s, bps) << (32 - 8 * bps);
      if (fmt == 3) {
        float f;
        memcpy(&f, &v, 4);
        f = f > 1 ? 1 : f < -1 ? -1 : f;
        c->pcm[2 * i + k] = (short) lrintf(f * 32767);
      } else
        c->pcm[2 * i + k] = bps == 1 ? (short) ((v >> 16) ^ 0x8000) : (short) ((int) v >> 16);
    }
  return rate;
}

static int read_wav(const char *path, Clip *c) {
  unsigned char *b;
  long n;
  if (read_file(path, &b, &n)) return -1;
  int rate = parse_wav(b, n, c);
  free(b);
  return rate;
}

static int write_wav(const char *path, const Clip *c) {
  unsigned char h[44];
  unsigned data = c->frames * 4;
  unsigned v[] = { 36 + data, 16, 1 | 2 << 16, RATE, RATE * 4, 4 | 16 << 16, data };
  memcpy(h, "RIFF....WAVEfmt ....................data....", 44);
  for (int i = 0, at[] = { 4, 16, 20, 24, 28, 32, 40 }; i < 7; i++)
    for (int k = 0; k < 4; k++) h[at[i] + k] = v[i] >> 8 * k;
  return write_file(path, h, 44, c->pcm, c->frames);
}

/* Changes the length by ratio (out frames = in frames * ratio), which also changes the pitch. */
static int resample(Clip *c, double ratio) {
  if (c->frames == 0 || ratio == 1) return 0;
  long out = (long) (c->frames * ratio) + 16;
  float *in = malloc(c->frames * 8), *o = malloc(out * 8);
  src_short_to_float_array(c->pcm, in, c->frames * 2);
  SRC_DATA d = { .data_in = in, .data_out = o, .input_frames = c->frames, .output_frames = out,
                 .end_of_input = 1, .src_ratio = ratio };
  int err = src_simple(&d, SRC_SINC_MEDIUM_QUALITY, 2);
  if (!err) {
    c->pcm = realloc(c->pcm, d.output_frames_gen * 4 + 4);
    src_float_to_short_array(o, c->pcm, d.output_frames_gen * 2);
    c->frames = d.output_frames_gen;
  }
  free(in);
  free(o);
  return err;
}

/* Stretches the length by timeRatio and shifts the pitch by pitch, each keeping the other. */
static void stretch(Clip *c, double timeRatio, double pitch) {
  const long block = 4096;
  long n = c->frames, got = 0, cap = (long) (n * timeRatio) + block;
  float *in[2] = { malloc(n * 4 + 4), malloc(n * 4 + 4) }, *out[2] = { malloc(cap * 4), malloc(cap * 4) };
  for (long i = 0; i < n; i++) { in[0][i] = c->pcm[2 * i] / 32768.0f; in[1][i] = c->pcm[2 * i + 1] / 32768.0f; }
  RubberBandState r = rubberband_new(RATE, 2, RubberBandOptionProcessOffline | RubberBandOptionThreadingNever, timeRatio, pitch);
  rubberband_set_expected_input_duration(r, n);
  rubberband_set_max_process_size(r, block);
  for (int pass = 0; pass < 2; pass++)
    for (long i = 0; i < n || (n == 0 && i == 0); i += block) {
      const float *p[2] = { in[0] + i, in[1] + i };
      long len = n - i < block ? n - i : block;
      if (pass == 0) { rubberband_study(r, p, len, i + block >= n); continue; }
      rubberband_process(r, p, len, i + block >= n);
      for (int a; (a = rubberband_available(r)) > 0; got += a) {
        if (got + a > cap) { cap = (got + a) * 2; out[0] = realloc(out[0], cap * 4); out[1] = realloc(out[1], cap * 4); }
        float *q[2] = { out[0] + got, out[1] + got };
        a = rubberband_retrieve(r, q, a);
      }
    }
  rubberband_delete(r);
  c->pcm = realloc(c->pcm, got * 4 + 4);
  c->frames = got;
  for (long i = 0; i < got; i++)
    for (int k = 0; k < 2; k++) {
      float f = out[k][i] * 32768.0f;
      c->pcm[2 * i + k] = f > 32767 ? 32767 : f < -32768 ? -32768 : (short) lrintf(f);
    }
  free(in[0]); free(in[1]); free(out[0]); free(out[1]);
}

/* A clip for Audio, DrumChannel and Sampler: raw, or a WAV (by its header) brought to RATE.
 * 0 = ok, 1 = cannot open, 2 = bad data. */
int load_clip(const char *path, Clip *c) {
  unsigned char *b;
  long n;
  if (read_file(path, &b, &n)) return 1;
  if (n >= 4 && !memcmp(b, "RIFF", 4)) {
    int rate = parse_wav(b, n, c);
    free(b);
    if (rate < 1) return 2;
    if (resample(c, (double) RATE / rate)) { free(c->pcm); return 2; }
    return 0;
  }
  c->pcm = (short *) b;
  c->frames = n / 4;
  return 0;
}

static long mp3_decode(const char *path, Clip *c) {
  const long *rates;
  size_t nr;
  int err, ch, enc;
  long rate = -1, cap = 1 << 16;
  size_t done;
  mpg123_init();
  mpg123_handle *m = mpg123_new(NULL, &err);
  if (!m) return -1;
  mpg123_rates(&rates, &nr);
  mpg123_format_none(m);
  for (size_t i = 0; i < nr; i++) mpg123_format(m, rates[i], MPG123_STEREO, MPG123_ENC_SIGNED_16);
  mpg123_param(m, MPG123_ADD_FLAGS, MPG123_FORCE_STEREO | MPG123_QUIET, 0);
  if (mpg123_open(m, path) == MPG123_OK && mpg123_getformat(m, &rate, &ch, &enc) == MPG123_OK) {
    c->pcm = malloc(cap * 4);
    c->frames = 0;
    do {
      if (c->frames + 4096 > cap) c->pcm = realloc(c->pcm, (cap *= 2) * 4);
      err = mpg123_read(m, (unsigned char *) (c->pcm + 2 * c->frames), 4096 * 4, &done);
      c->frames += done / 4;
    } while (err == MPG123_OK || err == MPG123_NEW_FORMAT);
    if (err != MPG123_DONE || c->frames == 0) { free(c->pcm); rate = -1; }
  } else rate = -1;
  mpg123_delete(m);
  return rate;
}

static int mp3_encode(const char *path, Clip *c, int kbps) {
  lame_t l = lame_init();
  lame_set_in_samplerate(l, RATE);
  lame_set_num_channels(l, 2);
  lame_set_brate(l, kbps);
  FILE *f = lame_init_params(l) < 0 ? NULL : fopen(path, "w+b");
  if (f) {
    int size = 8192 * 5 / 4 + 7200, len;
    unsigned char *buf = malloc(size);
    for (long i = 0; i < c->frames; i += 8192) {
      len = lame_encode_buffer_interleaved(l, c->pcm + 2 * i, c->frames - i < 8192 ? c->frames - i : 8192, buf, size);
      if (len > 0) fwrite(buf, 1, len, f);
    }
    len = lame_encode_flush(l, buf, size);
    if (len > 0) fwrite(buf, 1, len, f);
    free(buf);
    lame_mp3_tags_fid(l, f);   /* the Info tag: length and delays, for gapless decoding */
    fclose(f);
  }
  lame_close(l);
  return f == NULL;
}

/* SoundEngine file natives: raw in, raw out unless named otherwise. */
#define RAW_IN(js, c, fail) Clip c; { STR(js); int e_ = read_raw(js##_c, &c); UNSTR(js); if (e_) return fail; }
#define RAW_OUT(js, c) { STR(js); write_raw(js##_c, &c); UNSTR(js); free(c.pcm); }

JN(SoundEngine, jint, decodeWav)(JNIEnv *env, jclass cls, jstring src, jstring dst) {
  Clip c = { 0 };
  STR(src);
  int rate = read_wav(src_c, &c);
  UNSTR(src);
  if (rate > 0) RAW_OUT(dst, c);
  return rate;
}

JN(SoundEngine, jint, decodeMp3)(JNIEnv *env, jclass cls, jstring src, jstring dst) {
  Clip c = { 0 };
  STR(src);
  long rate = mp3_decode(src_c, &c);
  UNSTR(src);
  if (rate > 0) RAW_OUT(dst, c);
  return rate;
}

JN(SoundEngine, void, encodeWav)(JNIEnv *env, jclass cls, jstring src, jstring dst) {
  RAW_IN(src, c, );
  STR(dst);
  write_wav(dst_c, &c);
  UNSTR(dst);
  free(c.pcm);
}

JN(SoundEngine, void, encodeMp3)(JNIEnv *env, jclass cls, jstring src, jstring dst) {
  RAW_IN(src, c, );
  STR(dst);
  mp3_encode(dst_c, &c, 192);
  UNSTR(dst);
  free(c.pcm);
}

JN(SoundEngine, jint, resampleAudio)(JNIEnv *env, jclass cls, jstring src, jstring dst, jint rate) {
  RAW_IN(src, c, 1);
  if (rate < 1 || resample(&c, (double) RATE / rate)) { free(c.pcm); return 1; }
  RAW_OUT(dst, c);
  return 0;
}

JN(SoundEngine, void, reverseAudio)(JNIEnv *env, jclass cls, jstring src, jstring dst) {
  RAW_IN(src, c, );
  int *f = (int *) c.pcm;   /* one stereo frame */
  for (long i = 0, j = c.frames - 1; i < j; i++, j--) { int t = f[i]; f[i] = f[j]; f[j] = t; }
  RAW_OUT(dst, c);
}

JN(SoundEngine, void, gainAudio)(JNIEnv *env, jclass cls, jstring src, jstring dst, jfloat gain) {
  RAW_IN(src, c, );
  for (long i = 0; i < c.frames * 2; i++) {
    float v = c.pcm[i] * gain;
    c.pcm[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short) lrintf(v);
  }
  RAW_OUT(dst, c);
}

/* Align tempo (f,1,0) keeps pitch, change rate (1,f,0) plays f times faster, transpose (1,1,n)
 * keeps the length. */
JN(SoundEngine, void, processAudio)(JNIEnv *env, jclass cls, jstring src, jstring dst, jfloat tempo, jfloat rate, jint semis) {
  RAW_IN(src, c, );
  if (rate > 0 && rate != 1) resample(&c, 1 / rate);
  if ((tempo > 0 && tempo != 1) || semis) stretch(&c, tempo > 0 ? 1 / tempo : 1, pow(2, semis / 12.0));
  RAW_OUT(dst, c);
}

/* Audio clip natives; ticks go to frames through the current tempo. */
static long to_frame(const Clip *c, int tick) {
  long f = lround(tick * frames_per_tick());
  return f < 0 ? 0 : f > c->frames ? c->frames : f;
}

JN(Audio, jint, load)(JNIEnv *env, jclass cls, jlong h, jstring path) { return load_into(env, h, path); }

JN(Audio, jint, getEndTick)(JNIEnv *env, jclass cls, jlong h) { GET(o, h, 0); return (jint) lround(o->clip.frames / frames_per_tick()); }

/* Writes ticks [from, end) as raw. */
JN(Audio, jint, save)(JNIEnv *env, jclass cls, jlong h, jint from, jint end, jstring path) {
  GET(o, h, 1);
  long a = to_frame(&o->clip, from), b = to_frame(&o->clip, end);
  Clip part = { o->clip.pcm + 2 * a, b > a ? b - a : 0 };
  STR(path);
  int r = write_raw(path_c, &part);
  UNSTR(path);
  return r;
}

/* A linear fade over ticks [start, end); the caller passes true for a fade-out. */
JN(Audio, void, fade)(JNIEnv *env, jclass cls, jlong h, jboolean fadeOut, jint start, jint end) {
  GET(o, h, );
  long a = to_frame(&o->clip, start), b = to_frame(&o->clip, end);
  for (long i = a; i < b; i++) {
    float g = (float) (i - a) / (b - a);
    if (fadeOut) g = 1 - g;
    o->clip.pcm[2 * i] *= g;
    o->clip.pcm[2 * i + 1] *= g;
  }
}

/* Peak 0..1 of each window of tickPerWindow ticks from tick left; returns the count written. */
JN(Audio, jint, getGraphData)(JNIEnv *env, jclass cls, jlong h, jint left, jint count, jfloat tpw, jfloatArray wave) {
  GET(o, h, 0);
  int n = count < (*env)->GetArrayLength(env, wave) ? count : (*env)->GetArrayLength(env, wave), w;
  float *peaks = malloc(n * sizeof(float) + 1);
  for (w = 0; w < n; w++) {
    long a = to_frame(&o->clip, lround(left + w * tpw)), b = to_frame(&o->clip, lround(left + (w + 1) * tpw));
    if (a >= o->clip.frames) break;
    int peak = 0;
    for (long i = 2 * a; i < 2 * b; i++) peak = abs(o->clip.pcm[i]) > peak ? abs(o->clip.pcm[i]) : peak;
    peaks[w] = peak / 32768.0f;
  }
  (*env)->SetFloatArrayRegion(env, wave, 0, w, peaks);
  free(peaks);
  return w;
}

JN(Audio, void, play)(JNIEnv *env, jclass cls, jlong h) {}
JN(Audio, void, stop)(JNIEnv *env, jclass cls, jlong h) {}

static char *recordPath;

JN(Audio, void, startRecord)(JNIEnv *env, jclass cls, jlong h, jstring path) {
  STR(path);
  free(recordPath);
  recordPath = strdup(path_c);
  UNSTR(path);
}

/* The device is not rebuilt: a take is a tenth of a second of silence. */
JN(Audio, void, stopRecord)(JNIEnv *env, jclass cls) {
  Clip c = { calloc(RATE / 10, 4), RATE / 10 };
  if (recordPath) write_raw(recordPath, &c);
  free(c.pcm);
  free(recordPath);
  recordPath = NULL;
}

/* Onset strength (rise of energy per 512-frame hop), autocorrelated over 70..180 BPM; 0 when the
 * clip has no onsets. */
JN(Audio, jint, detectBPM)(JNIEnv *env, jclass cls, jlong h) {
  GET(o, h, 0);
  const int hop = 512, lo = (int) (60.0 * RATE / hop / 180), hi = (int) (60.0 * RATE / hop / 70) + 1;
  long n = o->clip.frames / hop, best = 1;
  if (n < 2 * hi) return 0;
  double *on = calloc(n, sizeof(double)), prev = 0, ac[hi - lo + 3];
  for (long i = 0; i < n; i++) {
    double e = 0;
    for (long k = 2 * i * hop; k < 2 * (i + 1) * hop; k++) e += abs(o->clip.pcm[k]);
    on[i] = e > prev ? e - prev : 0;
    prev = e;
  }
  for (int lag = lo - 1; lag <= hi + 1; lag++) {
    ac[lag - lo + 1] = 0;
    for (long i = 0; i + lag < n; i++) ac[lag - lo + 1] += on[i] * on[i + lag];
  }
  for (int k = 2; k <= hi - lo + 1; k++) if (ac[k] > ac[best]) best = k;
  free(on);
  if (ac[best] <= 0) return 0;
  double y0 = ac[best - 1], y1 = ac[best], y2 = ac[best + 1], d = y0 - 2 * y1 + y2;
  double lag = best + lo - 1 + (d < 0 ? 0.5 * (y0 - y2) / d : 0);
  return (jint) lround(60.0 * RATE / hop / lag);
}

/* Export: adds clip frames [pos, end) stepping by step, at output frame at, for at most len frames. */
static void mix_clip(float *mix, long n, const Clip *c, double pos, double end, long at, double step, long len, float gl, float gr) {
  if (end > c->frames - 1) end = c->frames - 1;
  for (long i = 0; i < len && pos < end; i++, pos += step) {
    long o = at + i, p = (long) pos;
    if (o >= n) break;
    if (o < 0) continue;
    float f = pos - p;
    mix[2 * o] += (c->pcm[2 * p] * (1 - f) + c->pcm[2 * p + 2] * f) * gl / 32768;
    mix[2 * o + 1] += (c->pcm[2 * p + 1] * (1 - f) + c->pcm[2 * p + 3] * f) * gr / 32768;
  }
}

static void pan_gains(float vol, float pan, float *gl, float *gr) {
  *gl *= 2 * vol * (pan > 0.5f ? 2 * (1 - pan) : 1);
  *gr *= 2 * vol * (pan < 0.5f ? 2 * pan : 1);
}

/* Audio sections play the clip from the start trim (fadeIn) at the section start, up to the end
 * trim and the section end. Drum notes play their channel's sample whole; sample-based Sampler
 * notes play the sample for the note's length, pitched by row (row 36 = key 60 = as recorded).
 * Notes repeat every `bars` bars of the section. SoundFont and instrument tracks are silent. */
static void render_track(Obj *t, float *mix, long n) {
  double fpt = frames_per_tick();
  for (int s = 0; s < t->kids.n; s++) {
    Obj *sec = obj(t->kids.v[s]);
    if (!sec) continue;
    long at = lround((sec->start - E.loopStart) * fpt);
    if (t->type == 2) {
      float gl = 1, gr = 1;
      pan_gains(t->vol, t->pan, &gl, &gr);
      mix_clip(mix, n, &t->clip, lround(sec->fadeIn * fpt), t->clip.frames - lround(sec->fadeOut * fpt), at, 1,
               lround((sec->end - sec->start) * fpt), gl, gr);
      continue;
    }
    long loop = (long) (sec->bars > 0 ? sec->bars : 1) * E.barTicks;
    for (long off = 0; sec->start + off < sec->end; off += loop)
      for (int i = 0; i < sec->kids.n; i++) {
        Obj *note = obj(sec->kids.v[i]), *ch = NULL;
        if (!note || sec->start + off + note->start >= sec->end) continue;
        float gl = note->value, gr = note->value;
        pan_gains(t->vol, t->pan, &gl, &gr);
        long start = lround((sec->start + off + note->start - E.loopStart) * fpt);
        if (t->type == 1 && note->row >= 0 && note->row < t->chans.n && (ch = obj(t->chans.v[note->row]))) {
          pan_gains(ch->vol, ch->pan, &gl, &gr);
          mix_clip(mix, n, &ch->clip, 0, ch->clip.frames, start, 1, n, gl, gr);
        } else if (t->type == 0 && t->clip.frames)
          mix_clip(mix, n, &t->clip, 0, t->clip.frames, start, pow(2, (note->row - 36) / 12.0), lround((note->end - note->start) * fpt), gl, gr);
      }
  }
}

/* Renders the loop range to a WAV or MP3 (192 or 320 kbps); with single, only that track (a sidechain
   source only keys the track's compressor, which is not modelled here, so it is not heard). */
JN(SoundEngine, jboolean, exportAudio)(JNIEnv *env, jclass cls, jstring path, jboolean mp3, jboolean hq, jboolean single, jlong track, jlong sidechain) {
  long n = lround((E.loopEnd - E.loopStart) * frames_per_tick());
  if (n <= 0) return 0;
  float *mix = calloc(n * 2, sizeof(float)), gl = 1, gr = 1;
  for (int i = 0; i < E.tracks.n; i++) {
    Obj *t = obj(E.tracks.v[i]);
    if (t && (single ? E.tracks.v[i] == track : !t->mute)) render_track(t, mix, n);
  }
  pan_gains(E.masterVol, E.masterPan, &gl, &gr);
  Clip c = { malloc(n * 4), n };
  for (long i = 0; i < 2 * n; i++) {
    float v = mix[i] * (i & 1 ? gr : gl) * 32768;
    c.pcm[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short) lrintf(v);
  }
  free(mix);
  STR(path);
  int err = mp3 ? mp3_encode(path_c, &c, hq ? 320 : 192) : write_wav(path_c, &c);
  UNSTR(path);
  free(c.pcm);
  return !err;
}
