package com.zoho.livechat.android.modules.commonpreferences.data.repositories

import android.content.Context
import android.content.SharedPreferences

/** The live chat's small stored values, such as the details of the chat last opened. */
class CommonPreferencesRepository private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("siq_common_repository", Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String? = null): String? = preferences.getString(key, defaultValue)

    fun putString(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    fun getLong(key: String, defaultValue: Long = 0L): Long = preferences.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    companion object {
        @Volatile
        private var instance: CommonPreferencesRepository? = null

        @JvmStatic
        fun create(context: Context): CommonPreferencesRepository =
            instance ?: synchronized(this) { instance ?: CommonPreferencesRepository(context).also { instance = it } }
    }
}
