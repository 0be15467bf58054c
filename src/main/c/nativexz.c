/*
 * NativeXz: the JNI binding to liblzma behind NativeXzInputStream.
 * A handle is a pointer to an lzma_stream set up as an .xz stream decoder.
 */
#include <jni.h>
#include <lzma.h>
#include <stdint.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_app_alveria_NativeXz_open(JNIEnv *env, jobject self) {
    lzma_stream *strm = malloc(sizeof *strm);
    if (strm == NULL) return 0;
    *strm = (lzma_stream) LZMA_STREAM_INIT;
    if (lzma_stream_decoder(strm, UINT64_MAX, 0) != LZMA_OK) {
        free(strm);
        return 0;
    }
    return (jlong) (intptr_t) strm;
}

/*
 * Decodes from input[inOff, inOff + inLen) into out[outOff, outOff + outLen).
 * Returns -(liblzma error) on failure; otherwise the input consumed in bits 32 to 61,
 * the bytes written in the low 32 bits, and bit 62 set at the end of the stream.
 */
JNIEXPORT jlong JNICALL Java_app_alveria_NativeXz_decode(JNIEnv *env, jobject self, jlong handle,
        jbyteArray input, jint inOff, jint inLen, jbyteArray out, jint outOff, jint outLen,
        jboolean finish) {
    lzma_stream *strm = (lzma_stream *) (intptr_t) handle;
    /* Critical access avoids copying the 1 MiB buffers; lzma_code makes no JNI calls. */
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (in == NULL || dst == NULL) {
        if (in != NULL) (*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
        return -LZMA_MEM_ERROR;
    }

    strm->next_in = (const uint8_t *) in + inOff;
    strm->avail_in = (size_t) inLen;
    strm->next_out = (uint8_t *) dst + outOff;
    strm->avail_out = (size_t) outLen;
    lzma_ret ret = lzma_code(strm, finish ? LZMA_FINISH : LZMA_RUN);
    jlong consumed = inLen - (jlong) strm->avail_in;
    jlong written = outLen - (jlong) strm->avail_out;

    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);

    if (ret != LZMA_OK && ret != LZMA_STREAM_END) return -(jlong) ret;
    return consumed << 32 | written | (ret == LZMA_STREAM_END ? 1LL << 62 : 0);
}

JNIEXPORT void JNICALL Java_app_alveria_NativeXz_close(JNIEnv *env, jobject self, jlong handle) {
    lzma_stream *strm = (lzma_stream *) (intptr_t) handle;
    lzma_end(strm);
    free(strm);
}
