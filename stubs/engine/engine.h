/* Stand-in for the app's native audio engine (libengine), a renderer and audio device driver that
 * is not rebuilt. It keeps plain per-handle state for what the Java engine classes set and read back,
 * does the file work on the files it is given, and renders offline; live output is a playhead clock
 * and meters (state.c).
 * Raw audio (every extension-less file) is headerless 16-bit stereo interleaved PCM at RATE. */
#include <jni.h>

#define RATE 44100
#define JN(cls, ret, name) JNIEXPORT ret JNICALL Java_com_solderia_coolbeat_engine_##cls##_##name
#define GET(o, h, dflt) Obj *o = obj(h); if (!o) return dflt
#define STR(js) const char *js##_c = (*env)->GetStringUTFChars(env, js, 0)
#define UNSTR(js) (*env)->ReleaseStringUTFChars(env, js, js##_c)

typedef struct { jlong *v; int n, cap; } List;
typedef struct { short *pcm; long frames; } Clip;

enum { K_TRACK = 1, K_SECTION, K_NOTE, K_LANE, K_CHANNEL };

/* One record for every kind of handle: a track, section, note (or automation node), lane or drum
 * channel uses the fields of its kind. */
typedef struct {
  int kind;
  List kids;                       /* track, lane: sections; section: notes */
  List chans;                      /* drum track: channels, index = note row */
  int type, mute, preset, bend;    /* track */
  float vol, pan, param[18], fx[36][4], bendValue;
  jboolean fxOn[8], enabled;
  jlong sidechain, lanes[32];
  Clip clip;                       /* audio clip, drum channel or Sampler sample */
  char (*names)[21]; int nnames;   /* SoundFont preset names */
  int start, end, fadeIn, fadeOut, bars, row;   /* section, note */
  float value;                     /* note velocity or node value */
  float keys[128];                 /* track: velocity 0..1 of each held key */
} Obj;

typedef struct {
  float masterVol, masterPan;
  int tempo, beatTicks, barTicks, playhead, loopStart, loopEnd;
  jboolean playing, loop, metronome, soloMode, onlySolo;
  jlong soloTrack, soloSection, master[3];
  List tracks;
} Engine;

extern Engine E;
Obj *obj(jlong h);
double frames_per_tick(void);
int load_clip(const char *path, Clip *c);
jint load_into(JNIEnv *env, jlong h, jstring path);
int read_file(const char *path, unsigned char **buf, long *len);
