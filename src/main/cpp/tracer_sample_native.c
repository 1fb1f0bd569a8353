/*
 * The native half of TracerSampleNative: segfault() writes through a null pointer, so the process
 * dies with SIGSEGV inside this library.
 */
#include <jni.h>
#include <stddef.h>

JNIEXPORT void JNICALL Java_ru_ok_tracer_extras_sample_TracerSampleNative_segfault(JNIEnv *env, jobject self) {
    volatile int *pointer = NULL;
    *pointer = 1;
}
