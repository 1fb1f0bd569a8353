/* Stand-in for ru.ok.tracer:tracer-commons: how serious a report is. */
package ru.ok.tracer

enum class Severity { DEBUG, ERROR }
