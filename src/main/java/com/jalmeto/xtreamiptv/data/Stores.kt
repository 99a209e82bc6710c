package com.jalmeto.xtreamiptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalmeto.xtreamiptv.ui.AccountListType
import java.io.File

/** The single saved Xtream login. */
class CredentialsStore(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): XtreamCredentials? = prefs.getString("creds", null)?.let {
        runCatching { gson.fromJson(it, XtreamCredentials::class.java) }.getOrNull()
    }

    fun save(creds: XtreamCredentials) = prefs.edit().putString("creds", gson.toJson(creds)).apply()

    fun clear() = prefs.edit().remove("creds").apply()
}

/** Saved profiles and the id of the active one. */
class AccountsStore(context: Context) {
    private val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): Pair<List<Account>, String?> {
        val json = prefs.getString("items", null)
        val list = json?.let { runCatching { gson.fromJson<List<Account>>(it, AccountListType().type) }.getOrNull() }
        return (list ?: emptyList()) to prefs.getString("active", null)
    }

    fun save(list: List<Account>, activeId: String?) =
        prefs.edit().putString("items", gson.toJson(list)).putString("active", activeId).apply()

    fun setActive(id: String?) = prefs.edit().putString("active", id).apply()
}

/** Offline downloads' records; the files live in [downloadsDir]. */
class DownloadsStore(context: Context) {
    private val prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun all(): List<DownloadItem> {
        val json = prefs.getString("items", null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<DownloadItem>>(json, object : TypeToken<List<DownloadItem>>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    fun save(list: List<DownloadItem>) = prefs.edit().putString("items", gson.toJson(list)).apply()
}

fun downloadsDir(context: Context): File = File(context.filesDir, "downloads").apply { mkdirs() }

/** Parental PIN and the locked categories' keys. */
class ParentalStore(context: Context) {
    private val prefs = context.getSharedPreferences("parental", Context.MODE_PRIVATE)

    fun pin(): String? = prefs.getString("pin", null)

    fun setPin(pin: String?) = prefs.edit().putString("pin", pin).apply()

    fun locked(): Set<String> = prefs.getStringSet("locked", null)?.toSet() ?: emptySet()

    fun setLocked(set: Set<String>) = prefs.edit().putStringSet("locked", set).apply()

    companion object {
        fun key(tab: String, categoryId: String) = "$tab:$categoryId"
    }
}
