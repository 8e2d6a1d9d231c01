/*
 * Stand-in for libSmdMuxing's nl.zendefen.multimedia.metadata.GPMFMetadataEncoder natives: a
 * writer context holding one device and its GPS stream, turned into a GoPro GPMF payload on
 * request. GPMF is KLV: a FourCC key, a type char, a structure size byte and a 16-bit big-endian
 * repeat count, then size * repeat bytes of big-endian data padded to 32 bits; type 0 nests KLVs
 * (size 1, repeat = byte length). A payload is DEVC{DVID, DVNM, STRM{TSMP, STNM, GPSU, SCAL, GPS5}}.
 * Only the GPS natives are reached from Java (registerGPSSensor, writeGPSSamples, writeGPSUTCTime).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define GPS_VALUES 5

typedef struct {
    int overwrite;          /* a write replaces the pending samples instead of adding to them */
    int32_t *samples;       /* pending GPS5 samples, GPS_VALUES scaled values each */
    int count, capacity;
    char utc[32];           /* pending GPSU "yymmddhhmmss.sss", empty when none */
    uint32_t total;         /* samples handed out so far (TSMP) */
} GpsStream;

typedef struct {
    char *device_name;
    GpsStream *gps;
} Context;

typedef struct {
    uint8_t *data;
    size_t len, cap;
} Buf;

static const int32_t gps_scale[GPS_VALUES] = {10000000, 10000000, 1000, 1000, 100};

static void put(Buf *b, const void *src, size_t n)
{
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, src, n);
    b->len += n;
}

static void put_be32(Buf *b, uint32_t v)
{
    uint8_t be[4] = {v >> 24, v >> 16, v >> 8, v};
    put(b, be, 4);
}

/* Key, type, structure size and repeat; returns the header's offset so a nested size can be set later. */
static size_t klv_header(Buf *b, const char *key, char type, uint8_t size, uint16_t repeat)
{
    size_t at = b->len;
    uint8_t head[4] = {(uint8_t)type, size, repeat >> 8, repeat & 0xFF};
    put(b, key, 4);
    put(b, head, 4);
    return at;
}

static void pad32(Buf *b)
{
    static const uint8_t zeros[3];
    if (b->len % 4) put(b, zeros, 4 - b->len % 4);
}

static void klv_string(Buf *b, const char *key, char type, const char *s)
{
    size_t n = strlen(s);
    klv_header(b, key, type, type == 'U' ? (uint8_t)n : 1, type == 'U' ? 1 : (uint16_t)n);
    put(b, s, n);
    pad32(b);
}

static void klv_be32(Buf *b, const char *key, char type, uint8_t values, uint16_t repeat, const uint32_t *v)
{
    klv_header(b, key, type, 4 * values, repeat);
    for (int i = 0; i < values * repeat; i++) put_be32(b, v[i]);
}

static void end_nested(Buf *b, size_t header)
{
    size_t n = b->len - header - 8;
    b->data[header + 5] = 1;
    b->data[header + 6] = n >> 8;
    b->data[header + 7] = n & 0xFF;
}

JNIEXPORT jlong JNICALL Java_nl_zendefen_multimedia_metadata_GPMFMetadataEncoder_createContext(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Context));
}

JNIEXPORT void JNICALL Java_nl_zendefen_multimedia_metadata_GPMFMetadataEncoder_deleteContext(JNIEnv *env, jobject self, jlong handle)
{
    Context *ctx = (Context *)(intptr_t)handle;
    if (ctx->gps) free(ctx->gps->samples);
    free(ctx->gps);
    free(ctx->device_name);
    free(ctx);
}

JNIEXPORT jlong JNICALL Java_nl_zendefen_multimedia_metadata_GPMFMetadataEncoder_registerGPSSensor(JNIEnv *env, jobject self, jlong handle, jstring deviceName, jboolean overwrite)
{
    Context *ctx = (Context *)(intptr_t)handle;
    if (ctx->gps) return 0;
    const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
    free(ctx->device_name);
    ctx->device_name = strdup(name);
    (*env)->ReleaseStringUTFChars(env, deviceName, name);
    ctx->gps = calloc(1, sizeof(GpsStream));
    ctx->gps->overwrite = overwrite;
    return (jlong)(intptr_t)ctx->gps;
}

JNIEXPORT void JNICALL Java_nl_zendefen_multimedia_metadata_GPMFMetadataEncoder_writeGPSSamples(JNIEnv *env, jobject self, jlong handle, jobjectArray samples)
{
    GpsStream *s = (GpsStream *)(intptr_t)handle;
    jsize n = (*env)->GetArrayLength(env, samples);
    if (s->overwrite) s->count = 0;
    if (s->count + n > s->capacity) {
        s->capacity = s->count + n;
        s->samples = realloc(s->samples, sizeof(int32_t) * GPS_VALUES * s->capacity);
    }
    for (jsize i = 0; i < n; i++) {
        jfloatArray row = (*env)->GetObjectArrayElement(env, samples, i);
        jfloat v[GPS_VALUES] = {0};
        jsize len = (*env)->GetArrayLength(env, row);
        (*env)->GetFloatArrayRegion(env, row, 0, len < GPS_VALUES ? len : GPS_VALUES, v);
        (*env)->DeleteLocalRef(env, row);
        for (int k = 0; k < GPS_VALUES; k++)
            s->samples[s->count * GPS_VALUES + k] = (int32_t)lround((double)v[k] * gps_scale[k]);
        s->count++;
    }
}

JNIEXPORT void JNICALL Java_nl_zendefen_multimedia_metadata_GPMFMetadataEncoder_writeGPSUTCTime(JNIEnv *env, jobject self, jlong handle, jdouble seconds, jboolean stripSubseconds)
{
    GpsStream *s = (GpsStream *)(intptr_t)handle;
    long long total_ms = llround(seconds * 1000.0);
    time_t whole = (time_t)(total_ms / 1000 - (total_ms % 1000 < 0));
    int millis = stripSubseconds ? 0 : (int)(total_ms - (long long)whole * 1000);
    struct tm tm;
    gmtime_r(&whole, &tm);
    char date[16];
    strftime(date, sizeof date, "%y%m%d%H%M%S", &tm);
    snprintf(s->utc, sizeof s->utc, "%s.%03d", date, millis);
}

/* The samples and time written since the last call, or null when there are none. */
JNIEXPORT jbyteArray JNICALL Java_nl_zendefen_multimedia_metadata_GPMFMetadataEncoder_getPayload(JNIEnv *env, jobject self, jlong handle)
{
    Context *ctx = (Context *)(intptr_t)handle;
    GpsStream *s = ctx->gps;
    if (!s || (!s->count && !s->utc[0])) return NULL;

    Buf b = {0};
    size_t devc = klv_header(&b, "DEVC", 0, 1, 0);
    uint32_t device_id = 1;
    klv_be32(&b, "DVID", 'L', 1, 1, &device_id);
    klv_string(&b, "DVNM", 'c', ctx->device_name);
    size_t strm = klv_header(&b, "STRM", 0, 1, 0);
    klv_be32(&b, "TSMP", 'L', 1, 1, &(uint32_t){s->total + s->count});
    klv_string(&b, "STNM", 'c', "GPS (Lat., Long., Alt., 2D speed, 3D speed)");
    if (s->utc[0]) klv_string(&b, "GPSU", 'U', s->utc);
    klv_be32(&b, "SCAL", 'l', 1, GPS_VALUES, (const uint32_t *)gps_scale);
    if (s->count) klv_be32(&b, "GPS5", 'l', GPS_VALUES, (uint16_t)s->count, (const uint32_t *)s->samples);
    end_nested(&b, strm);
    end_nested(&b, devc);

    s->total += s->count;
    s->count = 0;
    s->utc[0] = 0;
    jbyteArray result = (*env)->NewByteArray(env, (jsize)b.len);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize)b.len, (const jbyte *)b.data);
    free(b.data);
    return result;
}
