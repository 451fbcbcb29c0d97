/*
 * Adds two Long values; overflow wraps as plain Kotlin arithmetic does.
 */
package com.ixrenex.squad.ai.integration

private val LongSum = { a: Long, b: Long -> a + b }
