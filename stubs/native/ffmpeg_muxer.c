/*
 * Stand-in for libSmdMuxing's nl.zendefen.multimedia.muxing.FFMPEGMediaMuxer natives, handing on
 * to libavformat. start() builds an MPEG-TS, MP4 or Matroska muxer (MuxerType) with one stream per
 * FFMPEGMediaTrack (codec from its mime, codec data from its CodecSpecificData, size or audio
 * parameters from its MediaFormat) and tells each track its stream index. The output is the muxer's
 * callbacks when set (onMuxedData gets each chunk, seek and flush are passed on), else the output
 * path (a file or a URL such as udp://host:port). MP4 to an output that cannot seek (the callbacks,
 * udp) is written fragmented.
 * writeTrackData takes timestamps in microseconds; its last argument is what the callers pass
 * there, the frame duration (0 or less: none), and the decoding time is the presentation time.
 * Key frames are found from the H.264/HEVC NAL unit types; other tracks' samples are all key.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>

#if LIBAVFORMAT_VERSION_MAJOR >= 61
#define AVIO_WRITE_BUF const uint8_t
#else
#define AVIO_WRITE_BUF uint8_t
#endif

typedef struct {
    AVFormatContext *fc;
    JNIEnv *env;          /* the thread inside a muxer call, for the callbacks */
    jobject callbacks;    /* global reference, or NULL when writing to the output path */
    int interleave;
} Muxer;

static jfieldID f_instance, f_started, f_stopped, f_path, f_type, f_buffer_size, f_direct, f_interleave, f_tracks, f_callbacks;
static jfieldID f_type_value, f_track_stream, f_track_mime, f_track_format, f_track_csd;
static jmethodID m_on_data, m_seek, m_flush, m_seek_from_int, m_get_integer, m_prepare_csd, m_buffer_array;
static jclass c_seek_direction;
/* held by every call into a running muxer, so that stop cannot free it under another thread's write */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const char *const format_names[] = {"mpegts", "mp4", "matroska"};

static const struct {
    const char *mime;
    enum AVMediaType type;
    enum AVCodecID codec;
} codecs[] = {
    {"video/avc", AVMEDIA_TYPE_VIDEO, AV_CODEC_ID_H264},
    {"video/hevc", AVMEDIA_TYPE_VIDEO, AV_CODEC_ID_HEVC},
    {"audio/mp4a-latm", AVMEDIA_TYPE_AUDIO, AV_CODEC_ID_AAC},
    {"meta/x-klv", AVMEDIA_TYPE_DATA, AV_CODEC_ID_SMPTE_KLV},
};

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static void throw_av(JNIEnv *env, const char *what, int err)
{
    char msg[256], reason[AV_ERROR_MAX_STRING_SIZE];
    av_strerror(err, reason, sizeof reason);
    snprintf(msg, sizeof msg, "%s: %s", what, reason);
    throw_new(env, "java/lang/RuntimeException", msg);
}

JNIEXPORT void JNICALL Java_nl_zendefen_multimedia_muxing_FFMPEGMediaMuxer_nativeInit(JNIEnv *env, jclass cls)
{
    f_instance = (*env)->GetFieldID(env, cls, "muxInstance", "J");
    f_started = (*env)->GetFieldID(env, cls, "has_started", "Z");
    f_stopped = (*env)->GetFieldID(env, cls, "has_stopped", "Z");
    f_path = (*env)->GetFieldID(env, cls, "dstPath", "Ljava/lang/String;");
    f_type = (*env)->GetFieldID(env, cls, "muxerType", "Lnl/zendefen/multimedia/muxing/MuxerType;");
    f_buffer_size = (*env)->GetFieldID(env, cls, "avioBufferSize", "J");
    f_direct = (*env)->GetFieldID(env, cls, "avioDirectMode", "Z");
    f_interleave = (*env)->GetFieldID(env, cls, "packetInterleave", "Z");
    f_tracks = (*env)->GetFieldID(env, cls, "tracks", "[Lnl/zendefen/multimedia/muxing/FFMPEGMediaTrack;");
    f_callbacks = (*env)->GetFieldID(env, cls, "callbacks", "Lnl/zendefen/multimedia/muxing/FFMPEGMediaMuxer$IFFMPEGMuxerCallbacks;");

    jclass type = (*env)->FindClass(env, "nl/zendefen/multimedia/muxing/MuxerType");
    f_type_value = (*env)->GetFieldID(env, type, "value", "I");

    jclass track = (*env)->FindClass(env, "nl/zendefen/multimedia/muxing/FFMPEGMediaTrack");
    f_track_stream = (*env)->GetFieldID(env, track, "stream_index", "I");
    f_track_mime = (*env)->GetFieldID(env, track, "mime", "Ljava/lang/String;");
    f_track_format = (*env)->GetFieldID(env, track, "format", "Landroid/media/MediaFormat;");
    f_track_csd = (*env)->GetFieldID(env, track, "csd", "Lnl/zendefen/multimedia/codecs/CodecSpecificData;");

    jclass cb = (*env)->FindClass(env, "nl/zendefen/multimedia/muxing/FFMPEGMediaMuxer$IFFMPEGMuxerCallbacks");
    m_on_data = (*env)->GetMethodID(env, cb, "onMuxedData", "([B)I");
    m_seek = (*env)->GetMethodID(env, cb, "seek", "(JLnl/zendefen/core/io/core/enums/SeekDirection;)J");
    m_flush = (*env)->GetMethodID(env, cb, "flush", "()V");

    jclass seek = (*env)->FindClass(env, "nl/zendefen/core/io/core/enums/SeekDirection");
    c_seek_direction = (*env)->NewGlobalRef(env, seek);
    m_seek_from_int = (*env)->GetStaticMethodID(env, seek, "fromInt", "(I)Lnl/zendefen/core/io/core/enums/SeekDirection;");

    m_get_integer = (*env)->GetMethodID(env, (*env)->FindClass(env, "android/media/MediaFormat"), "getInteger", "(Ljava/lang/String;I)I");
    m_prepare_csd = (*env)->GetMethodID(env, (*env)->FindClass(env, "nl/zendefen/multimedia/codecs/CodecSpecificData"), "prepareBuffer", "()Ljava/nio/ByteBuffer;");
    m_buffer_array = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/ByteBuffer"), "array", "()[B");
    av_log_set_level(AV_LOG_WARNING);
}

JNIEXPORT jobjectArray JNICALL Java_nl_zendefen_multimedia_muxing_FFMPEGMediaMuxer_enumProtocols(JNIEnv *env, jclass cls, jboolean input)
{
    void *it = NULL;
    int n = 0;
    while (avio_enum_protocols(&it, input ? 0 : 1)) n++;
    jobjectArray names = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    it = NULL;
    for (int i = 0; names && i < n; i++) {
        jstring name = (*env)->NewStringUTF(env, avio_enum_protocols(&it, input ? 0 : 1));
        (*env)->SetObjectArrayElement(env, names, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    return names;
}

/* ---- output through the Java callbacks ---- */

static int write_callback(void *opaque, AVIO_WRITE_BUF *buf, int size)
{
    Muxer *m = opaque;
    JNIEnv *env = m->env;
    jbyteArray data = (*env)->NewByteArray(env, size);
    if (!data) {
        (*env)->ExceptionClear(env);
        return AVERROR(ENOMEM);
    }
    (*env)->SetByteArrayRegion(env, data, 0, size, (const jbyte *)buf);
    jint taken = (*env)->CallIntMethod(env, m->callbacks, m_on_data, data);
    (*env)->DeleteLocalRef(env, data);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        taken = -1;
    }
    return taken < 0 ? AVERROR(EIO) : size;
}

static int64_t seek_callback(void *opaque, int64_t offset, int whence)
{
    Muxer *m = opaque;
    JNIEnv *env = m->env;
    if (whence & AVSEEK_SIZE) return -1;
    jobject direction = (*env)->CallStaticObjectMethod(env, c_seek_direction, m_seek_from_int, whence & 3);
    jlong at = direction ? (*env)->CallLongMethod(env, m->callbacks, m_seek, (jlong)offset, direction) : -1;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        at = -1;
    }
    (*env)->DeleteLocalRef(env, direction);
    return at;
}

/* ---- streams ---- */

static int add_stream(JNIEnv *env, Muxer *m, jobject track)
{
    jstring jmime = (*env)->GetObjectField(env, track, f_track_mime);
    const char *mime = jmime ? (*env)->GetStringUTFChars(env, jmime, NULL) : "";
    enum AVMediaType type = AVMEDIA_TYPE_DATA;
    enum AVCodecID codec = AV_CODEC_ID_BIN_DATA;
    for (size_t i = 0; i < sizeof codecs / sizeof codecs[0]; i++) {
        if (!strcmp(mime, codecs[i].mime)) {
            type = codecs[i].type;
            codec = codecs[i].codec;
        }
    }
    int unknown_av = type == AVMEDIA_TYPE_DATA && (!strncmp(mime, "video/", 6) || !strncmp(mime, "audio/", 6));
    if (jmime) (*env)->ReleaseStringUTFChars(env, jmime, mime);
    if (unknown_av) {
        throw_new(env, "java/lang/IllegalArgumentException", "Unsupported track codec for FFMPEGMediaMuxer");
        return -1;
    }

    AVStream *st = avformat_new_stream(m->fc, NULL);
    if (!st) return AVERROR(ENOMEM);
    AVCodecParameters *par = st->codecpar;
    par->codec_type = type;
    par->codec_id = codec;
    st->time_base = (AVRational){1, 90000};

    jobject format = (*env)->GetObjectField(env, track, f_track_format);
    if (type == AVMEDIA_TYPE_VIDEO) {
        par->width = (*env)->CallIntMethod(env, format, m_get_integer, (*env)->NewStringUTF(env, "width"), 0);
        par->height = (*env)->CallIntMethod(env, format, m_get_integer, (*env)->NewStringUTF(env, "height"), 0);
    } else if (type == AVMEDIA_TYPE_AUDIO) {
        par->sample_rate = (*env)->CallIntMethod(env, format, m_get_integer, (*env)->NewStringUTF(env, "sample-rate"), 0);
        av_channel_layout_default(&par->ch_layout, (*env)->CallIntMethod(env, format, m_get_integer, (*env)->NewStringUTF(env, "channel-count"), 1));
        st->time_base = (AVRational){1, par->sample_rate > 0 ? par->sample_rate : 90000};
    }

    /* codec data: the captured config buffer, else csd-0, csd-1 and csd-2 joined */
    jobject csd = (*env)->GetObjectField(env, track, f_track_csd);
    jobject buffer = csd ? (*env)->CallObjectMethod(env, csd, m_prepare_csd) : NULL;
    jbyteArray bytes = buffer ? (*env)->CallObjectMethod(env, buffer, m_buffer_array) : NULL;
    jsize len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    if ((*env)->ExceptionCheck(env)) return -1;
    if (len > 0 && type != AVMEDIA_TYPE_DATA) {
        par->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
        par->extradata_size = len;
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)par->extradata);
    }
    (*env)->SetIntField(env, track, f_track_stream, st->index);
    return 0;
}

static int is_key_frame(enum AVCodecID codec, const uint8_t *d, int n)
{
    if (codec != AV_CODEC_ID_H264 && codec != AV_CODEC_ID_HEVC) return 1;
    for (int i = 0; i + 3 < n; i++) {
        if (d[i] || d[i + 1] || d[i + 2] != 1) continue;
        int nal = d[i + 3];
        if (codec == AV_CODEC_ID_H264 ? (nal & 0x1F) == 5 : ((nal >> 1) & 0x3F) >= 16 && ((nal >> 1) & 0x3F) <= 21) return 1;
    }
    return 0;
}

static void free_muxer(JNIEnv *env, Muxer *m)
{
    if (m->fc) {
        if (m->callbacks) {
            if (m->fc->pb) av_freep(&m->fc->pb->buffer);
            avio_context_free(&m->fc->pb);
        } else if (m->fc->pb) {
            avio_closep(&m->fc->pb);
        }
        avformat_free_context(m->fc);
    }
    if (m->callbacks) (*env)->DeleteGlobalRef(env, m->callbacks);
    free(m);
}

JNIEXPORT void JNICALL Java_nl_zendefen_multimedia_muxing_FFMPEGMediaMuxer_start(JNIEnv *env, jobject self)
{
    if ((*env)->GetBooleanField(env, self, f_started) || (*env)->GetBooleanField(env, self, f_stopped)) {
        throw_new(env, "java/lang/IllegalStateException", "This muxer has already been started!");
        return;
    }
    jobject callbacks = (*env)->GetObjectField(env, self, f_callbacks);
    jstring jpath = (*env)->GetObjectField(env, self, f_path);
    if (!callbacks && !jpath) {
        throw_new(env, "java/lang/IllegalStateException", "Neither an output path nor callbacks have been set!");
        return;
    }
    int type = (*env)->GetIntField(env, (*env)->GetObjectField(env, self, f_type), f_type_value);
    Muxer *m = calloc(1, sizeof *m);
    m->env = env;
    m->interleave = (*env)->GetBooleanField(env, self, f_interleave);
    int direct = (*env)->GetBooleanField(env, self, f_direct);
    int ret = avformat_alloc_output_context2(&m->fc, NULL, format_names[type], NULL);
    if (ret < 0) {
        free_muxer(env, m);
        throw_av(env, "Cannot create the muxer", ret);
        return;
    }

    jobjectArray tracks = (*env)->GetObjectField(env, self, f_tracks);
    jsize count = (*env)->GetArrayLength(env, tracks);
    for (jsize i = 0; i < count && ret >= 0; i++)
        ret = add_stream(env, m, (*env)->GetObjectArrayElement(env, tracks, i));
    if (ret < 0) {
        free_muxer(env, m);
        if (!(*env)->ExceptionCheck(env)) throw_av(env, "Cannot add the muxer's tracks", ret);
        return;
    }

    if (callbacks) {
        int size = (int)(*env)->GetLongField(env, self, f_buffer_size);
        /* fragmented MP4 seeks back within its boxes, which must stay inside the buffer */
        if (type == 1 && size < 65536) size = 65536;
        m->callbacks = (*env)->NewGlobalRef(env, callbacks);
        uint8_t *buffer = av_malloc(size);
        m->fc->pb = buffer ? avio_alloc_context(buffer, size, 1, m, NULL, write_callback, seek_callback) : NULL;
        if (!m->fc->pb) {
            av_free(buffer);
            ret = AVERROR(ENOMEM);
        } else {
            m->fc->pb->seekable = 0;
            m->fc->pb->direct = direct;
        }
    } else {
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        ret = avio_open2(&m->fc->pb, path, AVIO_FLAG_WRITE | (direct ? AVIO_FLAG_DIRECT : 0), NULL, NULL);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    }
    AVDictionary *options = NULL;
    if (ret >= 0 && type == 1 && !(m->fc->pb->seekable & AVIO_SEEKABLE_NORMAL))
        av_dict_set(&options, "movflags", "frag_keyframe", 0);
    if (ret >= 0) ret = avformat_write_header(m->fc, &options);
    av_dict_free(&options);
    if (ret < 0) {
        free_muxer(env, m);
        throw_av(env, "Cannot start the muxer", ret);
        return;
    }
    (*env)->SetLongField(env, self, f_instance, (jlong)(intptr_t)m);
    (*env)->SetBooleanField(env, self, f_started, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_nl_zendefen_multimedia_muxing_FFMPEGMediaMuxer_writeTrackData(JNIEnv *env, jobject self, jint trackIndex, jbyteArray data, jlong pts, jlong duration)
{
    pthread_mutex_lock(&lock);
    Muxer *m = (Muxer *)(intptr_t)(*env)->GetLongField(env, self, f_instance);
    int ret = AVERROR(EINVAL);
    if (!m) {
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/lang/IllegalStateException", "The muxer is not running!");
        return;
    }
    if (trackIndex >= 0 && trackIndex < (int)m->fc->nb_streams) {
        AVStream *st = m->fc->streams[trackIndex];
        AVPacket *pkt = av_packet_alloc();
        jsize len = (*env)->GetArrayLength(env, data);
        ret = pkt ? av_new_packet(pkt, len) : AVERROR(ENOMEM);
        if (ret >= 0) {
            (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)pkt->data);
            pkt->stream_index = trackIndex;
            pkt->pts = pkt->dts = pts;
            pkt->duration = duration > 0 ? duration : 0;
            if (is_key_frame(st->codecpar->codec_id, pkt->data, len)) pkt->flags |= AV_PKT_FLAG_KEY;
            av_packet_rescale_ts(pkt, (AVRational){1, 1000000}, st->time_base);
            m->env = env;
            ret = m->interleave ? av_interleaved_write_frame(m->fc, pkt) : av_write_frame(m->fc, pkt);
        }
        av_packet_free(&pkt);
    }
    pthread_mutex_unlock(&lock);
    if (ret < 0) throw_av(env, "Cannot write track data", ret);
}

JNIEXPORT void JNICALL Java_nl_zendefen_multimedia_muxing_FFMPEGMediaMuxer_stop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    Muxer *m = (Muxer *)(intptr_t)(*env)->GetLongField(env, self, f_instance);
    (*env)->SetLongField(env, self, f_instance, 0);
    (*env)->SetBooleanField(env, self, f_stopped, JNI_TRUE);
    if (!m) {
        pthread_mutex_unlock(&lock);
        return;
    }
    m->env = env;
    int ret = av_write_trailer(m->fc);
    avio_flush(m->fc->pb);
    if (ret >= 0) ret = m->fc->pb->error;
    if (m->callbacks) (*env)->CallVoidMethod(env, m->callbacks, m_flush);
    free_muxer(env, m);
    pthread_mutex_unlock(&lock);
    if (ret < 0 && !(*env)->ExceptionCheck(env)) throw_av(env, "Cannot finish the muxer's output", ret);
}
