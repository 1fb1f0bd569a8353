/*
 * The JNI side of the segfault sample. Loading the class loads the project's native library
 * libtracer-sample-native.so (built from src/main/cpp), so TracerSampleManager's check fails and the
 * sample is unavailable when the library is not on java.library.path.
 */
package ru.ok.tracer.extras.sample

object TracerSampleNative {

    init {
        System.loadLibrary("tracer-sample-native")
    }

    /**
     * Writes through a null pointer in native code, so the process dies with SIGSEGV.
     */
    external fun segfault()
}
