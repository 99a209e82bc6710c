/*
 * Persists the whole reminder list as one JSON string under the "items" key of the "reminders"
 * preferences file; each save replaces the list wholesale.
 */
package com.jalmeto.xtreamiptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Persistent reminder set, stored as JSON in shared preferences. */
class ReminderStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun all(): List<Reminder> {
        val json = prefs.getString("items", null) ?: return emptyList()
        // Malformed JSON or a null parse result yields an empty list instead of an exception.
        return runCatching {
            gson.fromJson<List<Reminder>>(json, object : TypeToken<List<Reminder>>() {}.type)
        }.getOrDefault(null) ?: emptyList()
    }

    fun save(list: List<Reminder>) = prefs.edit().putString("items", gson.toJson(list)).apply()
}
