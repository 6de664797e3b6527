package com.example.chatty.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Application-scoped DataStore stored under the name "app_prefs". */
private val Context.appPrefs: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")
