/* Stand-in for the app's native audio engine (a renderer and device driver that is not rebuilt):
 * the handle registry and the plain state natives of SoundEngine, Track, Section, Note, Automation,
 * Drum, DrumChannel, Sampler and SoundFontPlayer, plus tap tempo and SoundFont preset reading.
 * Playback, notes and previews are a device here and keep no sound: the playhead runs on a clock
 * and the output meters read what would sound at it (see Live output). */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <math.h>
#include "engine.h"

Engine E = { 0.5f, 0.5f, 120, 480, 1920 };
static Obj **objs;
static jlong nobj, cap;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* Handles are registry indices + 1: unique, never reused, and a freed one reads as NULL. */
Obj *obj(jlong h) {
  pthread_mutex_lock(&mu);
  Obj *o = h > 0 && h <= nobj ? objs[h - 1] : NULL;
  pthread_mutex_unlock(&mu);
  return o;
}

static jlong obj_new(int kind) {
  Obj *o = calloc(1, sizeof(Obj));
  o->kind = kind;
  o->vol = o->pan = 0.5f;
  o->bars = 1;
  pthread_mutex_lock(&mu);
  if (nobj == cap) objs = realloc(objs, (cap = cap ? cap * 2 : 256) * sizeof(Obj *));
  objs[nobj++] = o;
  jlong h = nobj;
  pthread_mutex_unlock(&mu);
  return h;
}

static void list_insert(List *l, int i, jlong h) {
  if (l->n == l->cap) l->v = realloc(l->v, (l->cap = l->cap ? l->cap * 2 : 8) * sizeof(jlong));
  if (i < 0 || i > l->n) i = l->n;
  memmove(l->v + i + 1, l->v + i, (l->n - i) * sizeof(jlong));
  l->v[i] = h;
  l->n++;
}

static void list_remove(List *l, jlong h) {
  for (int i = 0; i < l->n; i++)
    if (l->v[i] == h) {
      memmove(l->v + i, l->v + i + 1, (--l->n - i) * sizeof(jlong));
      return;
    }
}

static jlong add_child(List *l, int kind, int start, int end) {
  jlong h = obj_new(kind);
  Obj *o = obj(h);
  o->start = start;
  o->end = end;
  list_insert(l, -1, h);
  return h;
}

static void obj_free(jlong h) {
  Obj *o = obj(h);
  if (!o) return;
  for (int i = 0; i < o->kids.n; i++) obj_free(o->kids.v[i]);
  for (int i = 0; i < o->chans.n; i++) obj_free(o->chans.v[i]);
  for (int i = 0; i < 32; i++) obj_free(o->lanes[i]);
  free(o->kids.v); free(o->chans.v); free(o->clip.pcm); free(o->names);
  pthread_mutex_lock(&mu);
  objs[h - 1] = NULL;
  pthread_mutex_unlock(&mu);
  free(o);
}

static void free_kids(Obj *o) {
  for (int i = 0; i < o->kids.n; i++) obj_free(o->kids.v[i]);
  o->kids.n = 0;
}

double frames_per_tick(void) { return RATE * 60.0 / ((E.tempo > 0 ? E.tempo : 120) * 480.0); }

/* SoundEngine */
JN(SoundEngine, void, createEngine)(JNIEnv *env, jclass c) {}

/* Frees every track; the master lanes keep their handles and lose their sections. */
JN(SoundEngine, void, releaseEngine)(JNIEnv *env, jclass c) {
  E.playing = 0;
  while (E.tracks.n) { obj_free(E.tracks.v[0]); list_remove(&E.tracks, E.tracks.v[0]); }
  for (int i = 0; i < 3; i++) if (obj(E.master[i])) free_kids(obj(E.master[i]));
}

JN(SoundEngine, void, loadMetronome)(JNIEnv *env, jclass c, jobject assets) {}
JN(SoundEngine, void, setMetronomeState)(JNIEnv *env, jclass c, jboolean on) { E.metronome = on; }

JN(SoundEngine, jlong, createTrack)(JNIEnv *env, jclass c, jint type) {
  jlong h = obj_new(K_TRACK);
  Obj *t = obj(h);
  t->type = type;
  t->fx[12][0] = 0.5f;                       /* balance, centred */
  for (int b = 0; b < 4; b++) t->fx[14][b] = 0.5f;   /* EQ gain per band, centred */
  t->param[0] = t->param[1] = t->param[2] = t->param[6] = 0.5f;   /* octave, semitone, fine, pan */
  t->param[3] = 2 / 48.0f;                   /* bend range 2 of 48 semitones */
  t->bend = 2;
  list_insert(&E.tracks, -1, h);
  return h;
}

JN(SoundEngine, void, deleteTrack)(JNIEnv *env, jclass c, jlong h) { list_remove(&E.tracks, h); obj_free(h); }
JN(SoundEngine, jfloat, getMasterVolume)(JNIEnv *env, jclass c) { return E.masterVol; }
JN(SoundEngine, void, setMasterVolume)(JNIEnv *env, jclass c, jfloat v) { E.masterVol = v; }
JN(SoundEngine, jfloat, getMasterPan)(JNIEnv *env, jclass c) { return E.masterPan; }
JN(SoundEngine, void, setMasterPan)(JNIEnv *env, jclass c, jfloat v) { E.masterPan = v; }

/* Live output. While playing, the playhead runs at the tempo from where it was set, wrapping in
 * the loop range when loop is on. In solo mode it counts from the solo section's start, and with
 * only-solo on just the solo track sounds. A meter reads the loudest sound at the playhead times
 * the volume (0.5 is unity): held keys, notes and audio sections under it, and for the master also
 * the metronome's click on the first sixteenth of each beat. */
static double clockStart;

static double now_s(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int playhead_now(void) {
  if (!E.playing) return E.playhead;
  int t = E.playhead + (int) ((now_s() - clockStart) * E.tempo * 8);   /* 480 ticks a beat */
  if (E.loop && E.loopEnd > E.loopStart && t >= E.loopEnd)
    t = E.loopStart + (t - E.loopStart) % (E.loopEnd - E.loopStart);
  return t;
}

/* Keeps the playhead where the clock has taken it and restarts the clock there. */
static void rebase(void) {
  E.playhead = playhead_now();
  clockStart = now_s();
}

static float track_level(jlong h, int tick) {
  Obj *t = obj(h);
  float lvl = 0;
  if (!t || t->mute) return 0;
  for (int k = 0; k < 128; k++) if (t->keys[k] > lvl) lvl = t->keys[k];
  if (E.playing && !(E.soloMode && E.onlySolo && h != E.soloTrack))
    for (int s = 0; s < t->kids.n; s++) {
      Obj *sec = obj(t->kids.v[s]);
      if (!sec || tick < sec->start || tick >= sec->end) continue;
      if (t->type == 2 && t->clip.frames) lvl = lvl > 1 ? lvl : 1;
      long loop = (long) (sec->bars > 0 ? sec->bars : 1) * E.barTicks, at = (tick - sec->start) % loop;
      for (int i = 0; i < sec->kids.n; i++) {
        Obj *n = obj(sec->kids.v[i]);
        if (n && at >= n->start && at < n->end && n->value > lvl) lvl = n->value;
      }
    }
  return lvl * 2 * t->vol;
}

static int sounding_tick(void) {
  Obj *s = E.soloMode ? obj(E.soloSection) : NULL;
  return playhead_now() + (s ? s->start : 0);
}

JN(SoundEngine, jfloat, getMasterOutputLevel)(JNIEnv *env, jclass c, jint ch) {
  int tick = sounding_tick();
  float lvl = E.playing && E.metronome && E.beatTicks > 0 && tick % E.beatTicks < E.beatTicks / 4 ? 1 : 0;
  for (int i = 0; i < E.tracks.n; i++) { float l = track_level(E.tracks.v[i], tick); if (l > lvl) lvl = l; }
  return lvl * 2 * E.masterVol;
}

JN(Track, jfloat, getOutputLevel)(JNIEnv *env, jclass c, jlong h, jint ch) { return track_level(h, sounding_tick()); }

JN(SoundEngine, jint, getPlayhead)(JNIEnv *env, jclass c) { return playhead_now(); }
JN(SoundEngine, void, setPlayhead)(JNIEnv *env, jclass c, jint t) { E.playhead = t; clockStart = now_s(); }
JN(SoundEngine, void, setPlayState)(JNIEnv *env, jclass c, jboolean on) { rebase(); E.playing = on; }

JN(SoundEngine, void, setEngineTicks)(JNIEnv *env, jclass c, jint tempo, jint beat, jint bar) {
  rebase();
  E.tempo = tempo; E.beatTicks = beat; E.barTicks = bar;
}

JN(SoundEngine, void, setLoop)(JNIEnv *env, jclass c, jboolean on) { rebase(); E.loop = on; }
JN(SoundEngine, void, updateLoopRange)(JNIEnv *env, jclass c, jint s, jint e) { rebase(); E.loopStart = s; E.loopEnd = e; }

JN(SoundEngine, jlong, getMasterAutoHandle)(JNIEnv *env, jclass c, jint i) {
  if (i < 0 || i > 2) return 0;
  if (!E.master[i]) E.master[i] = obj_new(K_LANE);
  return E.master[i];
}

JN(SoundEngine, void, setSoloMode)(JNIEnv *env, jclass c, jboolean on, jlong track, jlong section) {
  E.soloMode = on; E.soloTrack = track; E.soloSection = section;
}

JN(SoundEngine, void, setOnlyPlaySoloTrack)(JNIEnv *env, jclass c, jboolean on) { E.onlySolo = on; }

/* Tempo from the mean of the last intervals between calls; a gap over 2 s starts again. */
JN(SoundEngine, jint, tapTempo)(JNIEnv *env, jclass c) {
  static double last, iv[4];
  static int n;
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  double now = ts.tv_sec + ts.tv_nsec / 1e9, sum = 0;
  if (last > 0 && now - last < 2) {
    memmove(iv + 1, iv, 3 * sizeof(double));
    iv[0] = now - last;
    if (n < 4) n++;
  } else n = 0;
  last = now;
  for (int i = 0; i < n; i++) sum += iv[i];
  return n ? (jint) lround(60 * n / sum) : 0;
}

/* Track */
JN(Track, jlong, addSection)(JNIEnv *env, jclass c, jlong h, jint s, jint e) { GET(t, h, 0); return add_child(&t->kids, K_SECTION, s, e); }
JN(Track, void, deleteSection)(JNIEnv *env, jclass c, jlong h, jlong s) { GET(t, h, ); list_remove(&t->kids, s); obj_free(s); }
JN(Track, void, setPan)(JNIEnv *env, jclass c, jlong h, jfloat v) { GET(t, h, ); t->pan = v; }
JN(Track, jfloat, getPan)(JNIEnv *env, jclass c, jlong h) { GET(t, h, 0); return t->pan; }
JN(Track, void, setVolume)(JNIEnv *env, jclass c, jlong h, jfloat v) { GET(t, h, ); t->vol = v; }
JN(Track, jfloat, getVolume)(JNIEnv *env, jclass c, jlong h) { GET(t, h, 0); return t->vol; }

JN(Track, jlong, getAutoHandle)(JNIEnv *env, jclass c, jlong h, jint i) {
  GET(t, h, 0);
  if (i < 0 || i >= 32) return 0;
  if (!t->lanes[i]) t->lanes[i] = obj_new(K_LANE);
  return t->lanes[i];
}

JN(Track, void, setMute)(JNIEnv *env, jclass c, jlong h, jboolean m) { GET(t, h, ); t->mute = m; }
JN(Track, void, setFXState)(JNIEnv *env, jclass c, jlong h, jint fx, jboolean on) { GET(t, h, ); if (fx >= 0 && fx < 8) t->fxOn[fx] = on; }
JN(Track, jboolean, getFXState)(JNIEnv *env, jclass c, jlong h, jint fx) { GET(t, h, 0); return fx >= 0 && fx < 8 && t->fxOn[fx]; }

/* Only the EQ band parameters 13..16 keep a value per band (FXPanel passes the band for all). */
static float *fx_param(Obj *t, int fx, int p) {
  if (fx < 0 || fx >= 36) return NULL;
  return &t->fx[fx][fx >= 13 && fx <= 16 && p >= 0 && p < 4 ? p : 0];
}

JN(Track, void, setFXParam)(JNIEnv *env, jclass c, jlong h, jint fx, jfloat v, jint p) { GET(t, h, ); float *f = fx_param(t, fx, p); if (f) *f = v; }
JN(Track, jfloat, getFXParam)(JNIEnv *env, jclass c, jlong h, jint fx, jint p) { GET(t, h, 0); float *f = fx_param(t, fx, p); return f ? *f : 0; }
JN(Track, void, setSidechainTrack)(JNIEnv *env, jclass c, jlong h, jlong src) { GET(t, h, ); t->sidechain = src; }

/* Section, Note, Automation */
JN(Section, void, modify)(JNIEnv *env, jclass c, jlong h, jint s, jint e, jint fi, jint fo) {
  GET(o, h, ); o->start = s; o->end = e; o->fadeIn = fi; o->fadeOut = fo;
}

JN(Section, jlong, addNote)(JNIEnv *env, jclass c, jlong h, jint s, jint e, jint row, jfloat v) {
  GET(o, h, 0);
  jlong n = add_child(&o->kids, K_NOTE, s, e);
  obj(n)->row = row;
  obj(n)->value = v;
  return n;
}

JN(Section, void, deleteNote)(JNIEnv *env, jclass c, jlong h, jlong n) { GET(o, h, ); list_remove(&o->kids, n); obj_free(n); }
JN(Section, void, updateLoopFlag)(JNIEnv *env, jclass c, jlong h, jint bars) { GET(o, h, ); o->bars = bars; }

JN(Section, jlong, insertNode)(JNIEnv *env, jclass c, jlong h, jint i, jint s, jfloat v) {
  GET(o, h, 0);
  jlong n = obj_new(K_NOTE);
  obj(n)->start = obj(n)->end = s;
  obj(n)->value = v;
  list_insert(&o->kids, i, n);
  return n;
}

JN(Note, void, modify)(JNIEnv *env, jclass c, jlong h, jint s, jint e, jint row, jfloat v) {
  GET(o, h, ); o->start = s; o->end = e; o->row = row; o->value = v;
}

JN(Automation, jlong, addSection)(JNIEnv *env, jclass c, jlong h, jint s, jint e) { GET(l, h, 0); return add_child(&l->kids, K_SECTION, s, e); }
JN(Automation, void, deleteSection)(JNIEnv *env, jclass c, jlong h, jlong s) { GET(l, h, ); list_remove(&l->kids, s); obj_free(s); }
JN(Automation, void, setState)(JNIEnv *env, jclass c, jlong h, jboolean on) { GET(l, h, ); l->enabled = on; }

/* Drum, DrumChannel */
JN(Drum, jlong, addDrumChannel)(JNIEnv *env, jclass c, jlong h) { GET(t, h, 0); return add_child(&t->chans, K_CHANNEL, 0, 0); }
JN(Drum, void, deleteDrumChannel)(JNIEnv *env, jclass c, jlong h, jlong ch) { GET(t, h, ); list_remove(&t->chans, ch); obj_free(ch); }

/* Loads a clip into o, keeping the old one when the load fails; 0 = ok. */
jint load_into(JNIEnv *env, jlong h, jstring path) {
  GET(o, h, 1);
  Clip c = { 0 };
  STR(path);
  int r = load_clip(path_c, &c);
  UNSTR(path);
  if (!r) { free(o->clip.pcm); o->clip = c; }
  return r;
}

JN(DrumChannel, jint, load)(JNIEnv *env, jclass c, jlong h, jstring path) { return load_into(env, h, path); }
JN(DrumChannel, void, play)(JNIEnv *env, jclass c, jlong h) {}
JN(DrumChannel, void, stop)(JNIEnv *env, jclass c, jlong h) {}
JN(DrumChannel, void, setVolume)(JNIEnv *env, jclass c, jlong h, jfloat v) { GET(o, h, ); o->vol = v; }
JN(DrumChannel, jfloat, getVolume)(JNIEnv *env, jclass c, jlong h) { GET(o, h, 0); return o->vol; }
JN(DrumChannel, void, setPan)(JNIEnv *env, jclass c, jlong h, jfloat v) { GET(o, h, ); o->pan = v; }
JN(DrumChannel, jfloat, getPan)(JNIEnv *env, jclass c, jlong h) { GET(o, h, 0); return o->pan; }

/* Sampler: a pack instrument is only checked to be readable (instrument synthesis renders silent);
 * a sample is loaded and drops any previous one. */
JN(Sampler, jint, loadInstrument)(JNIEnv *env, jclass c, jlong h, jstring path) {
  GET(o, h, 1);
  unsigned char *b;
  long n;
  STR(path);
  int r = read_file(path_c, &b, &n);
  UNSTR(path);
  if (r) return 1;
  free(b);
  free(o->clip.pcm);
  o->clip.pcm = NULL;
  o->clip.frames = 0;
  return 0;
}

JN(Sampler, jint, loadSample)(JNIEnv *env, jclass c, jlong h, jstring path) { return load_into(env, h, path); }
JN(Sampler, jfloat, getParam)(JNIEnv *env, jclass c, jlong h, jint p) { GET(o, h, 0); return p >= 0 && p < 18 ? o->param[p] : 0; }
JN(Sampler, void, setParam)(JNIEnv *env, jclass c, jlong h, jint p, jfloat v) { GET(o, h, ); if (p >= 0 && p < 18) o->param[p] = v; }
/* Held keys, for the meters (Sampler and SoundFontPlayer alike). */
static void hold(jlong h, jint pitch, float v) { GET(t, h, ); if (pitch >= 0 && pitch < 128) t->keys[pitch] = v; }
static void release_all(jlong h) { GET(t, h, ); memset(t->keys, 0, sizeof t->keys); }

JN(Sampler, void, startNote)(JNIEnv *env, jclass c, jlong h, jint pitch, jint vel) { hold(h, pitch, vel / 127.0f); }
JN(Sampler, void, stopNote)(JNIEnv *env, jclass c, jlong h, jint pitch) { hold(h, pitch, 0); }
JN(Sampler, void, stopAllNote)(JNIEnv *env, jclass c, jlong h) { release_all(h); }

/* SoundFontPlayer: the preset names come from the phdr records (38 bytes, name first, the last one
 * "EOP" closing the list) in the LIST pdta chunk of a RIFF sfbk file. */
static unsigned le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24; }

JN(SoundFontPlayer, jint, load)(JNIEnv *env, jclass c, jlong h, jstring path) {
  GET(o, h, 1);
  unsigned char *b;
  long n, p, q;
  STR(path);
  int r = read_file(path_c, &b, &n);
  UNSTR(path);
  if (r) return 1;
  r = 2;
  if (n >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "sfbk", 4))
    for (p = 12; r && p + 8 <= n; p += 8 + ((le32(b + p + 4) + 1) & ~1u)) {
      long end = p + 8 + (long) le32(b + p + 4);
      if (memcmp(b + p, "LIST", 4) || end > n || end < p + 12 || memcmp(b + p + 8, "pdta", 4)) continue;
      for (q = p + 12; q + 8 <= end; q += 8 + ((le32(b + q + 4) + 1) & ~1u)) {
        long sz = le32(b + q + 4);
        if (memcmp(b + q, "phdr", 4) || q + 8 + sz > end || sz < 38) continue;
        free(o->names);
        o->nnames = sz / 38 - 1;
        o->names = calloc(o->nnames + 1, 21);
        for (int i = 0; i < o->nnames; i++)
          for (int k = 0; k < 20 && b[q + 8 + i * 38 + k]; k++) {
            unsigned char ch = b[q + 8 + i * 38 + k];
            o->names[i][k] = ch >= 32 && ch < 127 ? ch : '?';
          }
        o->preset = 0;
        r = 0;
        break;
      }
    }
  free(b);
  return r;
}

JN(SoundFontPlayer, jobject, listPreset)(JNIEnv *env, jclass c, jlong h) {
  jclass al = (*env)->FindClass(env, "java/util/ArrayList");
  jobject list = (*env)->NewObject(env, al, (*env)->GetMethodID(env, al, "<init>", "()V"));
  jmethodID add = (*env)->GetMethodID(env, al, "add", "(Ljava/lang/Object;)Z");
  Obj *o = obj(h);
  for (int i = 0; o && i < o->nnames; i++) {
    jstring s = (*env)->NewStringUTF(env, o->names[i]);
    (*env)->CallBooleanMethod(env, list, add, s);
    (*env)->DeleteLocalRef(env, s);
  }
  return list;
}

JN(SoundFontPlayer, void, loadPreset)(JNIEnv *env, jclass c, jlong h, jint i) { GET(o, h, ); o->preset = i; }
JN(SoundFontPlayer, jint, getPitchBendRange)(JNIEnv *env, jclass c, jlong h) { GET(o, h, 0); return o->bend; }
JN(SoundFontPlayer, void, setPitchBendRange)(JNIEnv *env, jclass c, jlong h, jint r) { GET(o, h, ); o->bend = r; }
JN(SoundFontPlayer, void, setPitchBend)(JNIEnv *env, jclass c, jlong h, jfloat v) { GET(o, h, ); o->bendValue = v; }
JN(SoundFontPlayer, void, startNote)(JNIEnv *env, jclass c, jlong h, jint pitch, jint vel) { hold(h, pitch, vel / 127.0f); }
JN(SoundFontPlayer, void, stopNote)(JNIEnv *env, jclass c, jlong h, jint pitch) { hold(h, pitch, 0); }
JN(SoundFontPlayer, void, stopAllNote)(JNIEnv *env, jclass c, jlong h) { release_all(h); }
