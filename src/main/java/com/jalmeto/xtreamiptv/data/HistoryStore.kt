/*
 * Keeps watch history for all accounts as one JSON array in SharedPreferences. Each change reads
 * the whole array through all, edits it in memory and writes it back, with items matched on
 * account, kind and id.
 */
package com.jalmeto.xtreamiptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Per-account watch history, stored as a JSON array in SharedPreferences. */
class HistoryStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun all(): MutableList<WatchEntry> {
        val json = prefs.getString("entries", null) ?: return ArrayList()
        return try {
            // Unparseable stored JSON, or a null parse result, yields an empty list.
            gson.fromJson(json, object : TypeToken<MutableList<WatchEntry>>() {}.type) ?: ArrayList()
        } catch (_: Exception) {
            ArrayList()
        }
    }

    fun forAccount(accountId: String) =
        all().filter { it.accountId == accountId }.sortedByDescending { it.updatedAt }

    fun upsert(e: WatchEntry) {
        val list = all()
        // Removing any earlier entry for the same item keeps one entry per item. The new entry
        // then goes to the front, and take(60) caps the total across all accounts, dropping the
        // entries at the back.
        list.removeAll { it.accountId == e.accountId && it.kind == e.kind && it.id == e.id }
        list.add(0, e)
        save(list.take(60))
    }

    fun remove(accountId: String, kind: String, id: Int) {
        val list = all()
        list.removeAll { it.accountId == accountId && it.kind == kind && it.id == id }
        save(list)
    }

    private fun save(list: List<WatchEntry>) =
        prefs.edit().putString("entries", gson.toJson(list)).apply()
}
