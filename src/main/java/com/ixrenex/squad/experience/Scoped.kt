/*
 * Sets current only while a block runs, then restores the outer value even if the block throws.
 */
package com.ixrenex.squad.experience

class Scoped<T> {
    var current: T? = null
        private set

    fun <R> with(value: T, block: () -> R): R {
        val outer = current
        current = value
        return try {
            block()
        } finally {
            current = outer
        }
    }
}
