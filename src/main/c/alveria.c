/* libalveria: the JNI code behind app.alveria.core.system.NativeXz and BusyCores. */
#define _GNU_SOURCE
#include <jni.h>
#include <lzma.h>
#include <pthread.h>
#include <sched.h>
#include <stdatomic.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_app_alveria_core_system_NativeXz_open(JNIEnv *env, jclass cls) {
    lzma_stream *s = calloc(1, sizeof(lzma_stream));
    if (!s) return 0;
    *s = (lzma_stream) LZMA_STREAM_INIT;
    if (lzma_stream_decoder(s, UINT64_MAX, LZMA_CONCATENATED) != LZMA_OK) {
        free(s);
        return 0;
    }
    return (jlong) (intptr_t) s;
}

/* Packs the result as NativeXzInputStream reads it: input used in bits 32-61, stream end in
   bit 62, output made in bits 0-31; a negative value is -lzma_ret. */
JNIEXPORT jlong JNICALL Java_app_alveria_core_system_NativeXz_decode(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray in, jint inOff, jint inSize, jbyteArray out, jint outOff, jint outSize, jboolean finished) {
    lzma_stream *s = (lzma_stream *) (intptr_t) handle;
    jbyte *inBytes = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    jbyte *outBytes = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    s->next_in = (const uint8_t *) inBytes + inOff;
    s->avail_in = (size_t) inSize;
    s->next_out = (uint8_t *) outBytes + outOff;
    s->avail_out = (size_t) outSize;
    lzma_ret ret = lzma_code(s, finished ? LZMA_FINISH : LZMA_RUN);
    jlong used = inSize - (jlong) s->avail_in;
    jlong made = outSize - (jlong) s->avail_out;
    (*env)->ReleasePrimitiveArrayCritical(env, out, outBytes, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, in, inBytes, JNI_ABORT);
    if (ret != LZMA_OK && ret != LZMA_STREAM_END && !(ret == LZMA_BUF_ERROR && made > 0)) return -(jlong) ret;
    return (used << 32) | ((jlong) (ret == LZMA_STREAM_END) << 62) | made;
}

JNIEXPORT void JNICALL Java_app_alveria_core_system_NativeXz_close(JNIEnv *env, jclass cls, jlong handle) {
    lzma_stream *s = (lzma_stream *) (intptr_t) handle;
    lzma_end(s);
    free(s);
}

typedef struct {
    atomic_int running;
    int count;
    pthread_t *threads;
} Busy;

typedef struct {
    Busy *busy;
    int core;
} Spinner;

static void *spin(void *arg) {
    Spinner *sp = arg;
    Busy *busy = sp->busy;
    cpu_set_t set;
    CPU_ZERO(&set);
    CPU_SET(sp->core, &set);
    pthread_setaffinity_np(pthread_self(), sizeof(set), &set);
    free(sp);
    while (atomic_load_explicit(&busy->running, memory_order_relaxed)) {
    }
    return NULL;
}

/* One pinned spinning thread per given core; 0 when none could start. */
JNIEXPORT jlong JNICALL Java_app_alveria_core_system_BusyCores_start(JNIEnv *env, jclass cls, jintArray cores) {
    jsize n = (*env)->GetArrayLength(env, cores);
    if (n <= 0) return 0;
    Busy *busy = calloc(1, sizeof(Busy));
    busy->threads = calloc((size_t) n, sizeof(pthread_t));
    jint *ids = (*env)->GetIntArrayElements(env, cores, NULL);
    atomic_store(&busy->running, 1);
    for (jsize i = 0; i < n; i++) {
        Spinner *sp = malloc(sizeof(Spinner));
        sp->busy = busy;
        sp->core = ids[i];
        if (pthread_create(&busy->threads[busy->count], NULL, spin, sp) == 0) busy->count++;
        else free(sp);
    }
    (*env)->ReleaseIntArrayElements(env, cores, ids, JNI_ABORT);
    if (busy->count == 0) {
        free(busy->threads);
        free(busy);
        return 0;
    }
    return (jlong) (intptr_t) busy;
}

JNIEXPORT void JNICALL Java_app_alveria_core_system_BusyCores_stop(JNIEnv *env, jclass cls, jlong handle) {
    Busy *busy = (Busy *) (intptr_t) handle;
    if (!busy) return;
    atomic_store(&busy->running, 0);
    for (int i = 0; i < busy->count; i++) pthread_join(busy->threads[i], NULL);
    free(busy->threads);
    free(busy);
}
