/*
 * Keeps the login token in its own DataStore, so it survives restarts: save after login, clear on
 * logout, and read it as a flow or once with current().
 */
package com.example.chatty.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.authStore by preferencesDataStore(name = "auth")

class AuthManager(context: Context) {
    private val store = context.applicationContext.authStore
    private val tokenKey = stringPreferencesKey("access_token")

    val tokenFlow: Flow<String?> = store.data.map { it[tokenKey] }

    suspend fun current(): String? = tokenFlow.first()

    suspend fun save(token: String) { store.edit { it[tokenKey] = token } }

    suspend fun clear() { store.edit { it.remove(tokenKey) } }
}
