/*
 * Stand-in for libSmdJavaCoreJni, the native half of nl.zendefen.core that is not in the tree.
 * Only the natives that Java callers reach: API's version strings, Logger's output files and log
 * writes, BootTime (CLOCK_BOOTTIME), Hex and Base64 conversion, FileSystem.getVolumeSpace (the
 * recording worker's disk check) and NetworkApiBase.getHostNameNative.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>
#include <sys/statvfs.h>

#ifndef SMD_VERSION
#define SMD_VERSION "0"
#endif

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* ---- nl.zendefen.core.API ---- */

JNIEXPORT jstring JNICALL Java_nl_zendefen_core_API_getNativeVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, SMD_VERSION);
}

JNIEXPORT jstring JNICALL Java_nl_zendefen_core_API_getNativeBuildDate(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

JNIEXPORT jstring JNICALL Java_nl_zendefen_core_API_getNativeBuildInfo(JNIEnv *env, jclass cls)
{
#ifdef NDEBUG
    return (*env)->NewStringUTF(env, "release, gcc " __VERSION__);
#else
    return (*env)->NewStringUTF(env, "debug, gcc " __VERSION__);
#endif
}

/* ---- nl.zendefen.core.Logger: every line goes to stderr and to each open output file ---- */

typedef struct OutputFile {
    FILE *f;
    struct OutputFile *next;
} OutputFile;

static OutputFile *outputs = NULL;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static const char *const level_names[] = {"Error", "Warning", "Fixme", "Info", "DebugInfo", "DebugTrace"};

JNIEXPORT jlong JNICALL Java_nl_zendefen_core_Logger_addOutputFile(JNIEnv *env, jclass cls, jstring path, jboolean purgeFirst)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return 0;
    FILE *f = fopen(p, purgeFirst ? "w" : "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    OutputFile *o = f ? malloc(sizeof *o) : NULL;
    if (!o) {
        if (f) fclose(f);
        return 0;
    }
    o->f = f;
    pthread_mutex_lock(&log_lock);
    o->next = outputs;
    outputs = o;
    pthread_mutex_unlock(&log_lock);
    return (jlong)(intptr_t)o;
}

JNIEXPORT void JNICALL Java_nl_zendefen_core_Logger_closeOutputFile(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&log_lock);
    for (OutputFile **pp = &outputs; *pp; pp = &(*pp)->next) {
        if ((jlong)(intptr_t)*pp == handle) {
            OutputFile *o = *pp;
            *pp = o->next;
            fclose(o->f);
            free(o);
            break;
        }
    }
    pthread_mutex_unlock(&log_lock);
}

static const char *utf_or_null(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void write_entry(FILE *f, const char *stamp, long millis, const char *lvl, const char *c, const char *w, const char *full)
{
    fprintf(f, "%s.%03ld [%s] %s: %s\n", stamp, millis, lvl, c ? c : "", w ? w : "");
    if (full) fprintf(f, "%s\n", full);
    fflush(f);
}

JNIEXPORT void JNICALL Java_nl_zendefen_core_Logger_writeLog(JNIEnv *env, jclass cls, jint level, jstring component, jstring what, jstring fullMessage)
{
    const char *c = utf_or_null(env, component), *w = utf_or_null(env, what), *full = utf_or_null(env, fullMessage);
    struct timespec ts;
    struct tm tm;
    char stamp[32];
    clock_gettime(CLOCK_REALTIME, &ts);
    localtime_r(&ts.tv_sec, &tm);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
    const char *lvl = level >= 0 && level < 6 ? level_names[level] : "?";

    pthread_mutex_lock(&log_lock);
    write_entry(stderr, stamp, ts.tv_nsec / 1000000, lvl, c, w, full);
    for (OutputFile *o = outputs; o; o = o->next)
        write_entry(o->f, stamp, ts.tv_nsec / 1000000, lvl, c, w, full);
    pthread_mutex_unlock(&log_lock);

    if (c) (*env)->ReleaseStringUTFChars(env, component, c);
    if (w) (*env)->ReleaseStringUTFChars(env, what, w);
    if (full) (*env)->ReleaseStringUTFChars(env, fullMessage, full);
}

/* ---- nl.zendefen.core.timing.clocks.BootTime ---- */

JNIEXPORT jlong JNICALL Java_nl_zendefen_core_timing_clocks_BootTime_getNanosSinceBoot(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    clock_gettime(CLOCK_BOOTTIME, &ts);
    return (jlong)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* ---- nl.zendefen.core.utils.Hex: lower-case digits out (NMEAMessage upper-cases them) ---- */

static int hex_value(jchar c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jbyteArray JNICALL Java_nl_zendefen_core_utils_Hex_decodeHexInternal(JNIEnv *env, jclass cls, jstring s)
{
    jsize len = (*env)->GetStringLength(env, s);
    if (len % 2) {
        throw_new(env, "java/lang/IllegalArgumentException", "Hexadecimal string must have an even number of characters!");
        return NULL;
    }
    const jchar *chars = (*env)->GetStringChars(env, s, NULL);
    jbyte *bytes = malloc(len / 2 + 1);
    int bad = 0;
    for (jsize i = 0; i < len && !bad; i += 2) {
        int hi = hex_value(chars[i]), lo = hex_value(chars[i + 1]);
        bad = hi < 0 || lo < 0;
        bytes[i / 2] = (jbyte)(hi << 4 | lo);
    }
    (*env)->ReleaseStringChars(env, s, chars);
    jbyteArray result = NULL;
    if (bad) {
        throw_new(env, "java/lang/IllegalArgumentException", "Bad hexadecimal character!");
    } else if ((result = (*env)->NewByteArray(env, len / 2))) {
        (*env)->SetByteArrayRegion(env, result, 0, len / 2, bytes);
    }
    free(bytes);
    return result;
}

JNIEXPORT jstring JNICALL Java_nl_zendefen_core_utils_Hex_encodeHexString(JNIEnv *env, jclass cls, jbyteArray input)
{
    static const char digits[] = "0123456789abcdef";
    jsize len = (*env)->GetArrayLength(env, input);
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    char *text = malloc(2 * (size_t)len + 1);
    for (jsize i = 0; i < len; i++) {
        text[2 * i] = digits[(bytes[i] >> 4) & 0x0F];
        text[2 * i + 1] = digits[bytes[i] & 0x0F];
    }
    text[2 * len] = 0;
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

/* ---- nl.zendefen.core.utils.Base64: standard alphabet with '=' padding (RFC 4648) ---- */

static const char b64_alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

JNIEXPORT jstring JNICALL Java_nl_zendefen_core_utils_Base64_encode(JNIEnv *env, jclass cls, jbyteArray buffer, jint offset, jint length)
{
    if (offset < 0 || length < 0 || offset > (*env)->GetArrayLength(env, buffer) - length) {
        throw_new(env, "java/lang/IndexOutOfBoundsException", "Offset/Length out of range!");
        return NULL;
    }
    unsigned char *in = malloc((size_t)length + 1);
    char *out = malloc(((size_t)length + 2) / 3 * 4 + 1), *o = out;
    (*env)->GetByteArrayRegion(env, buffer, offset, length, (jbyte *)in);
    for (jint i = 0; i < length; i += 3) {
        unsigned v = in[i] << 16 | (i + 1 < length ? in[i + 1] << 8 : 0) | (i + 2 < length ? in[i + 2] : 0);
        *o++ = b64_alphabet[v >> 18];
        *o++ = b64_alphabet[(v >> 12) & 63];
        *o++ = i + 1 < length ? b64_alphabet[(v >> 6) & 63] : '=';
        *o++ = i + 2 < length ? b64_alphabet[v & 63] : '=';
    }
    *o = 0;
    jstring result = (*env)->NewStringUTF(env, out);
    free(in);
    free(out);
    return result;
}

/* Line breaks and other white space are skipped; decoding ends at the first '='. */
JNIEXPORT jbyteArray JNICALL Java_nl_zendefen_core_utils_Base64_decode(JNIEnv *env, jclass cls, jstring s)
{
    jsize len = (*env)->GetStringUTFLength(env, s);
    const char *text = (*env)->GetStringUTFChars(env, s, NULL);
    jbyte *out = malloc(len / 4 * 3 + 3);
    unsigned acc = 0;
    int bits = 0, n = 0, bad = 0;
    for (jsize i = 0; i < len && text[i] != '=' && !bad; i++) {
        if (text[i] == ' ' || text[i] == '\t' || text[i] == '\r' || text[i] == '\n') continue;
        const char *p = text[i] ? strchr(b64_alphabet, text[i]) : NULL;
        bad = !p;
        acc = acc << 6 | (unsigned)(p - b64_alphabet);
        if ((bits += 6) >= 8) {
            bits -= 8;
            out[n++] = (jbyte)(acc >> bits);
        }
    }
    (*env)->ReleaseStringUTFChars(env, s, text);
    jbyteArray result = NULL;
    if (bad) {
        throw_new(env, "java/lang/IllegalArgumentException", "Bad Base64 character!");
    } else if ((result = (*env)->NewByteArray(env, n))) {
        (*env)->SetByteArrayRegion(env, result, 0, n, out);
    }
    free(out);
    return result;
}

/* ---- nl.zendefen.core.utils.filesystem.FileSystem ---- */

JNIEXPORT jobject JNICALL Java_nl_zendefen_core_utils_filesystem_FileSystem_getVolumeSpace(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct statvfs st;
    int rc = statvfs(p, &st);
    char msg[512];
    if (rc) snprintf(msg, sizeof msg, "Cannot get volume space of %s: %s", p, strerror(errno));
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (rc) {
        throw_new(env, "java/lang/RuntimeException", msg);
        return NULL;
    }
    jclass info_cls = (*env)->FindClass(env, "nl/zendefen/core/utils/filesystem/SpaceInfo");
    if (!info_cls) return NULL;
    jobject info = (*env)->AllocObject(env, info_cls);
    if (!info) return NULL;
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, info_cls, "capacity", "J"), (jlong)st.f_blocks * st.f_frsize);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, info_cls, "available", "J"), (jlong)st.f_bavail * st.f_frsize);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, info_cls, "free", "J"), (jlong)st.f_bfree * st.f_frsize);
    return info;
}

/* ---- nl.zendefen.core.platform.base.NetworkApiBase ---- */

JNIEXPORT jstring JNICALL Java_nl_zendefen_core_platform_base_NetworkApiBase_getHostNameNative(JNIEnv *env, jclass cls)
{
    char name[256] = {0};
    if (gethostname(name, sizeof name - 1)) {
        throw_new(env, "java/lang/RuntimeException", strerror(errno));
        return NULL;
    }
    return (*env)->NewStringUTF(env, name);
}
