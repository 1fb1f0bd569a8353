/*
 * Stand-in for ru.ok.tracer:tracer-crash-report-native. Only the class is touched, by the segfault
 * sample's check; the native crash handler is not rebuilt here.
 */
package ru.ok.tracer.minidump

object Minidump
