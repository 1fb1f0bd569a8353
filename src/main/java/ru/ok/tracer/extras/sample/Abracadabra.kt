/*
 * Random text for the sample_text action.
 */
package ru.ok.tracer.extras.sample

import kotlin.random.Random

/**
 * Returns random lowercase words separated by single spaces and grouped into sentences that each
 * end with '.', so the text differs from call to call.
 */
fun generateAbracadabra(): String =
    List(Random.nextInt(3, 8)) {
        List(Random.nextInt(2, 10)) {
            String(CharArray(Random.nextInt(1, 10)) { 'a' + Random.nextInt(26) })
        }.joinToString(" ", postfix = ".")
    }.joinToString(" ")
