/*
 * SecureStore and the test's map both give null for an absent key.
 */
package com.syranix

/** String settings of this TV: enrollment, token, saved config and the administrator PIN. */
interface Store {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun clear()
}
