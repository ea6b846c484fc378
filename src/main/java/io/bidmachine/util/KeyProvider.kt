/*
 * A single-method interface that supplies a string key, so callers can pass a lambda.
 */
package io.bidmachine.util

fun interface KeyProvider {
    fun getKey(): String
}
