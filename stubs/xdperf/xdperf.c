/*
 * Stand-in for the native profiling library xdperf that XDPerfBridge loads (the profiling back
 * end's client, which can't be had). It does the back end's part as plain text: Init accepts a
 * non-empty app key and project id and refuses otherwise; every call the Java code makes becomes
 * one line "<Name> <values>" in <outputPath>/xdperf.log, outputPath being the one PostInit gets
 * (lines from before PostInit are held in memory and written then); PostSecondStats writes the
 * latest value of each Post* stat when new ones came since its last call; GetMemInfo fills its
 * five slots from /proc/self/status. One mutex guards it all: two Java threads call it at once.
 * Only the natives the Java code calls are here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_pellavo_androidstatshelper_XDPerfBridge_##name
#define NSTATS 24

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *out;
static char *held;
static size_t heldLen;
static struct { const char *name; char vals[256]; } stats[NSTATS];
static int nstats, fresh;

/* Appends one line to the file, or holds it until PostInit opens one. Caller holds mu. */
static void put(const char *line) {
  size_t n = strlen(line);
  char *p;
  if (out) {
    fputs(line, out);
    fflush(out);
  } else if ((p = realloc(held, heldLen + n + 1)) != NULL) {
    held = p;
    memcpy(held + heldLen, line, n + 1);
    heldLen += n;
  }
}

/* Writes "<name> <values>"; a stat's values also become its latest ones for PostSecondStats. */
static void rec(int stat, const char *name, const char *fmt, ...) {
  char vals[2048], line[2200];
  va_list ap;
  int i = 0;
  va_start(ap, fmt);
  vsnprintf(vals, sizeof vals, fmt, ap);
  va_end(ap);
  snprintf(line, sizeof line, vals[0] ? "%s %s\n" : "%s%s\n", name, vals);
  pthread_mutex_lock(&mu);
  put(line);
  if (stat) {
    while (i < nstats && strcmp(stats[i].name, name) != 0) i++;
    if (i < NSTATS) {
      if (i == nstats) nstats++;
      stats[i].name = name;
      snprintf(stats[i].vals, sizeof stats[i].vals, "%.255s", vals);
      fresh = 1;
    }
  }
  pthread_mutex_unlock(&mu);
}

static const char *str(JNIEnv *e, jstring s, char *buf, size_t n) {
  const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
  snprintf(buf, n, "%s", c ? c : "");
  if (c) (*e)->ReleaseStringUTFChars(e, s, c);
  return buf;
}

static const char *floats(JNIEnv *e, jfloatArray a, char *buf, size_t n) {
  jsize len = a ? (*e)->GetArrayLength(e, a) : 0, i;
  jfloat *v = a ? (*e)->GetFloatArrayElements(e, a, NULL) : NULL;
  size_t k = snprintf(buf, n, "[");
  for (i = 0; v && i < len && k < n; i++) k += snprintf(buf + k, n - k, i ? ",%g" : "%g", v[i]);
  if (k < n) snprintf(buf + k, n - k, "]");
  if (v) (*e)->ReleaseFloatArrayElements(e, a, v, JNI_ABORT);
  return buf;
}

#define S(i, js) str(e, js, s[i], sizeof s[i])

FN(jboolean, Init)(JNIEnv *e, jclass c, jstring key, jstring project, jstring game, jstring model) {
  char s[4][256];
  int ok = S(0, key)[0] != 0;
  ok = S(1, project)[0] && ok;
  rec(0, "Init", "\"%s\" \"%s\" \"%s\" \"%s\" %s", s[0], s[1], S(2, game), S(3, model),
      ok ? "accepted" : "refused");
  return ok ? JNI_TRUE : JNI_FALSE;
}

FN(void, PostInit)(JNIEnv *e, jclass c, jstring guid, jstring outputPath, jstring gpu,
                  jstring api, jstring version, jstring deviceId) {
  char s[6][512], path[600];
  FILE *f;
  snprintf(path, sizeof path, "%s/xdperf.log", S(1, outputPath));
  pthread_mutex_lock(&mu);
  if (s[1][0] && (f = fopen(path, "a")) != NULL) {
    if (out) fclose(out);
    out = f;
    if (held) {
      put(held);
      free(held);
      held = NULL;
      heldLen = 0;
    }
  }
  pthread_mutex_unlock(&mu);
  rec(0, "PostInit", "\"%s\" \"%s\" \"%s\" \"%s\" \"%s\" \"%s\"", S(0, guid), s[1], S(2, gpu),
      S(3, api), S(4, version), S(5, deviceId));
}

FN(void, ReportDeviceInfo)(JNIEnv *e, jclass c, jstring brand, jstring model, jstring name,
                          jstring version, jstring api) {
  char s[5][256];
  rec(0, "ReportDeviceInfo", "\"%s\" \"%s\" \"%s\" \"%s\" \"%s\"", S(0, brand), S(1, model),
      S(2, name), S(3, version), S(4, api));
}

FN(void, ReportPackageInfo)(JNIEnv *e, jclass c, jstring name, jstring version) {
  char s[2][256];
  rec(0, "ReportPackageInfo", "\"%s\" \"%s\"", S(0, name), S(1, version));
}

FN(void, ReportDeviceMemory)(JNIEnv *e, jclass c, jfloat ram, jfloat storage, jfloat available) {
  rec(0, "ReportDeviceMemory", "%g %g %g", ram, storage, available);
}

FN(void, ReportUpTime)(JNIEnv *e, jclass c, jlong upTime) {
  rec(0, "ReportUpTime", "%lld", (long long) upTime);
}

FN(void, ReportCpuInfo)(JNIEnv *e, jclass c, jstring model, jfloatArray maxFreqs) {
  char s[1][256], f[1024];
  rec(0, "ReportCpuInfo", "\"%s\" %s", S(0, model), floats(e, maxFreqs, f, sizeof f));
}

#define STRING_CALL(N) \
  FN(void, N)(JNIEnv *e, jclass c, jstring v) { \
    char s[1][512]; \
    rec(0, #N, "\"%s\"", S(0, v)); \
  }
STRING_CALL(ReportGpuInfoFromOs)
STRING_CALL(ReportNetworkType)
STRING_CALL(ReportNetworkProvider)
STRING_CALL(ReportArea)
STRING_CALL(ReportRom)
STRING_CALL(ReportGuid)
STRING_CALL(ReportUuid)

/* A session starts with no latest stats. */
FN(void, Begin)(JNIEnv *e, jclass c, jstring device) {
  char s[1][512];
  pthread_mutex_lock(&mu);
  nstats = fresh = 0;
  pthread_mutex_unlock(&mu);
  rec(0, "Begin", "\"%s\"", S(0, device));
}

FN(void, End)(JNIEnv *e, jclass c) {
  rec(0, "End", "");
}

FN(void, PostSecondStats)(JNIEnv *e, jclass c) {
  char line[4096];
  size_t k;
  int i;
  pthread_mutex_lock(&mu);
  if (fresh) {
    k = snprintf(line, sizeof line, "PostSecondStats");
    for (i = 0; i < nstats && k < sizeof line; i++)
      k += snprintf(line + k, sizeof line - k, "%s%s=%s", i ? "; " : " ", stats[i].name + 4,
                    stats[i].vals);
    if (k > sizeof line - 2) k = sizeof line - 2;
    strcpy(line + k, "\n");
    put(line);
    fresh = 0;
  }
  pthread_mutex_unlock(&mu);
}

#define FLOAT_STAT(N) \
  FN(void, N)(JNIEnv *e, jclass c, jfloat v) { rec(1, #N, "%g", v); }
FLOAT_STAT(PostBattery)
FLOAT_STAT(PostFrame)
FLOAT_STAT(PostBatteryTemperature)
FLOAT_STAT(PostBatteryElectricity)
FLOAT_STAT(PostBatteryPower)
FLOAT_STAT(PostCPUTemperature)
FLOAT_STAT(PostCPUUsage)

FN(void, PostThermalStatus)(JNIEnv *e, jclass c, jint v) { rec(1, "PostThermalStatus", "%d", v); }

FN(void, PostBatteryStatus)(JNIEnv *e, jclass c, jint v) { rec(1, "PostBatteryStatus", "%d", v); }

FN(void, PostGCCollectCount)(JNIEnv *e, jclass c, jbyte v) { rec(1, "PostGCCollectCount", "%d", v); }

FN(void, PostCPUFrequencies)(JNIEnv *e, jclass c, jfloatArray v) {
  char f[1024];
  rec(1, "PostCPUFrequencies", "%s", floats(e, v, f, sizeof f));
}

FN(void, PostNetworkStats)(JNIEnv *e, jclass c, jlong up, jlong down) {
  rec(1, "PostNetworkStats", "%lld %lld", (long long) up, (long long) down);
}

FN(void, PostScreenShot)(JNIEnv *e, jclass c, jlong time, jstring path) {
  char s[1][1024];
  rec(0, "PostScreenShot", "%lld \"%s\"", (long long) time, S(0, path));
}

/*
 * Slots as MemoryHelper.MemoryStats names them, in kB from /proc/self/status: dalvik = RssAnon
 * (anonymous memory, where the heaps live), native = RssFile (mapped files and libraries),
 * graphics = RssShmem (shared memory, where graphics buffers go), other = VmSwap, summary = VmRSS.
 */
FN(void, GetMemInfo)(JNIEnv *e, jclass c, jlongArray slots) {
  static const char *keys[5] = {"RssAnon:", "RssFile:", "RssShmem:", "VmSwap:", "VmRSS:"};
  jlong v[5] = {0, 0, 0, 0, 0};
  char l[256];
  int i;
  FILE *f = fopen("/proc/self/status", "r");
  while (f && fgets(l, sizeof l, f))
    for (i = 0; i < 5; i++)
      if (strncmp(l, keys[i], strlen(keys[i])) == 0) v[i] = atoll(l + strlen(keys[i]));
  if (f) fclose(f);
  if (slots && (*e)->GetArrayLength(e, slots) >= 5) (*e)->SetLongArrayRegion(e, slots, 0, 5, v);
  rec(0, "GetMemInfo", "%lld %lld %lld %lld %lld", (long long) v[0], (long long) v[1],
      (long long) v[2], (long long) v[3], (long long) v[4]);
}
