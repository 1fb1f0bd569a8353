/* Stand-in for ru.ok.tracer:tracer-commons: where a reported throwable came from. */
package ru.ok.tracer

enum class Origin { JAVA }
