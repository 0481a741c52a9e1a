/*
 * Stand-in for libttseasyengine, the maker's native voice engine, which can't be had here.
 * It holds just the native methods that Speaker2 and Recorder call, and computes each result from
 * its input. A singing synthesizer is not rebuilt: tones stand in for the voice.
 *
 * Speaker2: once selfSetDataPath has named a folder that holds the voice data (data1), selfSpeak
 * turns the text into 16-bit mono PCM that selfGet hands out. Song text from Song.getContent
 * ("#P<pitch>L<length>W<word>" items) becomes one tone per item (MIDI pitch, 0 is a rest; 120
 * ticks to a beat of half a second at rate 100); any other text one short tone per character.
 * Each Speaker2 object has its own engine state.
 * Recorder: rcgPitch turns a 16 kHz WAV into notes (.tmp.xys beside it); regular trims silence.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SLOTS 64
#define CAP 65536
#define CHUNK 1024

typedef struct {
    jweak owner;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    char buf[CAP + CHUNK * 2];
    size_t len, rd;
    int stop, rate, sample;
    double phase;
    char path[1024];
} Engine;

static Engine *slots[SLOTS];
static pthread_mutex_t slots_lock = PTHREAD_MUTEX_INITIALIZER;

static Engine *find(JNIEnv *env, jobject thiz)
{
    Engine *e = NULL;
    pthread_mutex_lock(&slots_lock);
    for (int i = 0; i < SLOTS && !e; i++)
        if (slots[i] && (*env)->IsSameObject(env, slots[i]->owner, thiz)) e = slots[i];
    pthread_mutex_unlock(&slots_lock);
    return e;
}

/* Frees slot i if it belongs to owner; called with slots_lock held. */
static void drop(JNIEnv *env, int i, jobject owner)
{
    if (slots[i] && (*env)->IsSameObject(env, slots[i]->owner, owner)) {
        (*env)->DeleteWeakGlobalRef(env, slots[i]->owner);
        free(slots[i]);
        slots[i] = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Speaker2_selfInit(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&slots_lock);
    for (int i = 0; i < SLOTS; i++) {
        /* A slot whose owner was collected without selfShutdown is taken again. */
        drop(env, i, NULL);
        if (!slots[i]) {
            Engine *e = calloc(1, sizeof(Engine));
            e->owner = (*env)->NewWeakGlobalRef(env, thiz);
            pthread_mutex_init(&e->lock, NULL);
            pthread_cond_init(&e->cond, NULL);
            e->rate = 100;
            e->sample = 16000;
            slots[i] = e;
            break;
        }
    }
    pthread_mutex_unlock(&slots_lock);
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Speaker2_selfShutdown(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&slots_lock);
    for (int i = 0; i < SLOTS; i++) drop(env, i, thiz);
    pthread_mutex_unlock(&slots_lock);
}

/* The voice data that selfSpeak needs: data1 in the remembered folder. */
static int has_data(const char *dir)
{
    char file[sizeof(((Engine *) 0)->path) + 8];
    snprintf(file, sizeof(file), "%s/data1", dir);
    return dir[0] && access(file, R_OK) == 0;
}

JNIEXPORT jint JNICALL Java_com_belvavo_voice_Speaker2_selfSetDataPath(JNIEnv *env, jobject thiz, jstring path)
{
    Engine *e = find(env, thiz);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (e) snprintf(e->path, sizeof(e->path), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return e && has_data(e->path) ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Speaker2_selfSetRate(JNIEnv *env, jobject thiz, jint rate)
{
    Engine *e = find(env, thiz);
    if (e) e->rate = rate > 0 ? rate : 100;
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Speaker2_selfSetSpeaker(JNIEnv *env, jobject thiz, jstring name)
{
    Engine *e = find(env, thiz);
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    if (e) e->sample = strcmp(n, "male") == 0 ? 22050 : 16000;
    (*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Speaker2_selfStop(JNIEnv *env, jobject thiz)
{
    Engine *e = find(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->lock);
    e->stop = 1;
    e->len = e->rd = 0;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT jint JNICALL Java_com_belvavo_voice_Speaker2_selfGet(JNIEnv *env, jobject thiz, jbyteArray out)
{
    Engine *e = find(env, thiz);
    if (!e) return 0;
    pthread_mutex_lock(&e->lock);
    size_t n = e->len - e->rd, room = (*env)->GetArrayLength(env, out);
    if (n > room) n = room;
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) (e->buf + e->rd));
    e->rd += n;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return n;
}

/* Appends a tone (pitch 0: silence) of the given seconds at rate 100, waiting while the reader is
 * behind. */
static int tone(Engine *e, int pitch, double seconds)
{
    long total = llround(seconds * e->sample * 100 / e->rate);
    double step = pitch > 0 ? 2 * M_PI * 440.0 * pow(2, (pitch - 69) / 12.0) / e->sample : 0;
    short s[CHUNK];
    while (total > 0) {
        int n = total < CHUNK ? total : CHUNK;
        for (int i = 0; i < n; i++) {
            s[i] = pitch > 0 ? (short) (8000 * sin(e->phase)) : 0;
            e->phase = fmod(e->phase + step, 2 * M_PI);
        }
        pthread_mutex_lock(&e->lock);
        while (!e->stop && e->len - e->rd + n * 2 > CAP) pthread_cond_wait(&e->cond, &e->lock);
        if (e->stop) {
            pthread_mutex_unlock(&e->lock);
            return -1;
        }
        memmove(e->buf, e->buf + e->rd, e->len - e->rd);
        e->len -= e->rd;
        e->rd = 0;
        memcpy(e->buf + e->len, s, n * 2);
        e->len += n * 2;
        pthread_mutex_unlock(&e->lock);
        total -= n;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Speaker2_selfSpeak(JNIEnv *env, jobject thiz, jstring text)
{
    Engine *e = find(env, thiz);
    if (!e) return;
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    pthread_mutex_lock(&e->lock);
    e->stop = 0;
    e->len = e->rd = 0;
    e->phase = 0;
    pthread_mutex_unlock(&e->lock);
    if (!has_data(e->path)) {
        /* Without its voice data the engine says nothing. */
    } else if (t[0] == '#') {
        for (const char *p = t; p && *p; p = strchr(p + 1, '#')) {
            int pitch, ticks;
            if (sscanf(p, "#P%dL%d", &pitch, &ticks) == 2 && tone(e, pitch, ticks / 240.0) < 0) break;
        }
    } else {
        for (const unsigned char *p = (const unsigned char *) t; *p; p++) {
            /* One tone per character: continuation bytes of UTF-8 only shift its pitch. */
            int pitch = 57 + *p % 12;
            while ((p[1] & 0xC0) == 0x80) pitch += *++p % 3;
            if (tone(e, pitch, 0.15) < 0) break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, text, t);
    /* Done once the reader has taken everything, or when stopped. */
    pthread_mutex_lock(&e->lock);
    while (!e->stop && e->len > e->rd) pthread_cond_wait(&e->cond, &e->lock);
    pthread_mutex_unlock(&e->lock);
}

/* Reads a WAV that Recorder or Speaker2 wrote: a 44-byte header, then 16-bit mono samples. */
static short *read_wav(const char *path, unsigned char *hdr, long *count)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f) - 44;
    fseek(f, 0, SEEK_SET);
    if (size < 0 || fread(hdr, 1, 44, f) != 44) {
        fclose(f);
        return NULL;
    }
    short *s = malloc(size + 2);
    *count = fread(s, 2, size / 2, f);
    fclose(f);
    return s;
}

/* Recorder.isSilence: quiet when the mean absolute amplitude is at most 100. */
static int silent(const short *s, long n)
{
    double sum = 0;
    for (long i = 0; i < n; i++) sum += abs(s[i]);
    return n == 0 || sum / n <= 100;
}

static void put32(unsigned char *p, unsigned v)
{
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

#define FRAME 512

/* MIDI pitch of one frame by autocorrelation over 60 Hz to 1000 Hz, 0 for a quiet frame. */
static int frame_pitch(const short *s, int rate)
{
    if (silent(s, FRAME)) return 0;
    int lo = rate / 1000, hi = rate / 60, best = lo;
    double r[FRAME];
    for (int lag = lo - 1; lag <= hi + 1 && lag < FRAME; lag++) {
        r[lag] = 0;
        for (int i = 0; i + lag < FRAME; i++) r[lag] += (double) s[i] * s[i + lag];
        if (lag >= lo && lag <= hi && r[lag] > r[best]) best = lag;
    }
    double d = r[best - 1] - 2 * r[best] + r[best + 1];
    double period = best + (d != 0 ? 0.5 * (r[best - 1] - r[best + 1]) / d : 0);
    return (int) lround(69 + 12 * log2(rate / period / 440.0));
}

/* Song.getToneFlag: a length in milliseconds to ticks. */
static int tone_flag(double ms)
{
    return ms < 246.25 ? 30 : ms < 492.5 ? 60 : ms < 986.25 ? 120 : ms < 1479.375 ? 180 : ms < 1972.5 ? 240 : 480;
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Recorder_rcgPitch(JNIEnv *env, jobject thiz, jstring wavfile)
{
    const char *w = (*env)->GetStringUTFChars(env, wavfile, NULL);
    const char *slash = strrchr(w, '/');
    char out[4096];
    snprintf(out, sizeof(out), "%.*s.tmp.xys", slash ? (int) (slash + 1 - w) : 0, w);
    unsigned char hdr[44];
    long n = 0;
    short *s = read_wav(w, hdr, &n);
    (*env)->ReleaseStringUTFChars(env, wavfile, w);
    if (!s) return;
    int rate = hdr[24] | hdr[25] << 8 | hdr[26] << 16 | hdr[27] << 24;
    long frames = n / FRAME;
    int *pitch = malloc(sizeof(int) * (frames + 1)), *run = malloc(sizeof(int) * (frames + 1)), runs = 0;
    for (long f = 0; f < frames; f++) {
        int p = frame_pitch(s + f * FRAME, rate);
        if (runs > 0 && pitch[runs - 1] == p) run[runs - 1]++;
        else { pitch[runs] = p; run[runs++] = 1; }
    }
    /* A run under three frames (a glide between notes) goes to the run before it. */
    int m = 0;
    for (int i = 0; i < runs; i++) {
        if (m > 0 && (run[i] < 3 || pitch[i] == pitch[m - 1])) run[m - 1] += run[i];
        else { pitch[m] = pitch[i]; run[m++] = run[i]; }
    }
    runs = m;
    FILE *f = fopen(out, "w");
    if (f) {
        fputs("@@@@4/4@", f);
        int first = 0, last = runs - 1;
        while (first <= last && pitch[first] == 0) first++;
        while (last >= first && pitch[last] == 0) last--;
        for (int i = first; i <= last; i++)
            fprintf(f, "#P%dL%dW", pitch[i], tone_flag(run[i] * FRAME * 1000.0 / rate));
        fclose(f);
    }
    free(pitch);
    free(run);
    free(s);
}

JNIEXPORT void JNICALL Java_com_belvavo_voice_Recorder_regular(JNIEnv *env, jobject thiz, jstring path, jboolean normal)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    unsigned char hdr[44];
    long n = 0;
    short *s = read_wav(p, hdr, &n);
    if (s) {
        int frame = (hdr[24] | hdr[25] << 8) / 50;
        long start = 0, end = n;
        while (start < n && silent(s + start, n - start < frame ? n - start : frame)) start += frame;
        if (start > n) start = n;
        while (end > start) {
            long k = end - start < frame ? end - start : frame;
            if (!silent(s + end - k, k)) break;
            end -= k;
        }
        int peak = 0;
        for (long i = start; i < end; i++) if (abs(s[i]) > peak) peak = abs(s[i]);
        if (normal && peak > 0)
            for (long i = start; i < end; i++) s[i] = (short) (s[i] * 32767L / peak);
        put32(hdr + 4, 36 + (end - start) * 2);
        put32(hdr + 40, (end - start) * 2);
        FILE *f = fopen(p, "wb");
        if (f) {
            fwrite(hdr, 1, 44, f);
            fwrite(s + start, 2, end - start, f);
            fclose(f);
        }
        free(s);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
}
