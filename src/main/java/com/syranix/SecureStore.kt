/*
 * Implements Store on one private SharedPreferences file. Writes use apply, so a value is readable
 * at once and reaches disk later. clear wipes every key, the administrator PIN included.
 */
package com.syranix

import android.content.Context

/**
 * Keeps the store in the app's private SharedPreferences, which data_extraction_rules keeps out of
 * backups and device transfers.
 */
class SecureStore(context: Context) : Store {
    private val preferences = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)
    override fun get(key: String): String? = preferences.getString(key, null)
    override fun put(key: String, value: String) { preferences.edit().putString(key, value).apply() }
    override fun clear() { preferences.edit().clear().apply() }
}
