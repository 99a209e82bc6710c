package com.jalmeto.xtreamiptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Persists favorites (one flat list of all items; each tagged with its [FavItem.list]) and the list of list names. */
class FavoritesStore(context: Context) {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): List<FavItem> {
        val json = prefs.getString("items", null) ?: return emptyList()
        val type = object : TypeToken<List<FavItem>>() {}.type
        // Corrupt JSON, or a stored JSON null, yields an empty list instead of throwing.
        return runCatching { gson.fromJson<List<FavItem>>(json, type) }.getOrNull() ?: emptyList()
    }

    fun save(items: List<FavItem>) {
        // The whole list is rewritten each time; apply() writes asynchronously.
        prefs.edit().putString("items", gson.toJson(items)).apply()
    }

    /** Named lists; always includes the default [FavItem.DEFAULT_LIST]. */
    fun loadLists(): List<String> {
        val json = prefs.getString("lists", null) ?: return listOf(FavItem.DEFAULT_LIST)
        val type = object : TypeToken<List<String>>() {}.type
        val stored = runCatching { gson.fromJson<List<String>>(json, type) }.getOrNull() ?: emptyList()
        // The default is prepended and duplicates dropped, so it always comes first, exactly once.
        return (listOf(FavItem.DEFAULT_LIST) + stored).distinct()
    }

    fun saveLists(lists: List<String>) {
        // Saved with the default first as well, so the stored order matches the loaded order.
        prefs.edit().putString("lists", gson.toJson((listOf(FavItem.DEFAULT_LIST) + lists).distinct())).apply()
    }
}
